/*
 * Sends one chat photo from this device. It records a pending message row and a resend event in
 * the local database, copies the picked image into the app's photos folder, compresses it off the
 * main thread, then uploads the compressed bytes and overwrites the local copy with them. Either
 * initPhoto (a new or forwarded photo) or resendPhoto (an existing row) fills the per-photo fields
 * and then calls compressImage, whose callback drives uploadPhoto and savePhoto. These fields are
 * shared instance state that the asynchronous callbacks read again when they fire, so one instance
 * carries one photo at a time. temporaryId ties the database row, the resend event and the local
 * file name together.
 */
package com.calvivia.messenger.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;

import id.zelory.compressor.Compressor;
import id.zelory.compressor.FileUtil;

import io.socket.client.Socket;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PhotoSenderUtil {

    private static final String TAG = "PhotoSenderUtil";
    /**
     * Application context, taken when the object is built. Field initializers run before the
     * constructor body, so the constructor can already use it.
     */
    Context context = AppController.getInstance().getApplicationContext();
    String Omsisdn;
    String target;
    String path;
    Socket socket;
    /**
     * Output of the compressor. Both the upload and the local save read it, so it must be set
     * before uploadPhoto or either byte reader runs.
     */
    File compressedImage;
    File actualImage;
    String repliedMessageId;
    SQLiteHandler db;
    SessionManager sessionManager;
    ChatVolleyRequest chatVolleyRequest;
    /**
     * Compressed bytes, filled by getByteArrayFromFile and handed to the upload request.
     */
    byte[] file;
    /**
     * Id of the pending message: a millisecond timestamp for a new photo, or the stored message id
     * on resend. It is also the local file name, so "12345" gives photos/12345.jpg.
     */
    String temporaryId;
    User currentUser;
    String uuid;
    String compressedAudioPath;
    String currentUserMsisdn;

    public PhotoSenderUtil() {
        currentUserMsisdn = new SessionManager(context).getMyData().getMsisdn();
        db = new SQLiteHandler(context);
        sessionManager = new SessionManager(context);
        chatVolleyRequest = new ChatVolleyRequest(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
    }

    /**
     * Compresses actualImage on an IO thread and delivers the result on the main thread. On
     * success the upload starts first, and then the local file is overwritten with the compressed
     * bytes. On failure only a log line is written, so the row keeps status "[-2]" and its resend
     * event stays.
     */
    public void compressImage() {
        Log.d(TAG, "compressImage() called");
        Compressor.getDefault(context)
                .compressToFileAsObservable(actualImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        compressedImage = file;
                        uploadPhoto();
                        savePhoto(getByteArrayFromFile1());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "call: " + throwable.toString());
                    }
                });
    }

    /**
     * Writes the given bytes to getFullPath() in 1024-byte chunks, creating the photos folder and
     * the file if needed. FileOutputStream truncates the file, so the original that
     * savePhotoToStorage copied there is replaced by the compressed image. Any error is printed
     * and swallowed.
     */
    private void savePhoto(byte[] data) {
        try {

            InputStream input = new ByteArrayInputStream(data);
            File file = new File(getFullPath());
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                Log.d(TAG, "onResponse: " + file.isDirectory());
                file.createNewFile();
            }
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
            byte[] data1 = new byte[1024];
            long total = 0;
            int count = -1;
            while ((count = input.read(data1)) != -1) {
                total += count;
                output.write(data1, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh send. fromForward says whether path is a plain file path or a URI string,
     * which decides how actualImage is resolved. The order matters: the row exists before the file
     * is copied and before compression, and the compression callback looks the row up by
     * temporaryId.
     */
    public void initPhoto(String Omsisdn, String target, String repliedMessageId, String path, boolean fromForward) {
        Log.d(TAG, "initPhoto() called with: Omsisdn = [" + Omsisdn + "], target = [" + target + "], repliedMessageId = [" + repliedMessageId + "], path = [" + path + "], fromForward = [" + fromForward + "]");
        this.Omsisdn = Omsisdn;
        this.target = target;
        this.repliedMessageId = repliedMessageId;
        this.path = path;
        this.temporaryId = String.valueOf(new Date().getTime());
        try {
            if (fromForward) {
                Log.e(TAG, "initPhoto: true");
                actualImage = FileUtil.from(context, Uri.fromFile(new File(this.path)));

            } else {
                Log.e(TAG, "initPhoto: false");
                actualImage = FileUtil.from(context, Uri.parse(this.path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        insertMessageToDB();
        savePhotoToStorage();
        compressImage();
    }

    /**
     * Retries a stored message. The fields are restored from the message, and its id is reused as
     * temporaryId, so the same row, event and local file are used. No new row is inserted and the
     * original is not copied again. The row is set back to "[-2]" before compressing and uploading
     * anew.
     */
    public void resendPhoto(Message message) {
        Log.d(TAG, "resendPhoto() called with: message = [" + message + "]");
        Omsisdn = message.getTo();
        target = message.getTarget();
        repliedMessageId = message.getReply();
        path = message.getText();
        temporaryId = message.getId();
        try {
            // A forwarded photo's text is a plain file path (see initPhoto), a new one's a URI string.
            Uri uri = Uri.parse(path);
            actualImage = FileUtil.from(context, uri.getScheme() == null ? Uri.fromFile(new File(path)) : uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.updateMessageStatus(temporaryId, "[-2]");
        EventBus.getDefault().post(new ArbitaryEvent(3));
        compressImage();
    }

    /**
     * Copies the source image, resolved from path as a URI, to getFullPath(), so a local copy
     * exists before compression finishes. An IOException is only printed.
     */
    private void savePhotoToStorage() {
        try {
            File orgFile = FileUtil.from(context, Uri.parse(path));
            copyFile(orgFile, new File(getFullPath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the compressed bytes into the file field, then uploads them with the recipient, target
     * and temporaryId. The callbacks first check that the row still exists, since it may have been
     * deleted locally while the upload ran.
     */
    private void uploadPhoto() {
        getByteArrayFromFile();
        Log.e(TAG, "uploadPhoto: " + Omsisdn + "  " + target + "  ");
        ChatVolleyRequest chatVolleyRequest = new ChatVolleyRequest(AppController.getInstance().getApplicationContext());
        chatVolleyRequest.uploadPhoto(new ChatVolleyRequest.UploadPhotoCallback() {
            @Override
            public void onSuccess(final Message message, String referenceId) {
                // If the local row named by the server's referenceId remains, it is swapped for
                // the server's message and its resend event is removed.
                if (db.checkMessage(referenceId)) {
                    db.deleteMessage(referenceId);
                    db.addMessage(message);
                    db.deleteEvent(referenceId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                    // After a 1000 ms delay, the photo for the server message is fetched through
                    // PhotoDownloaderUtil, and then event 19 is posted.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new PhotoDownloaderUtil().downloadPhoto(message);
                            EventBus.getDefault().post(new ArbitaryEvent(19));
                        }
                    }, 1000);

                } else {
                    // The row is gone, so only the pending resend event, keyed by temporaryId, is
                    // dropped.
                    db.deleteEvent(temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                    Log.e(TAG, "onSuccess: Message has been deleted");
                }
            }

            @Override
            public void onError() {
                if (db.checkMessage(temporaryId)) {
                    db.updateMessageStatus(temporaryId, "[-1]");
                    EventBus.getDefault().post(new ArbitaryEvent(19));
                } else {
                    db.deleteEvent(temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                }

            }

            @Override
            public void onVolleyNetworkError() {
                if (db.checkMessage(temporaryId)) {
                    db.updateMessageStatus(temporaryId, "[-1]");
                    EventBus.getDefault().post(new ArbitaryEvent(19));
                } else {
                    db.deleteEvent(temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                }

            }
        }, Omsisdn, target, file, temporaryId);

    }

    /**
     * Loads compressedImage into the file field, sizing the array from the file length cast to
     * int. A read error is printed and leaves the array as allocated.
     */
    private void getByteArrayFromFile() {

        byte[] b = new byte[(int) compressedImage.length()];
        try {
            FileInputStream fileInputStream = new FileInputStream(compressedImage);
            fileInputStream.read(b);
            fileInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        file = b;
    }

    /**
     * Performs the same read as getByteArrayFromFile but returns the bytes instead of storing
     * them. Its caller passes them to savePhoto.
     */
    private byte[] getByteArrayFromFile1() {

        byte[] b = new byte[(int) compressedImage.length()];
        try {
            FileInputStream fileInputStream = new FileInputStream(compressedImage);
            fileInputStream.read(b);
            fileInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Builds the pending row: from the current user to Omsisdn, message type 1, status "[-2]",
     * deleted "0", path as its text, and a conversation id from StringUtils. It also records a
     * resend event under the same id and posts event 20.
     */
    private void insertMessageToDB() {
        Message message = new Message();
        message.setId(temporaryId);
        message.setFrom(currentUserMsisdn);
        message.setTo(Omsisdn);
        message.setConv_id(StringUtils.getConversationId(target, currentUserMsisdn, Omsisdn));
        message.setMessage_type(1);
        message.setTarget(target);
        message.setReply(repliedMessageId);
        message.setStatus("[-2]");
        message.setDeleted("0");
        message.setTime(DateUtils.getTime());
        message.setText(path);
        db.addMessage(message);
        db.addEvent(new Event(message.getId(), AppConfig.EVENT_TYPE_RESEND_MESSAGE, "sending Photo"));
        EventBus.getDefault().post(new ArbitaryEvent(20));
    }

    /**
     * Joins getDirectory() with temporaryId and the fixed extension ".jpg".
     */
    public String getFullPath() {
        String mFormat = "jpg";
        String localpath = getDirectory() + this.temporaryId + "." + mFormat.toLowerCase();
        Log.d("TAG", "getFullPath: " + localpath);
        return localpath;
    }

    /**
     * Returns the external storage root plus Android/data/<package name>/photos/ with a trailing
     * separator, so callers append the file name directly.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "Android/data/" + context.getPackageName() + "/photos/";
    }

    /**
     * Creates missing parent folders and the destination file, then transfers source.size() bytes
     * from position 0 through file channels. Both channels are closed in finally, and exceptions
     * propagate to the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
            Log.e(TAG, "copyFile: COPIED");
        }
    }

    /**
     * Renames photos/oldName.jpg to photos/newName.jpg within the same folder.
     */
    public void renameFileName(String oldName, String newName) {
        File from = new File(getDirectory() + oldName + ".jpg");
        File to = new File(getDirectory() + newName + ".jpg");
        from.renameTo(to);
        Log.e(TAG, "renameFileName: " + from.toString() + "++++" + to.toString());
    }

    /**
     * Deletes photos/name.jpg only if it exists, and prints whether the delete succeeded.
     */
    private void deleteFile(String name) {
        File fdelete = new File(getDirectory() + name + ".jpg");
        if (fdelete.exists()) {
            if (fdelete.delete()) {
                System.out.println("file Deleted :");
            } else {
                System.out.println("file not Deleted :");
            }
        }
    }

}
