/*
 * Downloads a message's video from a path on the main server into the app's directory on external
 * storage, saving it under that path with ".mp4" appended. download first resolves the local path,
 * refuses paths that fall outside that directory and skips files already present. Otherwise it
 * sets the message status to "[-5]", posts code 3 and queues a Volley byte-array request. The
 * response handler writes the bytes to the file, sets the status to "[0]" and posts code 3 again.
 * The existence check doubles as the download cache, so a file already on disk is never fetched
 * again.
 */
package com.calvivia.messenger.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.request.InputStreamVolleyRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class VideoDownloader {

    private static final String LOG_TAG = "VideoDownloader";

    /**
     * Holds the most recently queued request; each download call overwrites it.
     */
    InputStreamVolleyRequest request;

    private Context context;

    int count;

    SQLiteHandler db;

    public VideoDownloader(Context context) {
        this.context=context;
        db = new SQLiteHandler(context);
    }

    public void download(final Message message, final String url) {

        Log.d("VideoDownloader", "download: checking ...");
        String test_filename = getFullPath(url);

        // The path check runs before anything else, so a URL such as "../../x" that resolves
        // outside the app directory returns without touching the database or the network.
        if (!isInBaseDirectory(test_filename)) {
            Log.d("VideoDownloader", "download: invalid file name " + url);
            return;
        }

        // Any existing file at the computed path counts as downloaded, which is why a failed write
        // deletes its file.
        if(!isFileExists(test_filename)){

            Log.d("VideoDownloader", "download: downloading from  ... "+url);

            // The status changes before the request is queued, so listeners refreshed by code 3
            // see the pending state. It becomes "[0]" only on the success path; an error response
            // or a null body leaves it as set here.
            db.updateMessageStatus(message.getId(), "[-5]");
            EventBus.getDefault().post(new ArbitaryEvent(3));

            // url is a server-relative path: it is appended to AppConfig.MAIN_SERVER for fetching
            // and reused unchanged as the local file name.
            String url2 = AppConfig.MAIN_SERVER + url;
            request = new InputStreamVolleyRequest(Request.Method.GET, url2,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            HashMap<String, Object> result = new HashMap<>();
                            if (response != null) {
                                try {
                                    Log.d("DEBUG::RESUME FILE NAME", url);

                                    try {
                                        long lenghtOfFile = response.length;
                                        InputStream input = new ByteArrayInputStream(response);

                                        // Get Storage Dir Path/Name
                                        File file = new File(getFullPath(url));

                                        // Missing parent directories are created first because
                                        // File.createNewFile throws an IOException when the parent
                                        // directory does not exist.
                                        if (!file.exists()) {
                                            if (!file.getParentFile().exists()) {
                                                file.getParentFile().mkdirs();
                                            }
                                            Log.d("VideoDownloader", "onResponse: "+file.isDirectory());
                                            file.createNewFile();
                                        }

                                        result.put("resume_path", file.toString());
                                        // Output stream
                                        BufferedOutputStream output = new BufferedOutputStream(
                                                new FileOutputStream(file));
                                        byte data[] = new byte[1024];
                                        long total = 0;

                                        // The in-memory response is copied to the file in
                                        // 1024-byte chunks; read returns -1 once the byte array is
                                        // used up.
                                        while ((count = input.read(data)) != -1) {
                                            total += count;
                                            output.write(data, 0, count);
                                        }
                                        // flushing output
                                        output.flush();
                                        // closing streams
                                        output.close();
                                        input.close();


                                        // download success
                                        db.updateMessageStatus(message.getId(), "[0]");
                                        // Only a file that was fully written and closed reaches
                                        // this status update and event.
                                        EventBus.getDefault().post(new ArbitaryEvent(3));

                                    } catch (IOException e) {
                                        // A partly written file would count as downloaded.
                                        new File(getFullPath(url)).delete();
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("VideoDownloader", "download: error ... ");
                    error.printStackTrace();
                }
            }, null);
            // Each attempt times out after 10000 ms and uses Volley's default retry count and
            // backoff multiplier; the "download_video" tag labels these requests in the shared
            // queue.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(request, "download_video");

        }else{
            Log.d("VideoDownloader", "download: file already exists");
        }

    }


    public String getFileName(String remoteFilePath) {
        Log.d("VideoDownloader", "getFileName: "+remoteFilePath);
        return remoteFilePath ;
    }

    /**
     * With url "videos/a1" the result is the external storage root followed by
     * Android/data/<package>/videos/a1.mp4. The extension is always mp4, and the name passes
     * through getFileName unchanged.
     */
    public  String getFullPath(String fileName){
        String path = "Android/data/" + context.getPackageName();
        String mFormat = "mp4";
        String localpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + path + File.separator + getFileName(fileName) + "." + mFormat.toLowerCase();
        Log.d("TAG", "getFullPath: "+ localpath);
        return localpath;
    }

    public boolean isFileExists(String filePath){
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. The trailing
     * separator means neither the base directory itself nor a sibling such as "<package>-x"
     * matches, and an IOException while resolving counts as outside.
     */
    private boolean isInBaseDirectory(String filePath) {
        try {
            String base = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + context.getPackageName()).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
