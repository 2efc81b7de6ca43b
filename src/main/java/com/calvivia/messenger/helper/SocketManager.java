/*
 * Holds the app's single Socket.IO connection to AppConfig.URL_SOCKET_IO and turns server events
 * into app actions. connectSocket builds the socket once, registers a listener per server event,
 * then connects. Most listeners parse the event's first argument as JSON and hand its "payload"
 * object to a SocketUtils parse method; where a "success" flag is checked and false, they post an
 * EventBus ArbitaryEvent when the error code is 992. Other events post ArbitaryEvent codes
 * directly or only log. destroy tears the socket down so the next connectSocket call rebuilds it,
 * and chat callbacks are kept in a separately managed list.
 */
package com.calvivia.messenger.helper;

import android.util.Log;

import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.ArbitaryEvent;
import com.calvivia.messenger.util.SocketUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {
    private final static String TAG = "SocketManager";

    private static final int CHAT_STATUS_DISABLED = -1;
    private static final int CHAT_STATUS_OFFLINE = 1;
    private static final int CHAT_STATUS_ONLINE = 2;



    /**
     * Event names exactly as the server emits them; a listener is registered under the string, so
     * a changed name means that event is no longer handled.
     */
    private static final String EVENT_CHAT_LIST = "chatList";


    private static final String EVENT_MESSAGES = "Messages";

    private static final String EVENT_NEW_MESSAGE = "newMessage";


    private static final String EVENT_CHAT_LAST_ONLINE = "lastOnline";
    private static final String EVENT_MESSAGE_IS_SEEN = "isSeen";
    private static final String EVENT_USER_DATA_CHANGED= "dataChanged";

    private static final String EVENT_CHAT_GROUP_DETAILS = "groupDetailsReply";
    private static final String EVENT_CHAT_TYPING = "typing";
    private static final String EVENT_CHAT_REFRESH = "refresh";
    private static final String EVENT_GROUP_TYPING = "groupTyping";


    private static final String EVENT_MSISDN_IS_REGISTERED_REPLY = "isRegisteredReply";

    private static final String EVENT_MESSAGE_OK="ok";
    private static final String EVENT_MESSAGE_SEEN="seen";
    private static final String EVENT_MESSAGE_SEEN_OK="seenOK";
    private static final String EVENT_NO_MESSAGE="noMessage";
    private static final String EVENT_USER_ONLINE="userOnline";
    private static final String EVENT_USER_REGISTERED="userRegistered";
    private static final String LOG_TAG = SocketManager.class.getSimpleName();
    private static final String EVENT_NEW_DEVICE_CONNTECTED ="newDeviceConnected";

    private static final int LOG_OUT = 0;



    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static SocketManager instance;

    /**
     * Null until connectSocket creates it, and set back to null by destroy so the next
     * connectSocket builds a fresh socket with its listeners.
     */
    private Socket socket;
    /**
     * Created on the first setChatCallback call, so it is null until then; removeChatCallback
     * checks for that.
     */
    private List<OnChatResponse> chatCallbackList;
    /**
     * Replaced on every connectSocket call; listeners read the field when an event arrives, so
     * they use the latest instance rather than one captured at registration.
     */
    SocketUtils socketUtils;
    /**
     * Reloaded from the session on every connectSocket call and read by the user-online listener
     * when it answers the server.
     */
    User currentUser;


    /**
     * Private so instances come only from getInstance.
     */
    private SocketManager() {
    }


    /**
     * Synchronized so two threads calling for the first time cannot each create an instance.
     */
    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();

        }
        return instance;
    }


    /**
     * Can be called again: listeners are registered only when the socket is first built, while
     * every call refreshes currentUser and socketUtils. If IO.socket fails, the exception is
     * printed, socket stays null and the next call tries to build it again.
     */
    public void connectSocket() {
        SessionManager sessionManager = new SessionManager(AppController.getInstance().getApplicationContext());

        // Read before the socket is touched, so the user-online reply sends the msisdn of whoever
        // is logged in now; it is null when no user data is stored.
        currentUser = sessionManager.getMyData();
        Log.v(TAG,"EVENT CONNECT SOCKET");
        try {
            // One socket for the app: made (and connected) once; a socket that dropped connects again
            // below instead of being replaced by another, unconnected one.
            if (socket == null) {
                Log.v(TAG,"EVENT SOCKET CONNECTING");
                final IO.Options opts = new IO.Options();
                // forceNew gives this socket its own manager instead of sharing one for the same
                // URL; after a drop the client retries at most 5 times, after which connectSocket
                // has to be called to connect again.
                opts.forceNew = true;
                opts.reconnection = true;
                opts.reconnectionAttempts = 5;
                socket = IO.socket(AppConfig.URL_SOCKET_IO, opts);
                // Envelope shared by most listeners below, traced here:
                // {"success":true,"payload":{...}} sends the payload to socketUtils.parseChatList;
                // {"success":false,"error":{"code":992}} posts ArbitaryEvent(13); any other code
                // is dropped; a missing field throws JSONException, which is logged.
                socket.on(EVENT_CHAT_LIST, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            Log.v(TAG, "listen: CHAT LIST response: " + args[0].toString());
                            // The argument is turned into text and parsed again, so the server may
                            // send either a JSON object or a JSON string.
                            JSONObject data = new JSONObject(args[0].toString());
                            boolean success =data.getBoolean("success");
                            if (success) {
                                JSONObject payload= data.getJSONObject("payload");
                                socketUtils.parseChatList(payload);
                            }
                            else {
                                JSONObject error = data.getJSONObject("error");
                                Integer code = error.getInt("code");
                                if(code==992){
                                    EventBus.getDefault().post(new ArbitaryEvent(13));
                                }
                            }
                        } catch (JSONException e) {
                            Log.v(TAG, "listen:  CHAT LIST response: " + e);
                            e.printStackTrace();
                        }
                    }
                }).on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.v(TAG, "listen: CONNECT");
                    }
                }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.v(TAG, "listen: DISCONNECTED");
                    }
                }).on(EVENT_USER_ONLINE, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.v(TAG, "listen: USER ONLINE");
                        if (currentUser != null) {
                            socket.emit("connectionData", currentUser.getMsisdn());

                        }
                        EventBus.getDefault().post(new ArbitaryEvent(15));
                    }
                }).on(EVENT_NO_MESSAGE, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.v(TAG, "listen: NO MESSAGE");
                    }
                }).on(EVENT_NEW_DEVICE_CONNTECTED, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.v(TAG, "listen:  NEW DEVICE CONNECTED");
                        EventBus.getDefault().post(new ArbitaryEvent(13));
                    }
                }).on(EVENT_USER_REGISTERED, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.v(TAG, "listen: REGISTERED");
                        EventBus.getDefault().post(new ArbitaryEvent(14));
                    }
                }).on(EVENT_MESSAGES, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            Log.v(TAG, "listen: MESSAGES  response: " + data);
                            Boolean success = data.getBoolean("success");
                            if (success) {
                                JSONObject payload = data.getJSONObject("payload");
                                socketUtils.parseMessages(payload);
                            }else{
                                    JSONObject error = data.getJSONObject("error");
                                int code = error.getInt("code");
                                if(code==992){
                                    EventBus.getDefault().post(new ArbitaryEvent(13));
                                }
                            }


                        } catch (JSONException e) {
                            Log.e(TAG, "listen: MESSAGES  response: " + e);
                            e.printStackTrace();
                        }
                    }
                }).on(EVENT_NEW_MESSAGE, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            Log.v(LOG_TAG, "listen: NEW MESSSAGE response: " + args[0].toString());
                            JSONObject data = new JSONObject(args[0].toString());
                            Boolean success = data.getBoolean("success");
                            if (success) {
                                JSONObject payload = data.getJSONObject("payload");
                           socketUtils.parseNewMessage(payload);
                            }else{
                                JSONObject error = data.getJSONObject("error");
                                int code = error.getInt("code");
                                if(code==992){
                                    EventBus.getDefault().post(new ArbitaryEvent(13));
                                }
                            }



                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "listen: NEW MESSSAGE response: " + e);
                            e.printStackTrace();
                        }
                    }
                }).on(EVENT_MESSAGE_OK, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            Log.v(LOG_TAG, "listen: MESSAGE OK response: "+data.toString());
                                JSONObject payload = data.getJSONObject("payload");
                            socketUtils.parseMessageOK(payload);


                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "listen: EVENT MESSAGE OK response: " + e);
                            e.printStackTrace();
                        }
                    }
                }).on(EVENT_MESSAGE_SEEN, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            Log.v(LOG_TAG, "listen: EVENT MESSAGE SEEN response: "+data.toString());

                            JSONObject payload = data.getJSONObject("payload");
                            socketUtils.parseSeenOK(payload);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "listen: EVENT MESSAGE SEEN response: " + e);
                            e.printStackTrace();
                        }
                    }
                }).on(EVENT_MESSAGE_IS_SEEN, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            Log.v(LOG_TAG, "listen: MESSSAGE IS SEEN response: " +data.toString());
                            socketUtils.parseIsSeen(data.getJSONObject("payload"));

                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "listen: MESSSAGE IS SEEN response: " + e);
                            e.printStackTrace();
                        }
                    }
                }).on(EVENT_MESSAGE_SEEN_OK, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            Log.v(LOG_TAG, "listen: MESSSAGE SEEN_OK response: " + args[0].toString());
                            JSONObject data = new JSONObject(args[0].toString());
                            JSONObject payload =data.getJSONObject("payload");
                            socketUtils.parseSeenOK(payload);

                        } catch (Exception e) {
                            Log.e(LOG_TAG, "listen: MESSSAGE SEEN_OK : " + e);
                            e.printStackTrace();
                        }
                    }
                }).on(EVENT_CHAT_GROUP_DETAILS, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        Log.v(LOG_TAG, "listen: CHAT GROUP DETAILS response:" + args[0].toString());
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            boolean success = data.getBoolean("success");
                            if (success) {
                                JSONObject payload = data.getJSONObject("payload");
                                socketUtils.parseGroupDetails(payload);
                            }

                        } catch (Exception e) {
                            Log.e(LOG_TAG, "listen: CHAT GROUP DETAILS response:" + e);
                            e.printStackTrace();
                        }
                    }
                }).on(EVENT_CHAT_REFRESH, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            Log.v(TAG, "listen: REFRESH response:" + data);
                            if (data.getBoolean("success")) {

                           socketUtils.parseRefresh(data.getJSONObject("payload"));



                            } else {
                                JSONObject error = data.getJSONObject("error");
                                int code = error.getInt("code");
                                if(code==992){
                                    EventBus.getDefault().post(new ArbitaryEvent(13));
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "listen: REFRESH response:" + e);
                            e.printStackTrace();

                        }
                    }
                }).on(EVENT_CHAT_TYPING, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            if (data.getBoolean("success")) {
                            socketUtils.parseTyping(data.getJSONObject("payload"));
                            }else{
                                JSONObject error = data.getJSONObject("error");
                                int code = error.getInt("code");
                                if(code==992){
                                    EventBus.getDefault().post(new ArbitaryEvent(13));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).on(EVENT_CHAT_LAST_ONLINE, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            Log.v(LOG_TAG, "listen: IS_ONLINE response : "+ data.toString());

                            if (data.getBoolean("success")) {



                                        socketUtils.parseLastOnline(data.getJSONObject("payload"));
                                    }else{
                                        JSONObject error= data.getJSONObject("error");
                                        int code =error.getInt("code");
                                        if(code==992){
                                            EventBus.getDefault().post(new ArbitaryEvent(13));
                                        }

                                    }


                        } catch (Exception e) {
                            Log.e(LOG_TAG, "listen: IS_ONLINE response : " + e);
                            e.printStackTrace();
                        }
                    }
                }).on(EVENT_MSISDN_IS_REGISTERED_REPLY, new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        try {
                            JSONObject data = new JSONObject(args[0].toString());
                            Log.v(LOG_TAG, "listen: IS REGISTERED REPLY response " +data);

                            Boolean success = data.getBoolean("success");
                            if (success) {


                                JSONObject payload = data.getJSONObject("payload");
                                socketUtils.parseIsRegistered(payload);


                            }else {
                                JSONObject error= data.getJSONObject("error");
                                int code =error.getInt("code");
                                if(code==992){
                                    EventBus.getDefault().post(new ArbitaryEvent(13));
                                }
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "listen: IS REGISTERED REPLY response " + e);
                            e.printStackTrace();
                        }
                    }
                });
                // connect() comes after every listener is attached, so events sent right after the
                // handshake already find a handler.
                socket.connect();


            } else {

                // The listeners attached when the socket was built stay in place, so none are
                // added twice.
                socket.connect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created after the socket setup on every call, even when setup failed, replacing the
        // previous instance.
        socketUtils = new SocketUtils(AppController.getInstance().getApplicationContext());


    }



    /**
     * Returns null before the first successful connectSocket and after destroy, so callers
     * emitting on it must check.
     */
    public Socket getSocket() {
        return this.socket;
    }

    /**
     * Order matters: off() removes every listener first, disconnect and close end the connection,
     * and clearing the field makes the next connectSocket build and wire a new socket.
     */
    public void destroy() {
        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket.close();
            socket = null;
        }
    }

    /**
     * Adds a callback once: registering an equal callback again is ignored, and the list is
     * created on first use.
     */
    public void setChatCallback(OnChatResponse chatCallback) {
        if (chatCallbackList == null) {
            chatCallbackList = new ArrayList<>();
            chatCallbackList.add(chatCallback);
        } else {
            if (!chatCallbackList.contains(chatCallback)) {
                chatCallbackList.add(chatCallback);
            }
        }
    }

    /**
     * Removing a callback that was never added, or before any was added, does nothing.
     */
    public void removeChatCallback(OnChatResponse chatCallback) {
        if (chatCallbackList != null && chatCallbackList.contains(chatCallback)) {
            chatCallbackList.remove(chatCallback);
        }
    }


    /**
     * Methods a registered chat callback implements to receive socket responses, one per response
     * type, with separate error methods for new messages, the chat list and the is-registered
     * reply.
     */
    public interface OnChatResponse {

        public void onIsOnlineResponse(int userId, int isOnline, String lastOnline);


        public void onNewMessageOk(String identifier, String id, String date);

        public void onSeenOKResponse(String id);

        public void onMessagesSuccess(List<Message> messagesList);

        public void onNewMessageSuccess(Message message);

        public void onChatListSucces(JSONArray newConversations);

        public void onSeenResponse(String identifier, String id);

        public void onNewMessageError();

        public void onChatListError();

        public void onIsRegisteredReplySuccess(List<User> payload);

        public void onIsRegisteredReplyError();

        public void onRefresh();

        public void onTyping(int userId);

        public void onGroupTyping(int userId, int typingUserId);

        public void onGroupDetailsResponse(Group group, List<GroupMember> groupMembers);

        public void onIsSeenResponse(String id, String date);


    }


}
