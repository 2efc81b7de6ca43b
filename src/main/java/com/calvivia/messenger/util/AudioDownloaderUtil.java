/*
 * Looks for a voice message's file at a path built from its id. If the file is absent, the message
 * is marked "[-5]" in the database and its bytes are fetched from the server path held in the
 * message text. The bytes are then written to that file and the message gets back the status it
 * had before. Each status change is followed by ArbitaryEvent(3) so screens refresh. The context
 * and database handle come from AppController when the object is constructed.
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Downloads voice messages to audios/<messageId>.mp3, like VideoDownloaderUtil does for videos.
 */
public class AudioDownloaderUtil {
    private static String TAG = "AudioDownloaderUtil";
    /**
     * Holds only the latest download; a second call on the same instance replaces the reference.
     */
    InputStreamVolleyRequest request;

    Context context = AppController.getInstance().getApplicationContext();
    SQLiteHandler db = new SQLiteHandler(context);

    public boolean checkAudioExist(String messageID) {
        File file = new File(getFullPath(messageID));
        Log.e(TAG, "checkAudioExist: " + getFullPath(messageID) + "   " + file.exists());

        return file.exists();
    }

    public void downloadAudio(final Message message) {
        Log.d(TAG, "downloadAudio: checking audio ...");
        // The id becomes part of a file path, so it is canonicalised and must stay inside the
        // audios directory. An id such as "../x" resolves outside it, so nothing is downloaded.
        if (!isInsideDirectory(new File(getFullPath(message.getId())))) {
            Log.d(TAG, "downloadAudio: invalid message id");
            return;
        }
        if (!checkAudioExist(message.getId())) {
            Log.d(TAG, "downloadAudio: downloading from  ... " + message.getText());

            // The status is saved before "[-5]" overwrites it, so a successful download restores,
            // for example, "[1]" instead of leaving the message shown as downloading.
            final String oldStatus = db.getMessageStatus(message.getId());

            db.updateMessageStatus(message.getId(), "[-5]");
            EventBus.getDefault().post(new ArbitaryEvent(3));

            // message text is the download path relative to the server
            String url = AppConfig.MAIN_SERVER + message.getText();

            request = new InputStreamVolleyRequest(Request.Method.GET, url,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            if (response != null) {
                                try {
                                    File file = new File(getFullPath(message.getId()));
                                    // The audios directory may not exist yet on the first
                                    // download.
                                    if (!file.getParentFile().exists()) {
                                        file.getParentFile().mkdirs();
                                    }
                                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                                    output.write(response);
                                    output.flush();
                                    output.close();

                                    db.updateMessageStatus(message.getId(), oldStatus);
                                    EventBus.getDefault().post(new ArbitaryEvent(3));

                                } catch (IOException e) {
                                    // A partly written file would count as downloaded.
                                    new File(getFullPath(message.getId())).delete();
                                    Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "downloadAudio: error ... ");
                    db.updateMessageStatus(message.getId(), "[0]");
                    EventBus.getDefault().post(new ArbitaryEvent(3));
                    error.printStackTrace();
                }
            }, null);
            // Sets a 10-second timeout with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(request, "downloadAudio");
        } else {
            Log.d(TAG, "downloadAudio: file already exists");
        }
    }

    public String getFullPath(String messageId) {
        return getDirectory() + messageId + ".mp3";
    }

    /**
     * Files live in the app-specific Android/data/<package> folder on external storage, for
     * example .../Android/data/<package>/audios/123.mp3 for message id 123.
     */
    private String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "Android/data/" + context.getPackageName() + "/audios/";
    }

    private boolean isInsideDirectory(File file) {
        try {
            // The trailing separator makes the prefix check reject sibling folders such as audios2
            // that begin with the same characters.
            String base = new File(getDirectory()).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
