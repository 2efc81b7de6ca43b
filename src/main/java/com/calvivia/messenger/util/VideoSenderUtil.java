/*
 * Sends a picked video as a chat message. initVideo copies the source into the videos directory
 * under a timestamp id and stores a pending message row with a resend event. It then transcodes
 * the source on a background thread into a "compressed" copy and uploads that copy. On upload
 * success the temporary row is replaced by the server's message, and the stored video is renamed
 * to the server's id. On failure the row's status becomes "[-1]". resendVideo reuses an existing
 * row's id and path, skipping the copy and insert. The fields set by initVideo or resendVideo are
 * read later on the encoder thread and in the upload callbacks.
 */
package com.calvivia.messenger.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.melravia.videoutils.VideoTranscoder;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.request.ChatVolleyRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class VideoSenderUtil {
    String target;
    String Omsisdn;
    String repliedMessageId;
    private static String TAG = "VideoSenderUtil";
    String temporaryId;
    String path;
    String compressedVideoPath;
    /**
     * Holds the whole compressed video in memory once getByteArrayFromFile has run; uploadVideo
     * sends it.
     */
    byte[] file;
    Context context = AppController.getInstance().getApplicationContext();
    /**
     * The sender's msisdn is read once from the session when the object is built.
     */
    String currentUserMsisdn = new SessionManager(context).getMyData().getMsisdn();
    SQLiteHandler db = new SQLiteHandler(context);

    public void initVideo(String omsisdn, String target, String repliedMessageId, String path) {
        this.Omsisdn = omsisdn;
        this.target = target;
        this.repliedMessageId = repliedMessageId;
        this.path = path;

        // The millisecond timestamp serves as the local message id and file name until the server
        // returns a real id.
        temporaryId = String.valueOf(new Date().getTime());
        // getCompresedPath also creates the compressed subdirectory, so it exists before the
        // transcoder writes to it.
        compressedVideoPath = getCompresedPath();

        File file = new File(path);

        Log.e(TAG, "initVideo: " + file.exists());
        // The copy runs before the row is inserted and transcoding starts; a copy failure is only
        // logged, and sending continues.
        saveVideoToStorage();

        insertMessageToDB();
        compressVideo();


    }

    public void resendVideo(Message message) {
        this.Omsisdn = message.getTo();
        this.target = message.getTarget();
        this.repliedMessageId = message.getReply();
        // insertMessageToDB stores the original source path as the row's text, so a resend
        // transcodes from that source, not from the stored copy.
        this.path = message.getText();

        Log.e(TAG, "resendVideo: " + path);

        temporaryId = message.getId();
        compressedVideoPath = getCompresedPath();

        // "[-2]" is the same status insertMessageToDB gives a new row, so a resent row looks like
        // a fresh send.
        db.updateMessageStatus(temporaryId, "[-2]");
        EventBus.getDefault().post(new ArbitaryEvent(3));

        compressVideo();
    }

    private void uploadVideo() {
        // The compressed bytes must be loaded into the field before the request is built, since
        // uploadVideo passes that field.
        getByteArrayFromFile();
        Log.e(TAG, "uploadVideo: " + Omsisdn + "  " + target + "  ");

        ChatVolleyRequest request = new ChatVolleyRequest(AppController.getInstance().getApplicationContext());
        request.uploadVideo(Omsisdn, target, file, temporaryId, new ChatVolleyRequest.UploadVideoListener() {
            @Override
            public void onSuccess(Message msg, String temporaryId) {

                // If the row was deleted during the upload, the server message is not stored. Only
                // the resend event is removed.
                if (db.checkMessage(temporaryId)) {

                    db.deleteMessage(temporaryId);
                    db.addMessage(msg);

                    db.deleteEvent(temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);

                    // Renaming to the server id makes the file match the path rule
                    // VideoDownloaderUtil uses for that id, so it will not be downloaded again.
                    renameFileName(VideoSenderUtil.this.temporaryId, msg.getId());

                    EventBus.getDefault().post(new ArbitaryEvent(19));

                } else {
                    db.deleteEvent(VideoSenderUtil.this.temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                    Log.e(TAG, "onSuccess: Message has been deleted");
                }


            }

            @Override
            public void onError() {

                // The temporary row may have been removed while uploading; in that case only its
                // resend event is cleared.
                if (db.checkMessage(VideoSenderUtil.this.temporaryId)) {
                    db.updateMessageStatus(VideoSenderUtil.this.temporaryId, "[-1]");
                    EventBus.getDefault().post(new ArbitaryEvent(19));
                } else {
                    db.deleteEvent(VideoSenderUtil.this.temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                }

            }

            @Override
            public void onVolleyNetworkError() {
                if (db.checkMessage(VideoSenderUtil.this.temporaryId)) {
                    db.updateMessageStatus(VideoSenderUtil.this.temporaryId, "[-1]");
                    EventBus.getDefault().post(new ArbitaryEvent(19));
                } else {
                    db.deleteEvent(VideoSenderUtil.this.temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                }


            }
        });
    }

    private void getByteArrayFromFile() {

        File file = new File(compressedVideoPath);

        // The array is sized from the file length cast to int. A missing file has length 0 and
        // yields an empty array. A single read call fills it.
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.file = bytes;

    }

    private void insertMessageToDB() {
        Message myMessage = new Message();
        myMessage.setId(temporaryId);
        myMessage.setFrom(currentUserMsisdn);
        myMessage.setTo(Omsisdn);

        // The conversation id is derived from the target and both msisdns, so it matches rows
        // created elsewhere for the same chat.
        myMessage.setConv_id(StringUtils.getConversationId(target, currentUserMsisdn, Omsisdn));
        myMessage.setMessage_type(4);
        myMessage.setTarget(target);
        myMessage.setReply(repliedMessageId);
        myMessage.setStatus("[-2]");
        myMessage.setDeleted("0");
        myMessage.setTime(DateUtils.getTime());
        myMessage.setText(path);

        db.addMessage(myMessage);

        // The resend event shares the message id; the upload callbacks delete it by that id.
        db.addEvent(new Event(myMessage.getId(), AppConfig.EVENT_TYPE_RESEND_MESSAGE, "sending Video"));


        EventBus.getDefault().post(new ArbitaryEvent(20));

    }

    private void compressVideo() {
        Log.e(TAG, "compressVideo: " + "path = " + path + "   cmpPath = " + compressedVideoPath);
        Thread encoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                VideoTranscoder t = new VideoTranscoder();
                // A scale of 1.0 keeps the frame size; the bitrate is 2,000,000 bits per second.
                float scaleFactor = 1.0f;
                int bitrate = 2000000;
                t.open(path, compressedVideoPath, scaleFactor, bitrate);
                int ret = 0;
                // Frames are transcoded one at a time until a code other than VU_SUCCESS ends the
                // loop; that last code decides the result below.
                while ((ret = t.transcodeFrame()) == VideoTranscoder.VU_SUCCESS) {
                    System.out.println("Transcoded a frame: ret = " + ret);
                }
                t.close();
                // VU_EOF marks a completed transcode
                boolean result = (ret == VideoTranscoder.VU_EOF);
                // The upload is started from this encoder thread, not from the caller's thread.
                if (result)
                    uploadVideo();
                else {
                    // As after a failed upload: not sent, so the row offers to send it again.
                    db.updateMessageStatus(temporaryId, "[-1]");
                    EventBus.getDefault().post(new ArbitaryEvent(19));
                    showErrorMessage();
                }

            }
        });
        encoderThread.start();
    }

    private void showErrorMessage() {
        // Called from the encoder thread; toasts must be shown on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.videoCanNotBeCompressed, Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void saveVideoToStorage() {
        try {
            // The destination is named by temporaryId, the same name renameFileName later changes
            // to the server id.
            copyFile(new File(path), new File(getFullPath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getFullPath() {
        String mFormat = "mp4";
        String localpath = getDirectory() + temporaryId + "." + mFormat.toLowerCase();
        Log.d("UTIL", "getFullPath: " + localpath);
        return localpath;
    }

    public String getCompresedPath() {
        File file = new File(getDirectory() + "compressed");
        // The videos directory is created first, then the compressed subdirectory inside it.
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        if (!file.exists())
            file.mkdir();
        String mFormat = "mp4";
        String localpath = getDirectory() + "compressed/" + temporaryId + "." + mFormat.toLowerCase();
        Log.d("UTIL", "getCompresedPath: " + localpath);
        return localpath;
    }


    /**
     * Creates dest's parent directories and the file if needed. The finally block closes whichever
     * channels opened, even when the transfer throws.
     */
    public static void copyFile(File source, File dest) throws IOException {
        if (!dest.getParentFile().exists())
            dest.getParentFile().mkdirs();
        if (!dest.exists())
            dest.createNewFile();
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            // A single transferFrom call copies inputChannel.size() bytes starting at position 0
            // of the destination.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
            Log.e(TAG, "copyFile: COPIED");
        }
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "Android/data/" + context.getPackageName() + "/videos/";
    }

    private boolean isInsideDirectory(File file) {
        try {
            String base = new File(getDirectory()).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    public void renameFileName(String fromName, String toName) {
        final String fromPath = getDirectory() + fromName + ".mp4";
        final String toPath = getDirectory() + toName + ".mp4";

        File from = new File(fromPath);
        File to = new File(toPath);
        // Both paths are checked, since toName comes from the server's message id.
        if (!isInsideDirectory(from) || !isInsideDirectory(to)) {
            Log.e(TAG, "renameFileName: invalid file name");
            return;
        }
        // The boolean returned by renameTo is not checked; the outcome shows only in the existence
        // log below.
        from.renameTo(to);

        if (to.exists())
            Log.e(TAG, "renameFileName:  exists    " + to.toString());

        Log.e(TAG, "renameFileName: "+to.toString() +" ++++ "+ to.toString());
        // A new VideoDownloaderUtil is built so the log shows whether the downloader's path rule
        // now finds the renamed file.
        Log.e(TAG, "renameFileName: "+new VideoDownloaderUtil().checkVideoExist(toName));
    }
}
