/*
 * Downloads a message's video from the main server into a per-message .mp4 file under the app's
 * external videos directory, unless that file already exists. downloadVideo first checks that the
 * path built from the message id resolves inside that directory. It then sets the message status
 * to "[-5]" and queues a Volley GET. When the response arrives, the bytes are written to the file
 * and the earlier status is put back; on a network error the status becomes "[0]". Each of these
 * status changes is followed by posting ArbitaryEvent(3) on the default EventBus. checkVideoExist
 * and getFullPath share one path rule, so the presence of the file is what marks a video as
 * downloaded.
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

public class VideoDownloaderUtil {
    private static String TAG = "VideoDownloaderUtil";
    InputStreamVolleyRequest request;

    /**
     * These initializers run when the object is built, so constructing this class needs
     * AppController's instance to be available.
     */
    Context context = AppController.getInstance().getApplicationContext();
    SQLiteHandler db = new SQLiteHandler(context);
    SessionManager sessionManager = new SessionManager(context);
    User currentUser;

    int count = 0;

    public VideoDownloaderUtil() {
        currentUser = sessionManager.getMyData();
    }

    public String getVideoPath() {

        return "";
    }

    /**
     * Only existence is tested, not size or content, so any file already at the path makes
     * downloadVideo skip the request.
     */
    public boolean checkVideoExist(String messageID) {
        TAG = "TOFIQ";

        File file = new File(getFullPath(messageID));
        Log.e(TAG, "checkVideoExist: " + getFullPath(messageID) + "   " + file.exists());

        return file.exists();
    }


    public void downloadVideo(final Message message) {
        Log.d(TAG, "downloadVideo: checking video ...");
        // Canonical resolution rejects ids that escape the videos directory. For example, the id
        // "../x" resolves to .../Android/data/<pkg>/x.mp4, which lacks the videos prefix, so
        // nothing is requested.
        if (!isInsideDirectory(new File(getFullPath(message.getId())))) {
            Log.d(TAG, "downloadVideo: invalid message id");
            return;
        }
        if (!checkVideoExist(message.getId())) {
            Log.d(TAG, "downloadVideo: downloading from  ... " + message.getText());

            // The status is captured before it is overwritten, so the success path can restore it.
            final String oldStatus = db.getMessageStatus(message.getId());

            db.updateMessageStatus(message.getId(), "[-5]");
            EventBus.getDefault().post(new ArbitaryEvent(3));

            // The message text is appended to the server base, so for video messages it holds a
            // server-relative path.
            String url = AppConfig.MAIN_SERVER + message.getText();

            request = new InputStreamVolleyRequest(Request.Method.GET, url,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            HashMap<String, Object> result = new HashMap<>();
                            if (response != null) {
                                try {
                                    long mImageLength = response.length;
                                    InputStream input = new ByteArrayInputStream(response);
                                    File file = new File(getFullPath(message.getId()));
                                    // Missing parent directories and the file are created here;
                                    // FileOutputStream below truncates any existing content
                                    // anyway.
                                    if (!file.exists()) {
                                        if (!file.getParentFile().exists()) {
                                            file.getParentFile().mkdirs();
                                        }
                                        Log.d(TAG, "onResponse: " + file.isDirectory());
                                        file.createNewFile();
                                    }
                                    String path = file.toString();

                                    result.put("resume_path", path);
                                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                                    byte[] buffer = new byte[1024];
                                    long total = 0;
                                    // Copies in 1 KB chunks. A 2500-byte response is read as 1024,
                                    // 1024 and 452 bytes, then -1 ends the loop with total 2500.
                                    while ((count = input.read(buffer)) != -1) {
                                        total += count;
                                        output.write(buffer, 0, count);
                                    }

                                    output.flush();
                                    output.close();
                                    input.close();


                                    // The earlier status is restored only after the whole body has
                                    // been written and the streams closed.
                                    db.updateMessageStatus(message.getId(), oldStatus);
                                    EventBus.getDefault().post(new ArbitaryEvent(3));

                                } catch (IOException e) {
                                    // A partly written file would count as downloaded.
                                    new File(getFullPath(message.getId())).delete();
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "downloadVideo: error ... ");
                    // A failed request sets "[0]" rather than restoring the status captured before
                    // the download.
                    db.updateMessageStatus(message.getId(), "[0]");
                    EventBus.getDefault().post(new ArbitaryEvent(3));
                    error.printStackTrace();
                }
            }, null);
            // Volley waits 10 seconds for the first attempt, then uses its default retry count and
            // backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(request, "downloadVideo");
        } else {
            Log.d(TAG, "downloadVideo: file already exists");
        }


    }


    /**
     * For id "123" this gives <external>/Android/data/<package>/videos/123.mp4; lowercasing the
     * fixed "mp4" leaves it unchanged.
     */
    public String getFullPath(String messageId) {
        TAG = "TAG";
        String mFormat = "mp4";
        String localpath = getDirectory() + messageId + "." + mFormat.toLowerCase();
        Log.d(TAG, "getFullPath: " + localpath);
        return localpath;
    }


    /**
     * The trailing slash matters because callers append file names directly to this string.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "Android/data/" + context.getPackageName() + "/videos/";
    }

    /**
     * Appending the separator to the base stops a sibling such as "videos2" from passing the
     * prefix test. If canonical resolution throws, the file is treated as outside.
     */
    private boolean isInsideDirectory(File file) {
        try {
            String base = new File(getDirectory()).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


}
