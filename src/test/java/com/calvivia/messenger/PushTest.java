/*
 * Pushes the server recorded for the install's token are turned into RemoteMessages and handed
 * straight to FirebaseMessageService. The tests then check the outcome through the notification
 * manager, the badge broadcasts and the open screens. Most tests drop the app's socket and wait
 * until the server reports the number offline before a peer sends. device runs before each test to
 * set up the launcher task, badge receiver and sounds, and close runs after it to stop what is
 * left and reset the app. The helpers are static so other test classes can reuse them with their
 * own stopped set.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.service.FirebaseMessageService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NewMessage and DeletedMessage pushes, taken from what the stand-in server recorded for this
 * install's token and handed to the app's FirebaseMessageService. The package-level helpers here
 * (device, pushes, deliver, notifications, badge, shows) serve GroupPushTest and BackgroundTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Action of the badge-count broadcast: device registers a launcher receiver for it, and badge
     * reads the count from the last such broadcast.
     */
    static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Controllers that toBackground has already paused and stopped, so close only destroys them;
     * it is emptied after each test.
     */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; every test signs in against it and reads the pushes it
        // recorded.
        StandInServer.start();
    }

    @Before
    public void before() {
        // Runs before any screen starts, so each test sees the faked launcher task, badge receiver
        // and sound media.
        device();
    }

    @After
    public void after() {
        // Passes this instance's stopped set so screens already stopped are only destroyed; the
        // set is then cleared and the app closed.
        close(stopped);
    }

    @Test
    public void newMessageInBackgroundShowsOneNotificationAndTapOpensChat() throws Exception {
        SignIn.register("994501300001", "Aysel");
        Peer bahruz = Peer.signIn("994501300002", "Bahruz").connect();
        // The install's push token; pushes() keeps only the server records made for it.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The sender acts as the asker because the lastOnline probe needs a signed-in msisdn and
        // uuid.
        toBackgroundOffline(bahruz, "994501300001");

        bahruz.sendText("994501300001", "direct", "Salam");
        bahruz.sendText("994501300001", "direct", "Necesen?");
        // Waits for both pushes and delivers them in the order the server recorded them.
        for (RemoteMessage push : pushes(token, "NewMessage", 2)) {
            deliver(push);
        }

        // Two messages give one notification but a badge of 2, so the badge follows the message
        // count, not the notification count.
        Screens.waitUntil("the notification", () -> notifications().size() == 1 && badge() == 2);
        Notification notification = notifications().get(0);
        // With no phone-book entry the title is the sender's number with a plus, while the name
        // given at sign-in is still stored for that user.
        assertEquals("+994501300002", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(new HashSet<>(Arrays.asList("Salam", "Necesen?")), lines(notification));
        assertEquals("Bahruz", new SQLiteHandler(Screens.app()).getUser("994501300002").getDefinedName());
        // Opens the chat from the intent that the notification's PendingIntent wraps, as a tap
        // would.
        ChatActivity chat = Screens.launch(ChatActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        Screens.waitUntil("the chat's messages", () -> shows(chat, "Salam") && shows(chat, "Necesen?"));
        // Each call removes one started intent from the queue; the loop ends when the queue is
        // empty.
        while (shadowOf(Screens.app()).getNextStartedActivity() != null) {
            // only what Back starts is looked at
        }
        chat.onBackPressed();
        // Back from a chat opened by a tap must start MainActivity; a null here means nothing was
        // started, and the assertion fails.
        Intent back = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back == null ? null : back.getComponent().getClassName());

        // a text from another number, while that notification's tap was not used again: the new tap opens the new chat
        Peer kamran = Peer.signIn("994501300003", "Kamran").connect();
        // The chat opened by the tap is in started but not yet in stopped, so this call pauses and
        // stops it before the second sender probes.
        toBackgroundOffline(kamran, "994501300001");
        kamran.sendText("994501300001", "direct", "Salam");
        // the system started the app's process for this push alone: it has no task
        shadowOf((ActivityManager) Screens.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        // Only the third NewMessage push is new, because the first two were delivered already.
        deliver(pushes(token, "NewMessage", 3).get(2));
        // There is still one notification, now titled with the new sender's number.
        Screens.waitUntil("the new notification", () -> notifications().size() == 1
                && "+994501300003".equals(String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE))));
        // The tap's intent carries the new sender's number under msisdn, so it opens that chat.
        assertEquals("994501300003", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("msisdn"));
    }

    @Test
    public void combinedNotificationNamesSendersWithoutAPhoneBookNameByNumber() throws Exception {
        // A contact exists for one sender only, so the lines below show one sender by name and the
        // other by number.
        ContactsTest.PhoneBook.install();
        // Stored without the country code; the named line below shows the app still matches it to
        // the sender's full number.
        ContactsTest.PhoneBook.add("Rauf", "0551300041");
        SignIn.register("994501300041", "Aysel");
        Peer rauf = Peer.signIn("994551300041", "Rauf").connect();
        Peer nigar = Peer.signIn("994551300042", "Nigar").connect();
        String token = FirebaseInstanceId.getInstance().getToken();
        toBackgroundOffline(rauf, "994501300041");

        // direct texts from a contact and from a stranger at once
        rauf.sendText("994501300041", "direct", "Salam");
        nigar.sendText("994501300041", "direct", "Necesen?");
        for (RemoteMessage push : pushes(token, "NewMessage", 2)) {
            deliver(push);
        }
        // Lines are compared as sets, so the arrival order of the two pushes does not matter.
        Set<String> direct = new HashSet<>(Arrays.asList("Rauf: Salam", "+994551300042: Necesen?"));
        Screens.waitUntil("the combined notification", () -> notifications().size() == 1 && lines(notifications().get(0)).equals(direct));

        // A group of the user and the stranger, created by the contact; the new chatGroupId is
        // read from the server's payload.
        String group = rauf.post("chat/createGroup", "g_name", "Dart League", "u_MSISDN[0]", "994501300041", "u_MSISDN[1]", "994551300042")
                .getJSONObject("payload").getString("chatGroupId");
        rauf.sendText(group, "group", "Oche is free");
        nigar.sendText(group, "group", "Bullseye wins");
        // Waits for four NewMessage pushes; indexes 0 and 1 are the direct texts already shown, so
        // only 2 and 3 are delivered.
        List<RemoteMessage> pushes = pushes(token, "NewMessage", 4);
        deliver(pushes.get(2));
        deliver(pushes.get(3));
        Set<String> all = new HashSet<>(direct);
        // Group lines read sender @ group: text, follow the same name-or-number rule, and join the
        // earlier lines in the same single notification.
        all.addAll(Arrays.asList("Rauf @ Dart League: Oche is free", "+994551300042 @ Dart League: Bullseye wins"));
        Screens.waitUntil("the group lines", () -> notifications().size() == 1 && lines(notifications().get(0)).equals(all));
    }

    @Test
    public void messageForTheOpenChatShowsNoNotification() throws Exception {
        SignIn.register("994501300011", "Aysel");
        Peer bahruz = Peer.signIn("994501300012", "Bahruz").connect();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The chat with the sender is on screen and is never stopped in this test.
        Screens.launch(ChatActivity.class, new Intent(Screens.app(), ChatActivity.class).putExtra("msisdn", "994501300012"));
        // Drops only the socket, so the message arrives by push while the chat stays resumed.
        SocketManager.getInstance().destroy();
        awaitOffline(bahruz, "994501300011");

        bahruz.sendText("994501300011", "direct", "Salam");
        deliver(pushes(token, "NewMessage", 1).get(0));

        // There is no condition to wait for here, so the looper runs for two seconds to give any
        // notification the push would post time to appear.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(notifications().isEmpty());
        // The message counts as seen because its chat is on screen, so nothing is left unseen.
        assertEquals(0, new SQLiteHandler(Screens.app()).getAllNotSeenMessagesCount());
    }

    @Test
    public void groupMessageFromUnknownGroupFetchesTheGroupFirst() throws Exception {
        SignIn.register("994501300021", "Aysel");
        Peer bahruz = Peer.signIn("994501300022", "Bahruz").connect();
        String token = FirebaseInstanceId.getInstance().getToken();
        toBackgroundOffline(bahruz, "994501300021");
        // Created after the app went offline, so the app has never heard of this group when the
        // push arrives.
        String group = bahruz.post("chat/createGroup", "g_name", "Aile", "u_MSISDN[0]", "994501300021")
                .getJSONObject("payload").getString("chatGroupId");

        bahruz.sendText(group, "group", "Salam hami");
        deliver(pushes(token, "NewMessage", 1).get(0));

        Screens.waitUntil("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        // The title is the group's name, which the app has only after fetching the group.
        assertEquals("Aile", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Salam hami", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        SQLiteHandler db = new SQLiteHandler(Screens.app());
        // The id is stored as a group and not as a user.
        assertTrue(db.checkGroup(group));
        assertFalse(db.checkUser(group));

        // The tap opens GroupChatActivity, whose header shows the fetched name.
        GroupChatActivity chat = Screens.launch(GroupChatActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Aile", ((TextView) chat.findViewById(R.id.group_name)).getText().toString());
    }

    @Test
    public void deletedMessagePushShowsTheMessageRemovedInTheOpenChat() throws Exception {
        SignIn.register("994501300031", "Aysel");
        Peer bahruz = Peer.signIn("994501300032", "Bahruz").connect();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The chat is open and the socket stays connected; the delete still reaches the app only
        // as a push delivered by hand.
        ChatActivity chat = Screens.launch(ChatActivity.class,
                new Intent(Screens.app(), ChatActivity.class).putExtra("msisdn", "994501300032"));
        bahruz.sendText("994501300031", "direct", "Salam");
        Screens.waitUntil("the message in the chat", () -> shows(chat, "Salam"));
        // Polls the sender's received ok events; the first one's payload carries the message's
        // server id, which the delete needs.
        while (bahruz.received("ok").isEmpty()) {
            Thread.sleep(20);
        }
        String id = bahruz.received("ok").get(0).getJSONObject("payload").getString("id");

        bahruz.post("chat/deleteMessage", "Omsisdn", "994501300031", "opponent", "1", "m_id[0]", id);
        // The server records a DeletedMessage push for the recipient's token once the message is
        // deleted.
        deliver(pushes(token, "DeletedMessage", 1).get(0));

        // The open chat replaces the text with the removed-message string, and the original text
        // no longer shows.
        Screens.waitUntil("the removed message", () -> shows(chat, chat.getString(R.string.thisMessageIsRemoved)));
        assertFalse(shows(chat, "Salam"));
    }

    /**
     * The device around the app: a launcher on top of the task list that takes badge counts, and
     * the app's own message sounds that its screens play.
     */
    static void device() {
        // Registers a 300 ms media entry for each raw sound, so the shadow MediaPlayer can prepare
        // it when a screen plays it.
        for (String sound : new String[]{"sound_in", "sound_out"}) {
            Uri uri = Uri.parse("android.resource://" + Screens.app().getPackageName() + "/raw/" + sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Screens.app(), uri), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // The running-task list holds only a launcher task, so no task of the app's own is on top.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf((ActivityManager) Screens.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        // Makes a receiver resolvable for BADGE_ACTION; badge() reads the sent broadcasts from the
        // application shadow.
        ComponentName badges = new ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver");
        shadowOf(Screens.app().getPackageManager()).addReceiverIfNotPresent(badges);
        shadowOf(Screens.app().getPackageManager()).addIntentFilterForReceiver(badges, new IntentFilter(BADGE_ACTION));
    }

    /** Closes every screen the test left open (the ones in stopped are stopped already) and the socket. */
    static void close(Set<ActivityController<? extends Activity>> stopped) {
        // Walks Screens.started oldest first; stopped.add returns false for controllers
        // toBackground already stopped, so only the rest are paused and stopped.
        for (ActivityController<? extends Activity> controller : Screens.started) {
            try {
                if (stopped.add(controller)) {
                    controller.pause().stop();
                }
                // A screen may already be destroyed, for example one that finished itself.
                if (!controller.get().isDestroyed()) {
                    controller.destroy();
                }
            } catch (RuntimeException ignored) {
                // a screen that fails to close must not fail the next test
            }
        }
        // After this clear closeApp finds started empty, so it only drops the sockets and
        // EventBus.
        Screens.started.clear();
        stopped.clear();
        Screens.closeApp();
    }

    /** Stops every screen that runs, as when the user leaves the app. */
    static void toBackground(Set<ActivityController<? extends Activity>> stopped) {
        for (ActivityController<? extends Activity> controller : Screens.started) {
            // add returns false for a controller stopped earlier, so calling this twice stops each
            // screen only once.
            if (stopped.add(controller)) {
                controller.pause().stop();
            }
        }
    }

    /** Hands the push to the app's FirebaseMessageService as Firebase would. */
    static void deliver(RemoteMessage push) {
        // setupService creates the service and runs onCreate, so each push gets a new service
        // instance.
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(push);
    }

    /** The user leaves the app and its socket is gone, as the server sees it. */
    private void toBackgroundOffline(Peer asker, String msisdn) throws Exception {
        toBackground(stopped);
        // Screens stop first, then the socket is destroyed, then the server is polled until it
        // drops the number.
        SocketManager.getInstance().destroy();
        awaitOffline(asker, msisdn);
    }

    /** Waits until the server holds no socket for the number (its lastOnline answer says offline). */
    static void awaitOffline(Peer asker, String msisdn) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives the probe its own connection, separate from the app's and the peers'
        // sockets.
        options.forceNew = true;
        Socket probe = IO.socket(StandInServer.url(""), options);
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // Answers arrive on the socket's thread; the queue passes them to the polling lambda on
        // the test thread.
        probe.on("lastOnline", args -> answers.add(args[0]));
        probe.connect();
        JSONObject ask = new JSONObject().put("msisdn", asker.msisdn).put("uuid", asker.uuid).put("Omsisdn", msisdn);
        probe.emit("lastOnline", ask);
        try {
            Screens.waitUntil(msisdn + " offline", () -> {
                Object answer = answers.poll();
                if (answer == null) {
                    return false;
                }
                // An answer with chat_status 1 ends the wait; any other answer asks again, so only
                // one question is outstanding at a time.
                if (String.valueOf(answer).contains("\"chat_status\":1")) {
                    return true;
                }
                probe.emit("lastOnline", ask);
                return false;
            });
        } finally {
            // Disconnects even on timeout so the probe does not linger into the next test.
            probe.disconnect();
        }
    }

    /** The pushes of this action the server recorded for the token, once there are this many. */
    static List<RemoteMessage> pushes(String token, String action, int count) {
        List<RemoteMessage> found = new ArrayList<>();
        Screens.waitUntil(count + " " + action + " pushes", () -> {
            // The list is rebuilt on each poll, so pushes seen in an earlier poll are not counted
            // twice.
            found.clear();
            try {
                JSONArray recorded = StandInServer.pushes(token);
                for (int i = 0; i < recorded.length(); i++) {
                    String data = recorded.getJSONObject(i).getString("data");
                    if (new JSONObject(data).getString("action").equals(action)) {
                        // The recorded data string becomes the message's data map under the key
                        // data.
                        found.add(new RemoteMessage(Collections.singletonMap("data", data)));
                    }
                }
            } catch (Exception e) {
                // A read or parse error fails the test at once instead of running out the timeout.
                throw new AssertionError(e);
            }
            return found.size() >= count;
        });
        // Extra pushes fail here: asking for 2 when 3 are recorded leaves 3 in found.
        assertEquals(action + " pushes", count, found.size());
        return found;
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Set<String> lines(Notification notification) {
        Set<String> lines = new HashSet<>();
        // Expects the EXTRA_TEXT_LINES array; if it is absent the loop throws.
        for (CharSequence line : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        return lines;
    }

    /** The count of the last badge broadcast the launcher got, -1 before any. */
    static int badge() {
        int count = -1;
        // Broadcasts are listed oldest first, so the last matching one wins: counts 1 then 2 give
        // 2.
        for (Intent intent : shadowOf(Screens.app()).getBroadcastIntents()) {
            if (BADGE_ACTION.equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    static boolean shows(Activity activity, String text) {
        // Only shown TextViews whose text is exactly this string count.
        return Screens.findText(activity.getWindow().getDecorView(), text) != null;
    }
}
