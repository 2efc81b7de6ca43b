/*
 * Turns data pushes into local database updates, UI events and notifications. onMessageReceived
 * sets up the database, session and request helpers, then parses the push's "data" entry as JSON
 * with an "action" and a "payload" and hands it to parseNotification. For a new message, unless
 * the user is already in that chat, it fetches new messages, makes sure the sender or group is
 * known, and only then calls getNotification. getNotification rebuilds one notification from every
 * unseen message stored locally: a single-chat form that opens the chat, or a combined form that
 * opens MainActivity. Other actions update stored group status or delete messages and post
 * numbered ArbitaryEvent objects on EventBus.
 */
package com.calvivia.messenger.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvivia.messenger.R;
import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.ActivityHelper;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.Chat;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.ArbitaryEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessageService extends FirebaseMessagingService {

    private String TAG = "FirebaseMessageService";
    private final IBinder binder = new LocalBinder();
    /**
     * Matches strings made only of digits; such names are treated as phone numbers and shown with
     * a leading "+", for example 38761000 becomes +38761000.
     */
    String pattern = "^[0-9]*$";


    /**
     * These fields are assigned in onMessageReceived before any parsing, so parseNotification and
     * the notification methods depend on that call having run first.
     */
    SQLiteHandler db;
    SessionManager sessionManager;
    User currentUser;
    String uuid;

    ChatVolleyRequest chatVR;

    /**
     * Hands bound clients this service instance directly, which works only for clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public FirebaseMessageService getService() {
            return FirebaseMessageService.this;
        }

    }

    public FirebaseMessageService() {
        super();
    }

    /**
     * Reads only the top activity of the most recent task and compares its class name by
     * substring. With no task (a process started for the push alone) the user is not in it.
     */
    public boolean isUserinMainActivity() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // On API 21 and later getRunningTasks returns only the caller's own tasks, so the check
        // can see only this app's activities.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);

        if (!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getClassName().contains("MainActivity")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing "action" or "payload" key throws JSONException to the caller; an action matching
     * no case leaves the switch without doing anything.
     */
    public void parseNotification(JSONObject jsonObject) throws JSONException, ParseException {

        String action = jsonObject.getString("action");
        JSONObject payload = jsonObject.getJSONObject("payload");
        String test_activity = "";
        // getCurrentAcrivity is compared with a route string built below, so both must use the
        // same "chat/group/<id>" and "chat/direct/<id>" form.
        ActivityHelper activityHelper = new ActivityHelper(AppController.getInstance().getApplicationContext());
        Log.e(TAG, "parseNotification: " + payload);
        Log.d(TAG, "parseNotification: tessstttt : " + test_activity + "    " + activityHelper.getCurrentAcrivity());
        Log.e(TAG, "parseNotification: here");
        switch (action) {

            case "NewMessage":
                if (payload.getString("target").equals("group")) {
                    // For a group message the route uses the group id from "to"; for a direct
                    // message it uses the sender from "from", for example chat/direct/123.
                    test_activity = "chat/group/" + payload.getString("to");

                } else {
                    test_activity = "chat/direct/" + payload.getString("from");

                }
                Log.d(TAG, "parseNotification: tessstttt : " + test_activity + "    " + activityHelper.getCurrentAcrivity());
                Log.e(TAG, "parseNotification: here");

                Log.e(TAG, "current activity: " + activityHelper.getCurrentAcrivity());

                Log.e(TAG, "test activity: " + test_activity);

                // Only notify when the user is not already viewing this chat
                if (!activityHelper.getCurrentAcrivity().equals(test_activity)) {

                    String from = payload.getString("from");
                    String date = payload.getString("date");
                    String text = payload.getString("message");
                    String target = payload.getString("target");
                    Log.e(TAG, "parseNotification: " + payload);
                    // For group messages the key used for the fetch and the local lookups becomes
                    // the group id, not the sending member.
                    if (target.equals("group")) {
                        from = payload.getString("to");

                    }
                    // from is reassigned above, so the callbacks capture this copy instead.
                    String finalFrom = from;
                    // getNotification is reached only from this success path, after the fetch
                    // completes, so a failed fetch shows no notification.
                    chatVR.getNewMessages(new ChatVolleyRequest.NewMessagesResponseListener() {

                        @Override
                        public void onSuccess() throws JSONException {
                            Log.e(TAG, "onSuccess: getnew");
                            Date msgDate = null;


                            try {
                                msgDate = getDateFromString(date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            List<String> listMessage = new ArrayList<>();
                            listMessage.add(text);

                            // For an unknown sender, a user row holding only the msisdn is stored
                            // first; a group is looked up in the group table. The profile or group
                            // details are then fetched, and the notification is shown only after
                            // that fetch succeeds.
                            if (target.equals("group") ? !db.checkGroup(finalFrom) : !db.checkUser(finalFrom)) {
                                User user = new User();
                                user.setMsisdn(finalFrom);
                                if (target.equals("direct")) db.addUser(user);
                                Log.e(TAG, "onSuccess:    "+target );
                                if (target.equals("direct")) {
                                    chatVR.opponentData(finalFrom, new ChatVolleyRequest.VolleyCallBackOpponentDataResponse() {

                                        @Override
                                        public void onSuccess(Boolean isSuccess,Integer code) {
                                            Log.e(TAG, "onSuccess: opponent");
                                            getNotification();
                                        }

                                        @Override
                                        public void onError(String error,Integer code) {

                                        }

                                        @Override
                                        public void onVolleyNetworkError() {

                                        }
                                    });
                                }else {

                                    chatVR.getGroupDetails(finalFrom, new ChatVolleyRequest.VolleyCallBackGetGroupDetailsResponse() {
                                        @Override
                                        public void onSuccess() {
                                            Log.e(TAG, "onSuccess: opponent");
                                            getNotification();
                                        }

                                        @Override
                                        public void onError() {

                                        }

                                        @Override
                                        public void onVolleyNetworkError() {

                                        }
                                    });

                                }


                            } else {
                                // A sender or group already stored locally needs no details fetch,
                                // so the notification is built at once.
                                getNotification();
                            }

                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onVolleyNetworkError() {
                            // When the fetch cannot reach the network, the badge counts the pushed
                            // message on top of the unseen messages already stored.
                            ShortcutBadger.applyCount(getApplicationContext(), db.getAllNotSeenMessagesCount() + 1);
                        }
                    }, from, target);

                }
                break;



            case "PauseGroup":
                // The new status is written locally before the event is posted, so listeners
                // reading the database see the updated value.
                String groupId = payload.getString("chatGroupId");
                int chatGroupStatus = payload.getInt("chatGroupStatus");
                db.updateGroupStatus(groupId, chatGroupStatus);
                EventBus.getDefault().post(new ArbitaryEvent(11));

                break;
            case "CreateGroup":
                EventBus.getDefault().post(new ArbitaryEvent(17));
                break;
            // Removing and adding a member post the same event code, so listeners handle both the
            // same way.
            case "RemoveUser":
                EventBus.getDefault().post(new ArbitaryEvent(18));
                break;
            case "AddUser":
                EventBus.getDefault().post(new ArbitaryEvent(18));
                break;
            case "DeletedMessage":

                // getInt accepts a number or a numeric string; any other value throws
                // JSONException and stops the handling of this push.
                int from = payload.getInt("from");
                JSONArray messageIds = payload.getJSONArray("message_id");

                // Each listed id is deleted locally before the event is posted; an empty array
                // deletes nothing but still posts the event.
                for (int i = 0; i < messageIds.length(); i++) {
                    db.deleteMessageTemporary(messageIds.getString(i));
                }

                ActivityHelper ac = new ActivityHelper(AppController.getInstance().getApplicationContext());
                String test = "chat/" + from;
                Log.d(TAG, "onMessageReceived: " + test + " ; " + ac.getCurrentAcrivity() + " ; ");

                Log.e(TAG, "parseNotification: DELETED MESSAGE");
                EventBus.getDefault().post(new ArbitaryEvent(12));

                break;
        }

    }

    public Date getDateFromString(String startDateString) throws ParseException {
        // Expects exactly three fractional-second digits and a literal Z, and reads the time as
        // UTC; a new formatter per call means no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'",Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // parse throws ParseException when the start of the string does not match the pattern;
        // trailing text after a match is ignored.
        Date startDate = formatter.parse(startDateString);

        return startDate;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "onMessageReceived: new RemoteMessage " + remoteMessage.getData());

        // Helpers and the user are built anew for each push, so each message works with the
        // session state current at that moment.
        db = new SQLiteHandler(AppController.getInstance().getApplicationContext());
        sessionManager = new SessionManager(AppController.getInstance().getApplicationContext());
        chatVR = new ChatVolleyRequest(AppController.getInstance().getApplicationContext());
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        Map<String, String> line = remoteMessage.getData();
        try {
            // The push's "data" entry is itself JSON text; JSON or date errors are only logged, so
            // a malformed push is dropped.
            JSONObject line_data = new JSONObject(line.get("data"));

            parseNotification(line_data);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only unseen messages in the local database, not the pushed message itself, so each call
     * rebuilds one notification covering every unread chat.
     */
    public void getNotification() {

        List<Chat> chatList = null;
        chatList = new ArrayList<>();
        chatList = db.getAllNotSeenMessages();
        Log.d("kovalo", "getNotification: " + chatList);

        // Messages from more than one chat get the combined notification
        boolean notification = false;
        // Only neighbouring entries are compared, so the choice depends on the order
        // getAllNotSeenMessages returns. For A, A, B the change at index 2 selects the combined
        // form; for A, A, A, or a single entry where the loop does not run, the single-chat form
        // is used.
        for (int i = 1; i < chatList.size(); i++) {

            // Group ids are compared only when the group name is not the string "null".
            if (!chatList.get(i).getGroupName().equals("null")) {
                if (!chatList.get(i).getGroupId().equals(chatList.get(i - 1).getGroupId())) {
                    notification = true;
                }
            }
            if (!chatList.get(i).getMsisdnOrGroupid().equals(chatList.get(i - 1).getMsisdnOrGroupid())) {

                notification = true;
            }

        }

        Log.e(TAG, "getNotification: " + notification);
        try {
            if (chatList != null) {
                if (notification) {
                    showMultipleNotification(chatList);

                } else {
                    showSingleNotification(chatList);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getNotification: " + ex + "CHAT LIST IS NUL");
        }
    }

    /**
     * Builds a one-line notification titled with the stored contact's name; db must already be set
     * and the contact must exist locally.
     */
    public void temporaryNotification(String messageBody, String msisdnOrGroupid) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 6, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.InboxStyle inbs = new NotificationCompat.InboxStyle();
        User contact = db.getUser(msisdnOrGroupid);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(contact.getName())
                        .setContentText(messageBody)
                        .setColor(0xffff00ff)
                        .setSmallIcon(R.drawable.messenger_notification)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        if (isUserinMainActivity()) {
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setVibrate(null);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Shares AppConfig.NOTIFICATION_ID with the other notification methods, so it replaces
        // whichever notification is showing.
        notificationManager.notify(AppConfig.NOTIFICATION_ID, notificationBuilder.build());


    }

    /**
     * Builds the combined notification that opens MainActivity. Lines are grouped per chat when
     * there are more than five messages, and one per message otherwise.
     */
    public void showMultipleNotification(List<Chat> chatList) {
        Log.e(TAG, "showMultipleNotification: MULTIPLE NOTIFICATION");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 6 with FLAG_ONE_SHOT: the tap intent can be used once, and a later
        // notification gets a fresh one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 6, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.InboxStyle inbs = new NotificationCompat.InboxStyle();
        HashMap<String, String> chatLines = new HashMap<String, String>();


        for (int i = chatList.size() - 1; i >= 0; i--) {
            // Photo, location, video, audio and contact messages have their text replaced in the
            // Chat objects themselves with a localized description; other types keep their own
            // text.
            switch (chatList.get(i).getMessage().getMessage_type()) {
                case 1:
                    chatList.get(i).getMessage().setText(getResources().getString(R.string.sendPhoto));
                    break;
                case 3:
                    chatList.get(i).getMessage().setText(getResources().getString(R.string.shareLocationWithYou));
                    break;
                case 4:
                    chatList.get(i).getMessage().setText(getResources().getString(R.string.shareVideoWithYou));
                    break;
                case 5:
                    chatList.get(i).getMessage().setText(AppController.getInstance().getApplicationContext()
                            .getResources().getString(R.string.shared_audio_with_you));
                    break;

                case 6:
                    chatList.get(i).getMessage().setText(getResources().getString(R.string.sharedaContactWithYou));
                    break;
            }

            // Keys are group names for groups and sender names for direct chats. The loop runs
            // from the last entry to the first, so for a chat with messages at indices 0 and 2 the
            // map keeps the text from index 0.
            if (chatList.get(i).getMessage().getTarget().equals("group")) {

                chatLines.put(chatList.get(i).getGroupName(), chatList.get(i).getName() + " @ " +
                        chatList.get(i).getGroupName() + ": " + chatList.get(i).getMessage().getText());

            } else {
                // A digits-only name is taken as a bare number and gets a leading "+".
                if (chatList.get(i).getName().matches(pattern)) {
                    chatLines.put(chatList.get(i).getName(), "+" + chatList.get(i).getName() + ": " +
                            chatList.get(i).getMessage().getText());
                } else {
                    chatLines.put(chatList.get(i).getName(), chatList.get(i).getName() + ": " + chatList.get(i).getMessage().getText());

                }
            }
        }


        // For seven unseen messages this reads " (7 " followed by the newMessage string and ")".
        String cntChats = " (" + chatList.size() + " " + getResources().getString(R.string.newMessage) + ")";

        // Above five messages only one line per chat is shown, from the map, in HashMap order,
        // which is unspecified.
        if (chatList.size() > 5) {
            Log.e(TAG, "showMultipleNotification: " + chatLines);
            for (Map.Entry entry : chatLines.entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                inbs.addLine(entry.getValue().toString());
            }

            if (chatLines.size() > 1) {
                String title = getResources().getString(R.string.app_name)
                        + cntChats;
            }


        } else {
            for (int i = 0; i < chatList.size(); i++) {

                // With more than one chat in the map, the summary gets the message count and the
                // chat count; for four messages across two chats the arguments are "4" and "2".
                if (chatLines.size() > 1) {
                    inbs.setSummaryText(getResources().getString(R.string.newMessageFromUsers, String.valueOf(chatList.size()), String.valueOf(chatLines.size())));
                }


                if (chatList.get(i).getMessage().getTarget().equals("group")) {

                    inbs.addLine(chatList.get(i).getName()
                            + " @ "
                            + chatList.get(i).getGroupName()
                            + ": " + chatList.get(i).getMessage().getText()
                    );

                } else {
                    inbs.addLine(chatList.get(i).getName() + ": " + chatList.get(i).getMessage().getText());
                }
            }
        }


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(getResources().getString(R.string.app_name)
                                + cntChats)
                        .setContentText(chatList.get(0).getMessage().getFrom())
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setAutoCancel(true)
                        .setColor(0xffff00ff)
                        .setStyle(inbs)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);


        // Sound is set only when this app's top activity is not MainActivity.
        if (!isUserinMainActivity()) {
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setVibrate(null);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(AppConfig.NOTIFICATION_ID, notificationBuilder.build());
        Log.e(TAG, "showMultipleNotification: showing badge count " + chatList.size());
        int chatSize = chatList.size();


        // Clears the launcher badge and then sets it to the number of unseen messages.
        ShortcutBadger.removeCount(AppController.getInstance().getApplicationContext());
        ShortcutBadger.applyCount(AppController.getInstance().getApplicationContext(), chatSize);
    }

    /**
     * Used when getNotification found every unseen message in one chat. The first entry's target
     * decides whether the tap opens that direct chat or that group.
     */
    public void showSingleNotification(List<Chat> chatList) {
        Intent intent;
        if (chatList.get(0).getMessage().getTarget().equals("direct")) {

            String msisdn = chatList.get(0).getMsisdnOrGroupid();
            intent = new Intent(this, ChatActivity.class);
            // The msisdn and fromNotification extras are read by ChatActivity; group chats get
            // only the group_id extra.
            intent.putExtra("msisdn", msisdn);
            intent.putExtra("fromNotification", true);

        } else {

            String groupId = chatList.get(0).getGroupId();

            intent = new Intent(this, GroupChatActivity.class);

            intent.putExtra("group_id", groupId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tap intent of an earlier chat's notification matches this one but for its extras:
        // they are replaced, so the tap opens this chat.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 6, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.InboxStyle inbs = new NotificationCompat.InboxStyle();

        // The same media-type text substitution as the combined notification is applied here,
        // again changing the Chat objects.
        for (int i = 0; i < chatList.size(); i++) {
            switch (chatList.get(i).getMessage().getMessage_type()) {
                case 1:
                    chatList.get(i).getMessage().setText(getResources().getString(R.string.sendPhoto));
                    break;
                case 3:
                    chatList.get(i).getMessage().setText(getResources().getString(R.string.shareLocationWithYou));
                    break;
                case 4:
                    chatList.get(i).getMessage().setText(getResources().getString(R.string.shareVideoWithYou));
                    break;
                case 5:
                    chatList.get(i).getMessage().setText(AppController.getInstance().getApplicationContext().getResources().getString(R.string.shared_audio_with_you));
                    break;
                case 6:
                    chatList.get(i).getMessage().setText(getResources().getString(R.string.sharedaContactWithYou));
                    break;
            }


            if (!chatList.get(i).getGroupName().equals("null")) {
            }

            // Group lines carry the sender's name because members differ; direct lines show only
            // the text, since the title already names the sender.
            if (chatList.get(i).getMessage().getTarget().equals("group")) {

                inbs.addLine(chatList.get(i).getName() + ": " + chatList.get(i).getMessage().getText());

            } else {
                inbs.addLine(chatList.get(i).getMessage().getText());
            }

            // At most the first six messages get a line; after index 5 a summary is added and the
            // loop stops.
            if (i == 5) {
                inbs.setSummaryText(chatList.size() - i + " messages more");
                break;
            }

        }

        String title;
        // A direct chat is titled with the contact name, or with msisdnOrGroupid when the name is
        // null, plus a "+" when it is digits only; a group chat is titled with its group name.
        if (chatList.get(0).getMessage().getTarget().equals("direct")) {
            title = chatList.get(0).getName();
            if (title == null) {
                title = chatList.get(0).getMsisdnOrGroupid();
            }
            if (title.matches(pattern)) {
                title = ("+" + title);
            }

        } else {
            title = chatList.get(0).getGroupName();
        }



        String cntChats = "";

        // The count suffix is added only when there are more than five messages, matching the
        // point where the lines stop.
        if (chatList.size() > 5) {
            cntChats = " (" + chatList.size() + " " + getResources().getString(R.string.newMessage) + ")";
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(title + cntChats)
                        .setContentText(chatList.get(0).getMessage().getText())
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setAutoCancel(true)
                        .setColor(0xffff00ff)
                        .setStyle(inbs)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        // Sound is set only when this app's top activity is not MainActivity.
        if (!isUserinMainActivity()) {
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setVibrate(null);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the same id as the combined form, so switching between the two replaces the
        // notification and does not add a second one.
        notificationManager.notify(AppConfig.NOTIFICATION_ID, notificationBuilder.build());
        Log.e(TAG, "showMultipleNotification: showing badge count " + chatList.size());

        int chatSize = chatList.size();

        // Clears the badge and then sets it to the unseen count, as the combined form does.
        ShortcutBadger.removeCount(AppController.getInstance().getApplicationContext());
        ShortcutBadger.applyCount(AppController.getInstance().getApplicationContext(), chatSize);
    }
}
