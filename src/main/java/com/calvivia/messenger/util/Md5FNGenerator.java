/*
 * Maps a remote path to a local file name: the path is MD5-hashed into 32 hex digits, and
 * getFullPath places that name with a ".png" extension under Android/data/<package> on external
 * storage, where isFileExists can test for it.
 */
package com.calvivia.messenger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5FNGenerator {

    private Context context;

    public Md5FNGenerator(Context context){
        this.context=context;
    }

    public String getFileName(String remoteFilePath){

        // The bytes come from the platform default charset, so a given path always gives the same
        // name on a device.
        byte[] bytes = remoteFilePath.getBytes();
        byte[] imgNameBytes = null;
        try {
            // If MD5 is unavailable the exception is only printed and imgNameBytes stays null.
            MessageDigest diggest = MessageDigest.getInstance("MD5");
            diggest.update(bytes);
            imgNameBytes = diggest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The digest as 32 hex digits: raw bytes are no file name.
        String md5FN = String.format("%032x", new BigInteger(1, imgNameBytes));
        return md5FN;
    }

    public String getFullPath(String fileName){

        // getFullPath hashes its argument again, so callers pass the remote path, not a name from
        // getFileName.
        String path="Android/data/"+context.getPackageName();
        Bitmap.CompressFormat mFormat=Bitmap.CompressFormat.PNG;
        String localpath= Environment.getExternalStorageDirectory().getAbsolutePath()+
                File.separator+path+File.separator+getFileName(fileName)+"."+mFormat.name().toLowerCase();

        return localpath;

    }

    public boolean isFileExists(String filePath){

        File file=new File(filePath);
        return file.exists();
    }


}
