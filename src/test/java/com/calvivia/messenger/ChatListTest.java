/*
 * Robolectric tests that drive the main screen's chat list against peers signed in to
 * StandInServer and compare what the user would see. Before each test a phone book and a launcher
 * that accepts badge broadcasts are installed. The device user is then registered with SignIn and
 * peers send texts. Rows are rendered as text by chatRows and waited for with awaitRows. Helpers
 * simulate a pull to refresh with real touch events, a trip away and back, and a search. badge
 * reads the last count broadcast.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.helper.SQLiteHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat list of the main screen: rows, unread counts, pull to refresh, the icon badge, search. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /**
     * The same action is registered for the launcher receiver and matched in badge(), so the two
     * stay in step.
     */
    private static final String BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void device() {
        // Installed before each test so that numbers a test adds show as names in the rows.
        ContactsTest.PhoneBook.install();
        launcherWithBadges();
    }

    @After
    public void closeScreens() {
        Screens.closeApp();
    }

    @Test
    public void listShowsEachChatWithLastMessageAndUnreadCountAndRefreshes() throws Exception {
        ContactsTest.PhoneBook.add("Bahar", "0501000001");
        Peer bahar = Peer.signIn("994501000001", "Bahar").connect();
        MainActivity main = SignIn.register("994507000001", "Aysel");
        View empty = main.findViewById(R.id.emptyMessage);
        Screens.waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);
        // No chats yet, so the last broadcast carries 0; badge() returns -1 only when no broadcast
        // was seen.
        assertEquals(0, badge());

        bahar.sendText("994507000001", "direct", "Salam");
        awaitRows(main, "Bahar: Salam (1)"); // the newest message is the one with the latest server time
        bahar.sendText("994507000001", "direct", "Necesen?");
        // Still one row for the chat, now with the newer text and the unread count at 2.
        awaitRows(main, "Bahar: Necesen? (2)");
        assertEquals(View.GONE, empty.getVisibility());

        // The peer creates a group through the server with the device user as its one listed
        // member and reads its id from the payload.
        String group = bahar.post("chat/createGroup", "g_name", "Team", "picture", "", "u_MSISDN[0]", "994507000001")
                .getJSONObject("payload").getString("chatGroupId");
        bahar.sendText(group, "group", "Hello team");
        // The third "ok" answer belongs to the group text, after the two direct ones.
        Screens.waitUntil("the group text stored", () -> stored(bahar, 3));
        // The stored group text adds no row by itself; the list shows it only after the refresh
        // below.
        assertEquals(Collections.singletonList("Bahar: Necesen? (2)"), chatRows(main));

        pullToRefresh(main);
        // The group row comes first because its message is the newest.
        awaitRows(main, "Team [group]: Hello team (1)", "Bahar: Necesen? (2)");

        awayAndBack(main);
        // 3 is the sum of unread counts: 2 direct and 1 in the group.
        assertEquals(3, badge());
    }

    @Test
    public void searchFiltersByNameAndASuggestionBringsTheMatchBack() throws Exception {
        ContactsTest.PhoneBook.add("Bahar", "0501000002");
        ContactsTest.PhoneBook.add("Leyla", "0501000003");
        Peer bahar = Peer.signIn("994501000002", "Bahar").connect();
        Peer leyla = Peer.signIn("994501000003", "Leyla").connect();
        // This number has no phone book entry, so its row shows "+" and the number.
        Peer stranger = Peer.signIn("994557320093", "Nigar").connect();
        MainActivity main = SignIn.register("994507000002", "Aysel");
        bahar.sendText("994507000002", "direct", "Salam");
        leyla.sendText("994507000002", "direct", "Sabahin xeyir");
        stranger.sendText("994507000002", "direct", "Hi");
        // a chat from a number with no user row yet comes with the next chat list
        Screens.await("the contacts' chats and the stranger's text sent", () -> chatRows(main).size() >= 2 && !stranger.received("ok").isEmpty());
        pullToRefresh(main);
        Screens.waitUntil("three chats", () -> chatRows(main).size() == 3);

        main.findViewById(R.id.search_btn).performClick();
        EditText query = find(main.findViewById(R.id.search_view), EditText.class);
        query.setText("qqq");
        assertEquals(Collections.emptyList(), chatRows(main));
        // Only the third number starts with 99455; the contacts' numbers start with 99450.
        query.setText("+99455");
        assertEquals(Collections.singletonList("+994557320093: Hi (1)"), chatRows(main));
        // Lower-case "ley" matches a capitalised name, so filtering ignores case.
        query.setText("ley");
        assertEquals(Collections.singletonList("Leyla: Sabahin xeyir (1)"), chatRows(main));
        // Submitting the query is what makes it come back as the single suggestion when search
        // reopens; back then closes search and restores all rows.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        main.onBackPressed();
        assertEquals(3, chatRows(main).size());

        main.findViewById(R.id.search_btn).performClick();
        ListView suggestions = find(main.findViewById(R.id.search_view), ListView.class);
        Screens.waitUntil("the suggestion", () -> suggestions.getAdapter().getCount() == 1);
        // Picking the suggestion applies the same query again.
        suggestions.performItemClick(null, 0, 0);
        assertEquals(Collections.singletonList("Leyla: Sabahin xeyir (1)"), chatRows(main));

        chatRow(main, "Leyla").performClick();
        Screens.waitUntil("the chat opens", () -> {
            // peek leaves the intent in place, so getNextStartedActivity below still reads it.
            Intent next = shadowOf(Screens.app()).peekNextStartedActivity();
            return next != null && ChatActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("994501000003", shadowOf(Screens.app()).getNextStartedActivity().getStringExtra("msisdn"));
    }

    /** Waits until the chat list shows these rows, top to bottom. */
    static void awaitRows(MainActivity main, String... rows) {
        // On timeout the rows are compared once more so the failure message shows expected and
        // actual lists; if they match by then, the timeout is rethrown.
        try {
            Screens.waitUntil("the chat rows " + Arrays.toString(rows), () -> chatRows(main).equals(Arrays.asList(rows)));
        } catch (AssertionError timedOut) {
            assertEquals(Arrays.asList(rows), chatRows(main));
            throw timedOut;
        }
    }

    /** What each row of the chat list shows: "name [group]: last message (unread)". */
    static List<String> chatRows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        for (View row : ContactsTest.rows(main.findViewById(R.id.chat_list_view))) {
            // The count is added only when its view is visible, and so is the group marker, which
            // is why rows with nothing unread end at the message.
            View count = row.findViewById(R.id.mcount);
            rows.add(ContactsTest.text(row, R.id.name)
                    + (row.findViewById(R.id.group_icon).getVisibility() == View.VISIBLE ? " [group]" : "")
                    + ": " + ContactsTest.text(row, R.id.message)
                    + (count.getVisibility() == View.VISIBLE ? " (" + ContactsTest.text(row, R.id.mcount) + ")" : ""));
        }
        return rows;
    }

    static View chatRow(MainActivity main, String name) {
        for (View row : ContactsTest.rows(main.findViewById(R.id.chat_list_view))) {
            if (ContactsTest.text(row, R.id.name).equals(name)) {
                return row;
            }
        }
        // The error lists the rows that were present.
        throw new AssertionError("no chat row " + name + " in " + chatRows(main));
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match in
     * child order, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the app has stored the peer's n-th text (counted by the server's "ok" answers to the peer). */
    private static boolean stored(Peer peer, int n) {
        try {
            List<JSONObject> sent = peer.received("ok");
            // n counts from 1, so n = 3 checks the id of sent.get(2) in the local database.
            // Exceptions become AssertionError so the check can run inside a wait lambda.
            return sent.size() >= n && new SQLiteHandler(Screens.app())
                    .checkMessage(sent.get(n - 1).getJSONObject("payload").getString("id"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A finger pulls the list down from its top and lets go, as a user asks for a refresh. The
     * spinner tells its listener when its settle animation ends, a frame that Robolectric never
     * draws, so that end is signalled once the animation has run.
     */
    static void pullToRefresh(MainActivity main) throws Exception {
        // First 500 ms of wall-clock time pass, so a reload already running can finish before the
        // new pull.
        long settled = System.currentTimeMillis() + 500;
        Screens.waitUntil("the list reloads under way to end", () -> System.currentTimeMillis() > settled);
        ViewGroup swipe = main.findViewById(R.id.swipe_refresh_view);
        long down = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // From y 10 the finger moves to 900 in steps of 30, which is 30 moves, each stamped at
        // down + y.
        for (int y = 30; y <= 900; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, 900, 0));
        // A second of main-looper time lets the release animation run and start the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the pull starts a refresh", ((SwipeRefreshLayout) swipe).isRefreshing());
        // Every child that is not the ListView gets the call, so the spinner is reached without
        // knowing its class.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (!(swipe.getChildAt(i) instanceof ListView)) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
    }

    /** The user leaves the app and comes back to the main screen, which is then the top task. */
    private static void awayAndBack(MainActivity main) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(main, MainActivity.class);
        // With MainActivity as the top task, code that asks for the running task sees the app in
        // front.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        for (ActivityController<? extends Activity> screen : Screens.started) {
            if (screen.get() == main) {
                // Only the controller that holds this screen goes through pause, stop, restart and
                // resume.
                screen.pause().stop().restart().resume();
            }
        }
        // Runs the work posted while resuming, so the badge is sent before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A launcher that shows icon badges: it listens for the badge broadcast that ShortcutBadger sends. */
    private static void launcherWithBadges() {
        ComponentName receiver = new ComponentName("launcher.with.badges", "launcher.with.badges.BadgeReceiver");
        shadowOf(Screens.app().getPackageManager()).addReceiverIfNotPresent(receiver);
        // The filter lets the badge broadcast resolve to this receiver; the receiver itself is
        // added only once.
        shadowOf(Screens.app().getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(BADGE_UPDATE));
    }

    /** The count of the last badge broadcast the launcher received. */
    private static int badge() {
        // -1 stays when no badge broadcast was sent; otherwise the loop keeps the count of the
        // last one.
        int count = -1;
        for (Intent intent : shadowOf(Screens.app()).getBroadcastIntents()) {
            if (BADGE_UPDATE.equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }
}
