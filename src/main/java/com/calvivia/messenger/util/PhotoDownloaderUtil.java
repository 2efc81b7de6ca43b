/*
 * Downloads a message's photo over HTTP into the app's photos directory as <messageId>.jpg, unless
 * a file already exists there. While the request runs, the message status is set to "[-5]". The
 * saved status is restored on success or on an HTTP error, and an ArbitaryEvent is posted on
 * EventBus, 19 after a write and 3 after an error. Before writing, the canonical path is checked
 * to stay inside the photos directory. If writing fails, the partial file is deleted so it isn't
 * taken for a finished download.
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
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.InputStreamVolleyRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class PhotoDownloaderUtil {


    InputStreamVolleyRequest request;
    /**
     * count is a field because the anonymous listener assigns it as the byte count of each read.
     */
    int count = 0;

    /**
     * These initializers run at construction, so the session user and uuid are captured once per
     * instance.
     */
    Context context = AppController.getInstance().getApplicationContext();
    SQLiteHandler db = new SQLiteHandler(context);
    SessionManager sessionManager = new SessionManager(context);
    User currentUser = sessionManager.getMyData();
    String uuid = sessionManager.getUuid();

    private static String TAG = "VideoDownloaderUtil";

    public boolean checkPhotoExist(String messageId) {


        File file = new File(getFullPath(messageId));
        Log.e(TAG, "checkPhotoExist: " + getFullPath(messageId) + "   " + file.exists());

        return file.exists();

    }

    public void downloadPhoto(final Message message) {


        Log.d(TAG, "downloadPhoto: checking photo ...");
        // Any file already at the path counts as downloaded, and no request is made.
        if (!checkPhotoExist(message.getId())) {

            Log.d(TAG, "downloadPhoto: downloading from  ... " + message.getText());
            // The status is saved before it is overwritten, so both callbacks can put it back.
            final String oldStatus = message.getStatus();

            db.updateMessageStatus(message.getId(), "[-5]");


            // For example, msisdn 111, uuid u and message m1 request MAIN_SERVER +
            // "chat/getPhoto/111/u/m1".
            String url2 = AppConfig.MAIN_SERVER + "chat/getPhoto" + "/" + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();

            request = new InputStreamVolleyRequest(Request.Method.GET, url2,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {


                            HashMap<String, Object> map = new HashMap<String, Object>();
                            if (response != null) {
                                try {
                                    try {

                                        long fileSize = response.length;
                                        InputStream input = new ByteArrayInputStream(response);

                                        File file = new File(getFullPath(message.getId()));
                                        // A message id such as "../../x" would resolve outside the
                                        // photos directory; the IOException sends control to the
                                        // cleanup catch, which deletes nothing outside that
                                        // directory.
                                        if (!isInsidePhotosDirectory(file)) {
                                            throw new IOException("Photo path outside photos directory: " + file);
                                        }
                                        if (!file.exists()) {
                                            // mkdirs creates the whole photos directory chain on
                                            // first use, so createNewFile has a parent to write
                                            // into.
                                            if (!file.getParentFile().exists()) {
                                                file.getParentFile().mkdirs();
                                            }
                                            Log.d(TAG, "onResponse: " + file.isDirectory());
                                            file.createNewFile();
                                        }

                                        map.put("resume_path", file.toString());

                                        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));

                                        // Copies in 1024-byte chunks; a 2500-byte body reads 1024,
                                        // 1024 and 452 bytes, then -1 ends the loop with total
                                        // 2500.
                                        byte[] data = new byte[1024];
                                        long total = 0;
                                        while ((count = input.read(data)) != -1) {
                                            total += count;
                                            output.write(data, 0, count);
                                        }
                                        output.flush();
                                        output.close();
                                        input.close();
                                        Log.e(TAG, "onResponse: photo downloaded");


                                        String cur_or_msisdn = "[" + currentUser.getMsisdn() + "]";
                                        // Restoring the status and posting 19 only after the
                                        // stream is flushed and closed means listeners see a
                                        // complete file.
                                        db.updateMessageStatus(message.getId(), oldStatus);
                                        EventBus.getDefault().post(new ArbitaryEvent(19));


                                    } catch (IOException e) {
                                        // A partly written file would count as downloaded.
                                        File partial = new File(getFullPath(message.getId()));
                                        if (isInsidePhotosDirectory(partial)) {
                                            partial.delete();
                                        }
                                        e.printStackTrace();

                                    }
                                } catch (Exception e) {
                                    Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                // On an HTTP error no file is written, the saved status is restored and event 3 is
                // posted.
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "downloadPhoto: error ... ");
                    db.updateMessageStatus(message.getId(), oldStatus);
                    EventBus.getDefault().post(new ArbitaryEvent(3));
                    error.printStackTrace();

                }
            }, null);


            // Each attempt waits up to 10000 ms before Volley's default retry count and backoff
            // apply.
            request.setRetryPolicy(new DefaultRetryPolicy(10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


            // The request runs asynchronously under the tag "downloadPhoto", so downloadPhoto
            // returns before any file is written.
            AppController.getInstance().addToRequestQueue(request, "downloadPhoto");


        } else
            Log.d(TAG, "downloadPhoto: file already exists");


    }

    /**
     * The path is the photos directory plus messageId and ".jpg"; checkPhotoExist and the write
     * both use it, so they always agree on the file.
     */
    public String getFullPath(String messageId) {
        TAG = "TAG";

        String mFormat = "jpg";
        String localpath = getPhotosDirectory() + messageId + "." + mFormat.toLowerCase();

        Log.d(TAG, "getFullPath: " + localpath);
        return localpath;

    }

    private boolean isInsidePhotosDirectory(File file) throws IOException {
        // The trailing separator stops a sibling such as ".../photos2/a.jpg" from passing a prefix
        // test against ".../photos".
        String base = new File(getPhotosDirectory()).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public String getPhotosDirectory() {

        // The trailing slash lets getFullPath append the file name directly.
        String localpath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "Android/data/" + context.getPackageName()
                + "/photos/";


        return localpath;
    }
}
