/*
 * Turns socket payloads from the chat server into local database writes and EventBus
 * notifications, and sends the follow-up socket requests that the chat list needs. Each parse
 * method takes one server payload and reads its fields with the org.json getters. It stores the
 * result through SQLiteHandler and posts an ArbitaryEvent whose integer code tells listeners what
 * changed. parseChatList also works outward: for each conversation it calls emitGetNewMessages,
 * which asks the server for messages after the newest locally stored id, and it requests details
 * for groups not yet stored. All methods share the current user's msisdn and the uuid, both read
 * once in the constructor.
 */
package com.calvivia.messenger.util;

import android.content.Context;
import android.util.Log;

import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SocketUtils {
    private final String TAG = "SocketUtils";

    Context context;
    SQLiteHandler db;
    Socket socket;
    /**
     * Snapshot of the session user taken in the constructor and never reassigned; every "is this
     * me" check below compares against its msisdn, so a session change after construction is not
     * seen by an existing instance.
     */
    User currentUser;
    String uuid;
    SessionManager sessionManager;
    ChatVolleyRequest chatVR;

    public SocketUtils(Context context) {
        this.context = context;
        db = new SQLiteHandler(context);
        // The socket is fetched once from SocketManager.getInstance(), and every emit in this
        // class goes out on that same object.
        socket = SocketManager.getInstance().getSocket();
        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        chatVR = new ChatVolleyRequest(context);
    }

    /**
     * to parse chat list
     *
     * @param payload payload
     */
    public void parseChatList(JSONObject payload) {
        // Any JSONException, such as a missing key, ends the whole loop. Conversations handled
        // before it keep their emits and database rows, and the event at the end is still posted
        // because it sits outside the try.
        try {
            JSONArray json_array_chat_list = payload.getJSONArray("result");
            for (int i = 0; i < json_array_chat_list.length(); i++) {
                JSONObject chat = json_array_chat_list.getJSONObject(i);
                // Only "direct" and "group" targets are handled; rows with any other target value
                // are skipped without notice.
                if (chat.getString("target").equals("direct")) {
                    // For direct chats the opponent is whichever end is not the current user; a
                    // row where the user is neither from nor to does nothing at all.
                    if (currentUser.getMsisdn().equals(chat.getString("from"))) {
                        emitGetNewMessages(chat.getString("to"), chat.getString("target"));
                        // An unknown opponent first gets a row holding only the msisdn, so a later
                        // chat-list pass finds it and does not add it again; the opponentData
                        // callbacks ignore the outcome.
                        if (!db.checkUser(chat.getString("to"))) {
                            User user = new User();
                            user.setMsisdn(chat.getString("to"));
                            db.addUser(user);
                            chatVR.opponentData(chat.getString("to"), new ChatVolleyRequest.VolleyCallBackOpponentDataResponse() {
                                @Override
                                public void onSuccess(Boolean isSuccess, Integer code) {

                                }

                                @Override
                                public void onError(String message, Integer code) {

                                }

                                @Override
                                public void onVolleyNetworkError() {

                                }
                            });
                        }
                    } else if (currentUser.getMsisdn().equals(chat.getString("to"))) {
                        emitGetNewMessages(chat.getString("from"), chat.getString("target"));
                        if (!db.checkUser(chat.getString("from"))) {
                            User user = new User();
                            user.setMsisdn(chat.getString("from"));
                            db.addUser(user);
                            chatVR.opponentData(chat.getString("from"), new ChatVolleyRequest.VolleyCallBackOpponentDataResponse() {
                                @Override
                                public void onSuccess(Boolean isSuccess, Integer code) {

                                }

                                @Override
                                public void onError(String message, Integer code) {

                                }

                                @Override
                                public void onVolleyNetworkError() {

                                }
                            });
                        }
                    }
                } else if (chat.getString("target").equals("group")) {
                    // The group id is read as an int for the message request but as a string for
                    // the database lookup and the groupDetails emit.
                    emitGetNewMessages(String.valueOf(chat.getInt("to")), chat.getString("target"));
                    if (!db.checkGroup(chat.getString("to"))) {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("msisdn", currentUser.getMsisdn());
                            data.put("uuid", uuid);
                            data.put("chatGroupId", chat.getString("to"));
                            // A group missing from the database triggers a groupDetails request
                            // carrying the user's msisdn, the uuid and the group id; nothing about
                            // the group is stored here.
                            socket.emit("groupDetails", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Code 1 is posted once per call, after every emit for the list has been sent.
        EventBus.getDefault().post(new ArbitaryEvent(1));
    }

    /**
     * to parse messages
     *
     * @param payload messages payload
     */
    public void parseMessages(JSONObject payload) {
        // Collected messages are written in one addMessages call after the loop. If a malformed
        // entry throws, the entries parsed before it are still saved and the rest are dropped.
        List<Message> messagesList = new ArrayList<>();
        try {
            JSONArray messages = payload.getJSONArray("result");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject json_message = messages.getJSONObject(i);
                Message message = new Message();
                message.setId(json_message.getString("_id"));
                message.setConv_id(json_message.getString("con_id"));
                message.setFrom(json_message.getString("from"));
                message.setTo(json_message.getString("to"));
                message.setMessage_type(json_message.getInt("m_type"));
                message.setTarget(json_message.getString("target"));
                message.setText(json_message.getString("message"));
                message.setTime(json_message.getString("message_time"));
                // get accepts any JSON value type, and String.valueOf stores its text form, so a
                // number or nested object in reply is kept as JSON text.
                message.setReply(String.valueOf(json_message.get("reply")));

                JSONArray status_array = json_message.getJSONArray("status");
                boolean status_flag = false;
                // Messages the user sent keep the server's full status array as text. For incoming
                // messages other than type 2, the array collapses to "[me]" if the user's msisdn
                // appears in it and to "[0]" otherwise: with me 447 and status ["0","447"], the
                // stored status is "[447]". Incoming type 2 messages are always stored as "[me]".
                if (message.getFrom().equals(currentUser.getMsisdn())) {
                    message.setStatus(status_array.toString());
                } else if (message.getMessage_type() != 2) {
                    for (int j = 0; j < status_array.length(); j++) {
                        String x = status_array.getString(j);
                        if (x.equals(currentUser.getMsisdn())) {
                            status_flag = true;
                            break;
                        }
                    }
                    if (status_flag) {
                        message.setStatus("[" + currentUser.getMsisdn() + "]");
                    } else {
                        message.setStatus("[0]");
                    }
                } else {
                    message.setStatus("[" + currentUser.getMsisdn() + "]");
                }

                // Deletion is tracked per user: the field holds the user's msisdn when it appears
                // in the delete array, and "0" otherwise.
                JSONArray delete_array = json_message.getJSONArray("delete");
                boolean delete_flag = false;
                for (int j = 0; j < delete_array.length(); j++) {
                    String x = delete_array.getString(j);
                    if (x.equals(currentUser.getMsisdn())) {
                        delete_flag = true;
                        break;
                    }
                }
                if (delete_flag) {
                    message.setDeleted(String.valueOf(currentUser.getMsisdn()));
                } else {
                    message.setDeleted("0");
                }

                messagesList.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (messagesList.size() > 0) db.addMessages(messagesList);
    }

    /**
     * to parse new message
     *
     * @param payload new message payload
     */
    public void parseNewMessage(JSONObject payload) {
        // Applies the same status and delete rules as parseMessages to a single message; the two
        // copies of that logic are separate, so a change to one does not reach the other.
        try {
            Message message = new Message();
            message.setId(payload.getString("_id"));
            message.setFrom(payload.getString("from"));
            message.setTo(payload.getString("to"));
            message.setConv_id(payload.getString("con_id"));
            message.setMessage_type(payload.getInt("m_type"));
            message.setTarget(payload.getString("target"));
            message.setText(payload.getString("message"));
            message.setTime(payload.getString("message_time"));
            message.setReply(String.valueOf(payload.get("reply")));

            JSONArray status_array = payload.getJSONArray("status");
            boolean status_flag = false;
            if (message.getFrom().equals(currentUser.getMsisdn())) {
                message.setStatus(status_array.toString());
            } else if (message.getMessage_type() != 2) {
                for (int j = 0; j < status_array.length(); j++) {
                    String x = status_array.getString(j);
                    if (x.equals(currentUser.getMsisdn())) {
                        status_flag = true;
                        break;
                    }
                }

                if (status_flag) {
                    message.setStatus("[" + currentUser.getMsisdn() + "]");
                } else {
                    message.setStatus("[0]");
                }
            } else {
                message.setStatus("[" + currentUser.getMsisdn() + "]");
            }

            JSONArray delete_array = payload.getJSONArray("delete");
            boolean delete_flag = false;
            for (int j = 0; j < delete_array.length(); j++) {
                String x = delete_array.getString(j);
                if (x.equals(currentUser.getMsisdn())) {
                    delete_flag = true;
                    break;
                }
            }
            if (delete_flag) {
                message.setDeleted(currentUser.getMsisdn());
            } else {
                message.setDeleted("0");
            }

            // The message is saved before any audio download starts, so a type 5 message already
            // exists in the database when AudioDownloaderUtil receives it.
            db.addMessage(message);
            if (message.getMessage_type() == 5) {
                AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
                audioDownloaderUtil.downloadAudio(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Code 3 is posted even when parsing failed and nothing was stored.
        EventBus.getDefault().post(new ArbitaryEvent(3));
    }

    /**
     * to parse message OK payload
     *
     * @param payload message_ok payload
     */
    public void parseMessageOK(JSONObject payload) {
        try {
            Log.d(TAG, "parseMessageOK: socket ");
            // r is the id the message was stored under locally and id is the server's id.
            // updateMessageID swaps them and sets the server time, and then the pending resend
            // event keyed by the old id is removed.
            String old_id = payload.getString("r");
            String new_id = payload.getString("id");
            String message_time = payload.getString("message_time");
            db.updateMessageID(old_id, new_id, message_time);
            db.deleteEvent(old_id, AppConfig.EVENT_TYPE_RESEND_MESSAGE);
            // Unlike the parsers above, code 4 is posted only if every step before it succeeded.
            EventBus.getDefault().post(new ArbitaryEvent(4));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To parse is_registered payload
     *
     * @param payload to_is_registered payload
     */
    public void parseIsRegistered(JSONObject payload) {
        try {
            List<User> users = new ArrayList<>();
            JSONArray registered_users = payload.getJSONArray("registered_users");
            for (int i = 0; i < registered_users.length(); i++) {
                User user = new User();
                JSONObject user_json = registered_users.getJSONObject(i);
                user.setId(user_json.getInt("ID"));
                user.setDefinedName(user_json.getString("NAME"));
                user.setMsisdn(user_json.getString("MSISDN"));
                user.setAvatar(user_json.getString("AVATAR"));
                user.setBlockStatus(user_json.getInt("blockstatus"));
                // Every user in this payload is marked registered; users absent from it are left
                // untouched.
                user.setIsRegistered(1);
                users.add(user);
                // Each user is written as soon as it is parsed, so a bad entry leaves earlier
                // updates in place and also suppresses the code 8 event.
                db.updateUser(user);
            }
            EventBus.getDefault().post(new ArbitaryEvent(8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To parse last_online payload
     *
     * @param payload to_last_online payload
     */
    public void parseLastOnline(JSONObject payload) {
        try {
            String user_id = payload.getString("user_id");
            int chat_status = payload.getInt("chat_status");
            String last_online = null;
            // last_online is read only when chat_status is 1. For any other status the event
            // carries null, so a payload without that field still succeeds.
            if (chat_status == 1) {
                last_online = payload.getString("last_online");
            }
            ArbitaryEvent event = new ArbitaryEvent(6);
            event.setUser_msisdn(user_id);
            event.setChat_status(chat_status);
            event.setLast_online(last_online);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * to parse seen ok
     *
     * @param payload seen_ok payload
     */
    public void parseSeenOK(JSONObject payload) {
        try {
            String message_id = payload.getString("message_id");
            // The status is replaced by "[me]", the same form parseMessages stores for incoming
            // messages whose status array lists the user. After that, the queued seen event for
            // that id is removed.
            String status = "[" + currentUser.getMsisdn() + "]";
            db.updateMessageStatus(message_id, status);
            db.deleteEvent(payload.getString("message_id"), AppConfig.EVENT_TYPE_SEND_SEEN);
            EventBus.getDefault().post(new ArbitaryEvent(5));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * to parse is_seen payload
     *
     * @param payload is_seen payload
     */
    public void parseIsSeen(JSONObject payload) {
        try {
            String message_id = payload.getString("message_id");
            boolean status_flag = false;

            // The status collapses to "[1]" if any entry differs from "0" and to "[0]" otherwise:
            // ["0","449"] gives "[1]", and an empty array gives "[0]".
            JSONArray status_array = payload.getJSONArray("status");
            for (int j = 0; j < status_array.length(); j++) {
                String x = status_array.getString(j);
                Log.i(TAG, "parseIsSeen:  x = " + x + "   " + currentUser.getMsisdn());
                if (!x.equals("0")) {
                    status_flag = true;
                    break;
                }
            }

            String new_status;
            if (status_flag) {
                new_status = "[1]";
            } else {
                new_status = "[0]";
            }
            String old_status = db.getMessageStatus(message_id);

            Log.i(TAG, "parseIsSeen: old = " + old_status + "   new = " + new_status);
            // The database write and the code 7 event happen only when the collapsed value differs
            // from the stored one, so repeated identical payloads trigger no refresh; a null
            // stored status always counts as different.
            if (!new_status.equals(old_status)) {
                db.updateMessageStatus(message_id, new_status);
                EventBus.getDefault().post(new ArbitaryEvent(7));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To parse typing payload
     *
     * @param payload to_typing payload
     */
    public void parseTyping(JSONObject payload) {
        try {
            // The typing user's msisdn arrives as id and is forwarded in a code 9 event, with no
            // database change.
            String msisdn = payload.getString("id");
            ArbitaryEvent event = new ArbitaryEvent(9);
            event.setUser_msisdn(msisdn);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To parse refresh payload
     *
     * @param payload to_refresh payload
     */
    public void parseRefresh(JSONObject payload) {
        try {
            String msisdn = payload.getString("Omsisdn");
            // Omsisdn names the opponent for direct targets and the group otherwise; any target
            // other than "direct" clears group messages.
            if (payload.getString("target").equals("direct")) {
                db.deleteMessagesWithUser(msisdn);
            } else {
                db.deleteMessagesWithGroup(msisdn);
            }
            ArbitaryEvent event = new ArbitaryEvent(10);
            event.setUser_msisdn(msisdn);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To parse groupDetails payload
     *
     * @param payload groupDetails payload
     */
    public void parseGroupDetails(JSONObject payload) {
        try {
            Group group = new Group();
            List<GroupMember> group_members = new ArrayList<>();

            group.setId(payload.getString("chatGroupId"));
            group.setGroupStatus(payload.getInt("chatGroupStatus"));
            group.setName(payload.getString("chatGroupName"));
            // The avatar token arrives as a JSON number and is stored as its string form.
            group.setAvatar(String.valueOf(payload.getInt("chatGroupAvatarToken")));
            // -1 remains the user's own status when the user is not among the listed members;
            // otherwise the user's own entry sets both the status and the mute value.
            group.setGroupMyStatus(-1);

            JSONArray group_users = payload.getJSONArray("users");
            for (int i = 0; i < group_users.length(); i++) {
                JSONObject json = group_users.getJSONObject(i);
                GroupMember member = new GroupMember();
                User user = new User();
                user.setMsisdn(json.getString("msisdn"));
                user.setDefinedName(json.getString("name"));
                user.setAvatar(json.getString("avatar"));
                member.setStatus(json.getInt("player_status"));
                member.setMute(json.getInt("mute"));
                if (user.getMsisdn().equals(currentUser.getMsisdn())) {
                    group.setGroupMyStatus(member.getStatus());
                    group.setMute(member.getMute());
                }
                member.setUser(user); // setting the value in object member
                group_members.add(member);
            }

            // The group row is written first. Then every member's status is reset through
            // setAllGroupMembersStatusToRemoved, and only then is each listed member added again,
            // so members missing from the payload keep the reset status.
            db.addGroup(group);
            db.setAllGroupMembersStatusToRemoved(group.getId());
            for (int i = 0; i < group_members.size(); i++) {
                GroupMember member = group_members.get(i);
                db.addGroupMember(group.getId(), member);
                // Member users unknown locally are added with the name and avatar from this
                // payload; existing user rows are not updated.
                if (!db.checkUser(member.getUser().getMsisdn())) {
                    db.addUser(member.getUser());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Code 11 is posted whether or not parsing succeeded.
        EventBus.getDefault().post(new ArbitaryEvent(11));
    }

    /**
     * to emit get new messages event
     *
     * @param Omsisdn opponent msisdn or group id
     * @param target  "direct" or "group"
     */
    public void emitGetNewMessages(String Omsisdn, String target) {
        try {

            String last_message_id;
            if (target.equals("direct")) {
                // Direct conversation ids join both msisdns with "_" in String order, the same
                // scheme as StringUtils.getConversationId. Me "447" and opponent "449" give
                // "447_449", while "9" and "10" give "10_9", because the comparison goes by
                // characters, not numbers.
                if (currentUser.getMsisdn().compareTo(Omsisdn) < 0) { //if me is smaller
                    last_message_id = db.getLastMessageID(currentUser.getMsisdn() + "_" + Omsisdn);
                } else {
                    last_message_id = db.getLastMessageID(Omsisdn + "_" + currentUser.getMsisdn());
                }
            } else {
                // Group conversations are keyed by the group id alone.
                last_message_id = db.getLastMessageID(Omsisdn);
            }

            //request
            JSONObject get_new_messages = new JSONObject();
            get_new_messages.put("msisdn", currentUser.getMsisdn());
            get_new_messages.put("uuid", uuid);
            get_new_messages.put("Omsisdn", Omsisdn);
            get_new_messages.put("target", target);

            // id tells the server the newest locally stored message; when none is stored it is
            // sent as the number 0 rather than as a string.
            if (last_message_id == null) {
                get_new_messages.put("id", 0);
            } else {
                get_new_messages.put("id", last_message_id);
            }

            Log.v(TAG, "emit:   GET_NEW_MESSAGE response: " + get_new_messages);
            socket.emit("getNewMessages", get_new_messages);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
