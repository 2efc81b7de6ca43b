/*
 * initAudio takes a freshly recorded file and uses a millisecond timestamp as its temporary id. It
 * copies the recording to audios/<temporaryId>.mp3, inserts a local message and its resend event,
 * then uploads the copy's bytes through ChatVolleyRequest. resendAudio reuses an existing
 * message's id and fields and only repeats the upload. On success, the temporary row, the event
 * and the file name are all replaced by the server's id. The callbacks read temporaryId from the
 * instance, so one instance should not start another send until the callback has run.
 */
package com.calvivia.messenger.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.request.ChatVolleyRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends voice messages, like VideoSenderUtil does for videos but without compression: the recorded
 * file is copied to audios/<temporaryId>.mp3 (renamed to the server id after the upload), a local
 * message with status "[-2]" and a resend event are stored, and the bytes are uploaded.
 */
public class AudioSenderUtil {
    String target;
    String Omsisdn;
    String repliedMessageId;
    private static String TAG = "AudioSenderUtil";
    String temporaryId;
    String path;
    byte[] file;
    Context context = AppController.getInstance().getApplicationContext();
    /**
     * Read from the session once at construction; a later change of session does not affect this
     * instance.
     */
    String currentUserMsisdn = new SessionManager(context).getMyData().getMsisdn();
    SQLiteHandler db = new SQLiteHandler(context);

    public void initAudio(String omsisdn, String target, String repliedMessageId, String path) {
        this.Omsisdn = omsisdn;
        this.target = target;
        this.repliedMessageId = repliedMessageId;
        this.path = path;

        // Example: a 13-digit millisecond count T gives the copy audios/T.mp3 and the message id T
        // until the server assigns its own id.
        temporaryId = String.valueOf(new Date().getTime());

        // Order matters: the copy must exist before uploadAudio reads it, and the row and resend
        // event must exist so that the callbacks' checkMessage finds the message.
        saveAudioToStorage();
        insertMessageToDB();
        uploadAudio();
    }

    public void resendAudio(Message message) {
        this.Omsisdn = message.getTo();
        this.target = message.getTarget();
        this.repliedMessageId = message.getReply();
        // Takes the original recording path that insertMessageToDB stored as text; the upload
        // itself reads the copy named after temporaryId.
        this.path = message.getText();

        Log.e(TAG, "resendAudio: " + path);

        // Reusing the stored id makes the upload read audios/<id>.mp3, and the callbacks update
        // that same row and event.
        temporaryId = message.getId();

        db.updateMessageStatus(temporaryId, "[-2]");
        EventBus.getDefault().post(new ArbitaryEvent(3));

        uploadAudio();
    }

    private void uploadAudio() {
        getByteArrayFromFile();
        Log.e(TAG, "uploadAudio: " + Omsisdn + "  " + target + "  ");

        ChatVolleyRequest request = new ChatVolleyRequest(context);
        request.uploadAudio(Omsisdn, target, file, temporaryId, new ChatVolleyRequest.UploadAudioListener() {
            @Override
            public void onSuccess(Message msg, String temporaryId) {

                // If the message was deleted while uploading, the server result is dropped and
                // only the resend event is removed.
                if (db.checkMessage(temporaryId)) {

                    // The row is replaced rather than updated because the id itself changes to the
                    // server's.
                    db.deleteMessage(temporaryId);
                    db.addMessage(msg);

                    db.deleteEvent(temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);

                    // The copy is renamed to the server id so AudioDownloaderUtil, which looks
                    // files up by message id, finds it and does not download it again.
                    renameFileName(AudioSenderUtil.this.temporaryId, msg.getId());

                    EventBus.getDefault().post(new ArbitaryEvent(19));

                } else {
                    db.deleteEvent(AudioSenderUtil.this.temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                    Log.e(TAG, "onSuccess: Message has been deleted");
                }
            }

            @Override
            public void onError() {
                if (db.checkMessage(AudioSenderUtil.this.temporaryId)) {
                    // "[-1]" marks the send as failed; the resend event is kept so the message can
                    // be sent again.
                    db.updateMessageStatus(AudioSenderUtil.this.temporaryId, "[-1]");
                    EventBus.getDefault().post(new ArbitaryEvent(19));
                } else {
                    db.deleteEvent(AudioSenderUtil.this.temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                }
            }

            @Override
            public void onVolleyNetworkError() {
                if (db.checkMessage(AudioSenderUtil.this.temporaryId)) {
                    db.updateMessageStatus(AudioSenderUtil.this.temporaryId, "[-1]");
                    EventBus.getDefault().post(new ArbitaryEvent(19));
                } else {
                    db.deleteEvent(AudioSenderUtil.this.temporaryId, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                }
            }
        });
    }

    /**
     * Reads the local copy audios/<temporaryId>.mp3.
     */
    private void getByteArrayFromFile() {

        File file = new File(getFullPath());

        // The buffer is sized from the file length; a missing file has length 0, so file ends up
        // as an empty array.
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

        myMessage.setConv_id(StringUtils.getConversationId(target, currentUserMsisdn, Omsisdn));
        // Type 5 is audio under Message's type codes.
        myMessage.setMessage_type(5);
        myMessage.setTarget(target);
        myMessage.setReply(repliedMessageId);
        myMessage.setStatus("[-2]");
        myMessage.setDeleted("0");
        myMessage.setTime(DateUtils.getTime());
        // Text holds the original recording path, which resendAudio reads back.
        myMessage.setText(path);

        db.addMessage(myMessage);

        // This event, keyed by the message id, is what the success callback and the
        // deleted-message branches later remove.
        db.addEvent(new Event(myMessage.getId(), AppConfig.EVENT_TYPE_RESEND_MESSAGE, "sending Audio"));

        EventBus.getDefault().post(new ArbitaryEvent(20));
    }

    private void saveAudioToStorage() {
        try {
            // If the copy fails, only the stack trace is printed; the row is still inserted and
            // the upload reads whatever exists at the copy path.
            VideoSenderUtil.copyFile(new File(path), new File(getFullPath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getFullPath() {
        return getDirectory() + temporaryId + ".mp3";
    }

    private String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "Android/data/" + context.getPackageName() + "/audios/";
    }

    private boolean isInsideDirectory(File file) {
        try {
            String base = new File(getDirectory()).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void renameFileName(String fromName, String toName) {
        File from = new File(getDirectory() + fromName + ".mp3");
        File to = new File(getDirectory() + toName + ".mp3");
        // Both names end up in paths, so both must resolve inside the audios directory; otherwise
        // nothing is renamed.
        if (!isInsideDirectory(from) || !isInsideDirectory(to)) {
            Log.e(TAG, "renameFileName: invalid file name");
            return;
        }
        from.renameTo(to);
    }
}
