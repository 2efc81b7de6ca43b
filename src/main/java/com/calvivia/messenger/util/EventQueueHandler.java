/*
 * Replays locally stored pending events to the chat server over a socket.io socket once a session
 * user exists. The constructor makes sure SocketManager holds a socket, then caches it with the
 * database, session, uuid and current user. handleEvents reconnects if needed, asks for the chat
 * list, and walks every stored event, sending each to a handler chosen by its event type. Message
 * resends rebuild a "sendMessage" payload for text, location and contact messages, or hand media
 * messages to the photo, audio and video sender utilities. Delete events go through an HTTP
 * request, and their stored event is removed only after the server reports success.
 */
package com.calvivia.messenger.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EventQueueHandler {

    private static final String TAG = "EventQueueHandler";
    /**
     * These fields are set once in the constructor and shared by every handler, so uuid and
     * currentUser reflect the session as it was when this instance was built.
     */
    SQLiteHandler db;
    SessionManager sessionManager;
    Socket socket;
    String uuid;
    User currentUser;
    Context context;


    public EventQueueHandler() {

        if (SocketManager.getInstance().getSocket() == null)
            SocketManager.getInstance().connectSocket();


        this.socket = SocketManager.getInstance().getSocket();
        this.context = AppController.getInstance().getApplicationContext();
        this.db = new SQLiteHandler(context);
        this.sessionManager = new SessionManager(context);
        this.uuid = sessionManager.getUuid();
        this.currentUser = sessionManager.getMyData();

    }

    public void handleEvents() {

        if (!socket.connected()) {
            Log.d(TAG, "onReceive: not connected yet");
            socket.connect();
        } else {
            Log.d(TAG, "onReceive: already connected!");
        }

        Log.d(TAG, "handleEvents: ");
        // Without a session user nothing is replayed, because every payload needs currentUser's
        // msisdn.
        if (sessionManager.getMyData() == null) {

        } else {
            // The chat list is requested before the replay, on the same socket.
            getChatList();
            List<Event> eventList = db.getAllEvents();
            // Events are handled in the order db.getAllEvents returns them, and an event whose
            // type matches none of the four constants is skipped.
            if (eventList.size() > 0) {

                for (Event event : eventList) {
                    if (event.getEventType() == AppConfig.EVENT_TYPE_RESEND_MESSAGE) {
                        handleResendMessageEvent(event);
                    } else if (event.getEventType() == AppConfig.EVENT_TYPE_SEND_SEEN) {
                        handleResendSeenEvent(event);
                    } else if (event.getEventType() == AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME) {
                        // The second argument is passed to the server as the opponent flag: 0
                        // deletes only for this user, 1 deletes for both sides.
                        handleResendDeleteEvent(event, 0);
                    }else if(event.getEventType()==AppConfig.EVENT_TYPE_DELETE_FROM_BOTH){
                        handleResendDeleteEvent(event,1);
                    }
                }
            }
        }


    }

    /**
     * The request carries only msisdn and uuid; a JSON failure is printed and no emit happens.
     */
    public void getChatList() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msisdn", currentUser.getMsisdn());
            jsonObject.put("uuid", uuid);

            Log.v("SocketManager", "emit:   GET CHAT LIST");
            socket.emit("getChatList", jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The message is loaded by the event's message id and dispatched by message_type: 0 text, 1
     * image, 3 location, 4 video, 5 audio, 6 contact; any other type, including 2, sends nothing.
     */
    public void handleResendMessageEvent(Event event) {


        Message message = db.getMessage(event.getMessageId());
        switch (message.getMessage_type()) {
            case 0:
                resendTextMessage(message);
                break;
            case 1:
                resendImageMessage(message);
                break;
            case 3:
                resendLocationMessage(message);
                break;
            case 4:
                resendVideoMessage(message);
                break;
            case 5:
                resendAudioMessage(message);
                break;

            case 6:
                resendContactMessage(message);
                break;


            default:

                break;
        }

    }

    /**
     * Omsisdn names the other party: for a "direct" chat it is the sender, since the seen receipt
     * goes back to them; for any other target it is the message's recipient.
     */
    public void handleResendSeenEvent(Event event) {


        Message message = db.getMessage(event.getMessageId());
        try {

            JSONObject data = new JSONObject();
            data.put("msisdn", currentUser.getMsisdn());
            data.put("uuid", uuid);
            data.put("message_id", message.getId());
            data.put("target", message.getTarget());
            if (message.getTarget().equals("direct"))
                data.put("Omsisdn", message.getFrom());
            else
                data.put("Omsisdn", message.getTo());


            Log.v(TAG, "emit:   SEEN data: " + data.toString());
            socket.emit("seen", data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The local message id travels as "r", and m_type is copied from the message, so the same
     * builder serves text, location and contact resends.
     */
    public void resendTextMessage(Message message) {


        try {

            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("msisdn", message.getFrom());
            jsonMessage.put("m_type", message.getMessage_type());
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("Omsisdn", message.getTo());
            jsonMessage.put("message", message.getText());
            jsonMessage.put("r", message.getId());
            jsonMessage.put("target", message.getTarget());
            jsonMessage.put("reply", message.getReply());

            Log.d(TAG, "resendTextMessage: " + jsonMessage.toString());
            socket.emit("sendMessage", jsonMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A message whose status is "[-2]" is not resent; any other status is handed to
     * PhotoSenderUtil.
     */
    public void resendImageMessage(Message message) {


        if (!message.getStatus().equals("[-2]")) {
            PhotoSenderUtil photoSenderUtil = new PhotoSenderUtil();
            photoSenderUtil.resendPhoto(message);

        }


    }

    public void resendLocationMessage(Message message) {


        try {

            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("msisdn", message.getFrom());
            jsonMessage.put("m_type", message.getMessage_type());
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("Omsisdn", message.getTo());
            jsonMessage.put("message", message.getText());
            jsonMessage.put("r", message.getId());
            jsonMessage.put("target", message.getTarget());
            jsonMessage.put("reply", message.getReply());

            Log.d(TAG, "resendLocationMessage: " + jsonMessage.toString());
            socket.emit("sendMessage", jsonMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void resendContactMessage(Message message) {


        try {

            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("msisdn", message.getFrom());
            jsonMessage.put("m_type", message.getMessage_type());
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("Omsisdn", message.getTo());
            jsonMessage.put("message", message.getText());
            jsonMessage.put("r", message.getId());
            jsonMessage.put("target", message.getTarget());
            jsonMessage.put("reply", message.getReply());

            Log.d(TAG, "resendLocationMessage: " + jsonMessage.toString());
            socket.emit("sendMessage", jsonMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void resendAudioMessage(Message message) {


        if (!message.getStatus().equals("[-2]")) {
            AudioSenderUtil audioSenderUtil = new AudioSenderUtil();
            audioSenderUtil.resendAudio(message);
        }


    }

    public void resendVideoMessage(Message message) {


        if (!message.getStatus().equals("[-2]")) {
            VideoSenderUtil videoSenderUtil = new VideoSenderUtil();
            videoSenderUtil.resendVideo(message);
        }


    }

    /**
     * The message is rebuilt from the event's description JSON with Gson rather than read from the
     * database, so the event carries everything the delete needs.
     */
    public void handleResendDeleteEvent(Event event, final int opponent) {


        Gson gson = new Gson();
        final Message message = gson.fromJson(event.getDescription(), Message.class);
        List<String> messages = new ArrayList<>();
        messages.add(message.getId());
        String Omsisdn;

        // For a direct chat the other party is whichever side isn't the current user: if I (111)
        // sent to 222, Omsisdn is 222; if 222 sent to me, it is still 222. Any other target uses
        // the message's to field.
        if (message.getTarget().equals("direct")) {
            if (currentUser.getMsisdn().equals(message.getFrom()))
                Omsisdn = message.getTo();
            else
                Omsisdn = message.getFrom();

        } else Omsisdn = message.getTo();


        ChatVolleyRequest chatVR = new ChatVolleyRequest(AppController.getInstance().getApplicationContext());
        chatVR.deleteMessage(new ChatVolleyRequest.DeleteMessageListener() {
            @Override
            public void onSuccess() {

                // Removing the event that matches the opponent flag stops the next handleEvents
                // from sending this delete again.
                if (opponent == 1)
                    db.deleteEvent(message.getId(), AppConfig.EVENT_TYPE_DELETE_FROM_BOTH);
                else
                    db.deleteEvent(message.getId(), AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);


                Log.d(TAG, "onSuccess: Message deleted");
            }

            @Override
            public void onError() {

                // The event stays stored on error, so the next handleEvents call retries the
                // delete.
                Log.d(TAG, "onError: message not deleted");

            }

            @Override
            public void onVolleyNetworkError() {

                // A network failure also leaves the event stored for a later retry.
                Log.d(TAG, "onVolleyNetworkError: message not deleted");

            }
        }, currentUser.getMsisdn(), Omsisdn, messages, opponent, uuid, message.getTarget());


    }

}
