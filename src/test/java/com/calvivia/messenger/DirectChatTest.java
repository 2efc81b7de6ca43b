/*
 * Tests of a one-to-one chat between the registered app user and a connected peer, run on a tall
 * 360 by 1000 dp screen. In most tests the peer first sends a text and waits for the server's ok,
 * so the chat exists when the app user registers, then the chat is opened from the main list.
 * Checks read laid-out message rows, the app's stored messages, events and server state seen by
 * the peer, pushes, and sounds. Each MediaPlayer the app creates is recorded in the players list,
 * which played inspects. The nested PhoneBook's static map is shared and cleared after every test;
 * only the forward test installs it.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.ForwardMessageActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.MyProfileActivity;
import com.calvivia.messenger.activity.ProfileActivity;
import com.calvivia.messenger.activity.SettingActivity;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.Message;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.calvivia.messenger.Screens.controllerOf;
import static com.calvivia.messenger.Screens.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-to-one chat between the signed-in app user and a second number (a Peer): opening it, text
 * both ways, reply, forward, delete, seen, typing and last online.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DirectChatTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void soundOn() {
        // Installed before anything plays, so every player the test creates is recorded.
        soundOn(players);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** A phone with its sound on: the app's sounds play through MediaPlayer, which records them. */
    static void soundOn(List<ShadowMediaPlayer> players) {
        AudioManager audio = Screens.app().getSystemService(AudioManager.class);
        for (int stream : new int[]{AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM}) {
            // Each listed stream gets volume 5 with no flags, so the phone counts as having its
            // sound on.
            audio.setStreamVolume(stream, 5, 0);
        }
        // Every data source reports a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Each new player's shadow is appended, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Ends the app and its peers and empties the phone book. */
    static void closeAll() {
        Screens.closeApp();
        // The static contact map would otherwise carry into the next test.
        PhoneBook.contacts.clear();
    }

    @Test
    public void openingAChatFromTheListShowsThePeerAndWhatCameWhileAway() throws Exception {
        Peer b = peer("994551000001", "Babek");
        send(b, "994551000002", "direct", "salam");
        MainActivity main = SignIn.register("994551000002", "Aysel");

        // With the app's socket dropped, the next text cannot arrive live and has to be fetched
        // when the chat opens.
        SocketManager.getInstance().getSocket().disconnect();
        send(b, "994551000002", "direct", "while away");

        ChatActivity chat = openChat(main, "+994551000001");
        // The peer is not in the phone book, so the header shows the number with a plus.
        assertEquals("+994551000001", text(chat, R.id.txt_audio_name));
        Screens.waitUntil("the text that came while away", () -> row(chat, "while away") != null);
        assertNotNull(row(chat, "salam"));
        // The message input shows only once the peer's data has come back saying the peer is not
        // blocked.
        Screens.waitUntil("the input shown for a peer who is not blocked (opponentData)",
                () -> chat.findViewById(R.id.messageInput).isShown());
        Screens.waitUntil("the peer shown online", () -> "online".equals(text(chat, R.id.userstatus)));
    }

    @Test
    public void textGoesOutWithTheServerTimeAndComesInWithTheSound() throws Exception {
        Peer b = peer("994551000011", "Babek");
        send(b, "994551000012", "direct", "salam");
        MainActivity main = SignIn.register("994551000012", "Aysel");
        ChatActivity chat = openChat(main, "+994551000011");

        type(chat, "necesen");
        chat.findViewById(R.id.send_message_btn).performClick();
        // The row counts as sent once its sent-status view is shown; the condition is polled until
        // then.
        Screens.waitUntil("the row turned sent", () -> shows(row(chat, "necesen"), R.id.right_msgStatus_sent));
        assertTrue(played("sound_out"));

        JSONObject got = lastPayload(b, "newMessage");
        assertEquals("necesen", got.getString("message"));
        // A plain text travels with reply "0".
        assertEquals("0", got.getString("reply"));
        Message stored = stored("994551000011", "necesen");
        assertEquals(got.getString("_id"), stored.getId());
        // The stored row keeps the id and message_time from the server's copy, not a time taken on
        // the phone.
        assertEquals("the row keeps the server's time", got.getString("message_time"), stored.getTime());

        type(chat, "sen?");
        // Pressing Enter in the input sends just like the send button.
        chat.findViewById(R.id.newMessage).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Screens.waitUntil("the text sent with Enter", () -> received(b, "newMessage", "sen?") != null);

        // Emptying the recorded players here lets played("sound_in") see only players created
        // after this point.
        players.clear();
        send(b, "994551000012", "direct", "yaxsiyam");
        Screens.waitUntil("the peer's text as a new row", () -> row(chat, "yaxsiyam") != null);
        // Incoming texts use the left bubble; the app user's own texts use the right one.
        assertTrue(row(chat, "yaxsiyam").findViewById(R.id.left_txtMsg).isShown());
        assertTrue(played("sound_in"));
        Screens.waitUntil("the chat list's last message", () -> {
            layOut(main);
            return findText(main.findViewById(R.id.chat_list_view), "yaxsiyam") != null;
        });
    }

    @Test
    public void replyQuotesTheMessageAndTheNextTextIsPlainAgain() throws Exception {
        Peer b = peer("994551000021", "Babek");
        send(b, "994551000022", "direct", "sual");
        MainActivity main = SignIn.register("994551000022", "Aysel");
        ChatActivity chat = openChat(main, "+994551000021");

        // Long-pressing the bubble and choosing reply opens the quote holder above the input.
        menu(chat, "sual", R.string.replyMessage);
        assertTrue(chat.findViewById(R.id.replyMessageHolder).isShown());
        assertNotNull(findText(chat.findViewById(R.id.replyMessageHolder), "sual"));
        // The author of the quoted message is shown as the bare number with a plus, because that
        // number is not in the phone book.
        assertEquals("a number not in the phone book", "+994551000021", ContactsTest.text(chat.findViewById(R.id.replyMessageHolder),
                R.id.message_author));
        type(chat, "cavab");
        chat.findViewById(R.id.send_message_btn).performClick();
        Screens.waitUntil("the reply at the peer", () -> received(b, "newMessage", "cavab") != null);
        String replied = stored("994551000021", "sual").getId();
        // The reply field carries the stored id of the quoted message.
        assertEquals(replied, received(b, "newMessage", "cavab").getString("reply"));
        Screens.waitUntil("the quote in the row", () -> row(chat, "cavab") != null
                && findText(row(chat, "cavab").findViewById(R.id.right_message_reply), "sual") != null);
        // Sending a reply closes the quote holder.
        assertFalse(chat.findViewById(R.id.replyMessageHolder).isShown());

        type(chat, "sonra");
        chat.findViewById(R.id.send_message_btn).performClick();
        Screens.waitUntil("the next text at the peer", () -> received(b, "newMessage", "sonra") != null);
        // Once the quote is sent, the next text goes out with reply "0" again.
        assertEquals("0", received(b, "newMessage", "sonra").getString("reply"));
    }

    @Test
    public void forwardSendsACopyToTheChosenChat() throws Exception {
        Peer b = peer("994551000031", "Babek");
        Peer c = peer("994551000033", "Ceyhun");
        // The key is stored formatted with spaces; lookups compare digits only, so "+994 55 100 00
        // 33" matches 994551000033.
        PhoneBook.contacts.put("+994 55 100 00 33", "Ceyhun Dost");
        // Installed only after the contact is put in, though query reads the static map on every
        // call.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        send(b, "994551000032", "direct", "xeber");
        MainActivity main = SignIn.register("994551000032", "Aysel");
        ChatActivity chat = openChat(main, "+994551000031");

        menu(chat, "xeber", R.string.forward_message);
        ForwardMessageActivity forward = Screens.next(ForwardMessageActivity.class);
        layOut(forward);
        // The forward list shows the phone-book name, so the row is found by "Ceyhun Dost".
        clickRow(forward.findViewById(R.id.forward_list), "Ceyhun Dost");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Confirming the forward opens the chat with the chosen contact.
        ChatActivity withC = Screens.next(ChatActivity.class);
        assertEquals("Ceyhun Dost", text(withC, R.id.txt_audio_name));
        Screens.waitUntil("the copy at the chosen chat", () -> received(c, "newMessage", "xeber") != null);
        Screens.waitUntil("the copy sent", () -> shows(row(withC, "xeber"), R.id.right_msgStatus_sent));
        // The original chat's peer receives nothing, so the copy went only to the chosen chat.
        assertEquals(0, b.received("newMessage").size());
    }

    @Test
    public void deleteForMeAndForBoth() throws Exception {
        Peer b = peer("994551000041", "Babek");
        // Registering a token lets the server record pushes for Babek, which StandInServer.pushes
        // reads back by that token.
        b.post("users/setFirebaseID", "fb_id", "token-994551000041");
        send(b, "994551000042", "direct", "salam");
        MainActivity main = SignIn.register("994551000042", "Aysel");
        ChatActivity chat = openChat(main, "+994551000041");
        for (String text : new String[]{"birinci", "ikinci"}) {
            type(chat, text);
            chat.findViewById(R.id.send_message_btn).performClick();
            Screens.waitUntil("sent: " + text, () -> shows(row(chat, text), R.id.right_msgStatus_sent));
        }
        String first = stored("994551000041", "birinci").getId();
        String second = stored("994551000041", "ikinci").getId();

        menu(chat, "birinci", R.string.delete);
        Dialog both = ShadowDialog.getLatestDialog();
        ((CheckBox) both.findViewById(R.id.checkbox)).setChecked(true);
        both.findViewById(R.id.btn_yes).performClick();
        // Polled through messageType until the server gives the first message type 10 in Babek's
        // copy.
        Screens.waitUntil("removed at the server", () -> messageType(b, "994551000042", first) == 10);
        assertNull(row(chat, "birinci"));
        // Deleting for both replaces the text row with a removed placeholder on this side.
        assertTrue(shows(removedRow(chat), R.id.right_message_removed_view_holder));
        // The push's data field is itself a JSON string and is parsed a second time.
        JSONObject push = new JSONObject(StandInServer.pushes("token-994551000041").getJSONObject(0).getString("data"));
        assertEquals("DeletedMessage", push.getString("action"));
        assertEquals(first, push.getJSONObject("payload").getJSONArray("message_id").getString(0));

        menu(chat, "ikinci", R.string.delete);
        Dialog mine = ShadowDialog.getLatestDialog();
        mine.findViewById(R.id.btn_yes).performClick();
        Screens.waitUntil("the row gone from this side", () -> row(chat, "ikinci") == null);
        // The message deleted only here keeps type 0 in Babek's copy.
        assertEquals("the other side keeps it", 0, messageType(b, "994551000042", second));
        // The test ends only when the app's local event queue holds no event of type 3 or 4, which
        // the test takes as pending deletes.
        Screens.waitUntil("no delete left in the queue", () -> new SQLiteHandler(Screens.app()).getAllEvents().stream()
                .noneMatch(event -> event.getEventType() == 3 || event.getEventType() == 4));
    }

    @Test
    public void openingAChatSendsSeenAndTypingAndOnlineShowOnBothSides() throws Exception {
        Peer b = peer("994551000051", "Babek");
        send(b, "994551000052", "direct", "gorursen");
        MainActivity main = SignIn.register("994551000052", "Aysel");
        ChatActivity chat = openChat(main, "+994551000051");
        String incoming = stored("994551000051", "gorursen").getId();
        // Opening the chat makes the app send seen for the text that was waiting, carrying that
        // message's id.
        Screens.waitUntil("seen at the sender", () -> received(b, "seen", null) != null);
        assertEquals(incoming, received(b, "seen", null).getString("message_id"));
        Screens.waitUntil("the peer shown online", () -> "online".equals(text(chat, R.id.userstatus)));

        type(chat, "y");
        Screens.waitUntil("typing at the peer", () -> received(b, "typing", null) != null);
        // The typing event names the app user's number in its id field.
        assertEquals("994551000052", received(b, "typing", null).getString("id"));
        // Typing from the peer shows the localised typing string in the header.
        b.emit("typing", new JSONObject().put("target", "direct").put("Omsisdn", "994551000052"));
        Screens.waitUntil("typing in the header", () -> chat.getString(R.string.typing).equals(text(chat, R.id.userstatus)));

        type(chat, "beli");
        chat.findViewById(R.id.send_message_btn).performClick();
        Screens.waitUntil("sent", () -> shows(row(chat, "beli"), R.id.right_msgStatus_sent));
        // The peer sends seen for the id its copy of "beli" has; the row then shows read ticks.
        b.emit("seen", new JSONObject().put("message_id", received(b, "newMessage", "beli").getString("_id"))
                .put("Omsisdn", "994551000052").put("target", "direct"));
        Screens.waitUntil("the read ticks", () -> shows(row(chat, "beli"), R.id.right_msgStatus_read));
    }

    @Test
    public void seenSettingOffLeavesTheTextUnreadAtTheServer() throws Exception {
        Peer b = peer("994551000061", "Babek");
        send(b, "994551000062", "direct", "gizli");
        MainActivity main = SignIn.register("994551000062", "Aysel");
        main.findViewById(R.id.left_profile_photo).performClick();
        MyProfileActivity profile = Screens.next(MyProfileActivity.class);
        profile.findViewById(R.id.chatSettingsHolder).performClick();
        SettingActivity settings = Screens.next(SettingActivity.class);
        CheckBox seen = settings.findViewById(R.id.switchReadStatus);
        assertTrue(seen.isChecked());
        seen.performClick();
        // Unchecking the switch stores 0 as the seen setting in the session data.
        Screens.waitUntil("the setting stored", () -> new SessionManager(Screens.app()).getMyData().getSettingSeen() == 0);

        ChatActivity chat = openChat(main, "+994551000061");
        Screens.waitUntil("the text shown and marked read here", () -> row(chat, "gizli") != null
                && !"[0]".equals(stored("994551000061", "gizli").getStatus()));
        type(chat, "y");
        Screens.waitUntil("typing at the peer", () -> received(b, "typing", null) != null);
        // The pause gives any seen event from the app time to reach the server before the server's
        // state is read.
        Thread.sleep(1000);
        // Asks the server directly with the app user's session uuid. Peer.form builds the form
        // fields for the app user's side of the chat.
        JSONObject held = StandInServer.post("chat/getNewMessages", new SessionManager(Screens.app()).getUuid(),
                Peer.form("msisdn", "994551000062", "Omsisdn", "994551000061", "m_id", "0", "target", "direct"))
                .getJSONObject("payload").getJSONArray("result").getJSONObject(0);
        assertEquals("gizli", held.getString("message"));
        // With the setting off, the server's copy still has status [0].
        assertEquals("unread at the server", "[0]", held.getJSONArray("status").toString());
    }

    @Test
    public void headerKeepsShowingLastOnlineAfterAnotherScreen() throws Exception {
        Peer b = peer("994551000071", "Babek");
        send(b, "994551000072", "direct", "salam");
        MainActivity main = SignIn.register("994551000072", "Aysel");
        ChatActivity chat = openChat(main, "+994551000071");
        Screens.waitUntil("the peer shown online", () -> "online".equals(text(chat, R.id.userstatus)));
        ActivityController<? extends Activity> chatScreen = controllerOf(chat);

        chat.findViewById(R.id.userData).performClick();
        ProfileActivity profile = Screens.next(ProfileActivity.class);
        // The chat screen is paused and stopped, as when the profile screen covers it.
        chatScreen.pause().stop();
        // The peer goes offline while the chat is not visible, so the header must update after the
        // chat comes back.
        b.disconnect();
        profile.onBackPressed();
        // Restarting and resuming the screen must bring the header to "last seen" rather than keep
        // "online".
        chatScreen.restart().resume();
        Screens.waitUntil("last seen in the header", () -> text(chat, R.id.userstatus).startsWith(chat.getString(R.string.lastSeenAt)));
    }

    // ---------------------------------------------------------------- helpers

    static Peer peer(String msisdn, String name) throws Exception {
        // The peer is signed in and its socket connected before it is returned.
        return Peer.signIn(msisdn, name).connect();
    }

    /** The peer sends a text and waits until the server has taken it. */
    static void send(Peer peer, String to, String target, String text) throws Exception {
        // The ok events are counted before sending. If two oks were already in, the wait is for at
        // least three.
        int before = peer.received("ok").size();
        peer.sendText(to, target, text);
        waitForOk(peer, before + 1);
    }

    /** Waits until the peer's own sends have been taken by the server. */
    static void waitForOk(Peer peer, int count) {
        Screens.waitUntil("the server's ok", () -> {
            try {
                return peer.received("ok").size() >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Taps the chat list's row showing this name and brings up the chat it opens. */
    static ChatActivity openChat(MainActivity main, String name) {
        // The list may fill only after a sync, so each poll lays the screen out again before
        // searching it.
        Screens.waitUntil("the chat in the list", () -> {
            layOut(main);
            return findText(main.findViewById(R.id.chat_list_view), name) != null;
        });
        // Clicking the row starts the chat screen, which Screens.next then brings up.
        clickRow(main.findViewById(R.id.chat_list_view), name);
        return Screens.next(ChatActivity.class);
    }

    static void clickRow(View list, String text) {
        View view = findText(list, text);
        // The text view itself is often not clickable, so the walk climbs to the first ancestor
        // with a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.newMessage)).setText(text);
    }

    static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Long-presses the row showing this text and picks the menu item. */
    static void menu(Activity chat, String text, int item) {
        View row = row(chat, text);
        // Own messages use the right bubble and incoming ones the left, so the shown bubble is the
        // one long-pressed.
        View bubble = row.findViewById(R.id.right_txtMsg).isShown() ? row.findViewById(R.id.right_txtMsg) : row.findViewById(R.id.left_txtMsg);
        bubble.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared as strings through String.valueOf, against the localised item
            // text.
            if (chat.getString(item).equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // The item's position is passed as its id as well.
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the long-press menu has no item with this text.
        throw new AssertionError("no menu item " + chat.getString(item));
    }

    /** The message row showing this text, as the list lays it out now; null when none shows it. */
    static View row(Activity chat, String text) {
        ListView list = chat.findViewById(R.id.listMessages);
        // Laying out the whole window first makes the list's children match its current adapter
        // data.
        layOut(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.right_txtMsg, R.id.left_txtMsg}) {
                TextView bubble = row.findViewById(id);
                // A row matches when either of its bubbles is shown and holds exactly this text.
                if (bubble.isShown() && text.contentEquals(bubble.getText())) {
                    return row;
                }
            }
        }
        return null;
    }

    static View removedRow(Activity chat) {
        ListView list = chat.findViewById(R.id.listMessages);
        layOut(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first laid-out row that shows the removed placeholder is returned; null when
            // none does.
            if (list.getChildAt(i).findViewById(R.id.right_message_removed_view_holder).isShown()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measured at the window's current size, so layout changes only the children and not the
        // window.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
    }

    static boolean shows(View row, int id) {
        // A missing row counts as not showing the view, which lets polls call this before the row
        // exists.
        return row != null && row.findViewById(id).isShown();
    }

    /** The message of the direct chat with this number that the app stores, by its text. */
    static Message stored(String with, String text) {
        // The number is given without a plus, matching how the app stores direct chats.
        for (Message message : new SQLiteHandler(Screens.app()).getMessagesWithUser(with)) {
            if (text.equals(message.getText())) {
                return message;
            }
        }
        throw new AssertionError("not stored: " + text);
    }

    /** The payload of the peer's last event of this name (with this message text, when given). */
    static JSONObject received(Peer peer, String event, String text) {
        try {
            List<JSONObject> all = peer.received(event);
            // Events are scanned newest first, so the latest match wins. A null text matches any
            // event.
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject payload = all.get(i).getJSONObject("payload");
                // optString returns an empty string when there is no message field, so such events
                // match only a null text.
                if (text == null || text.equals(payload.optString("message"))) {
                    return payload;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject lastPayload(Peer peer, String event) throws Exception {
        // Waits until the peer has at least one event of this name, then returns the latest
        // payload.
        Screens.waitUntil(event + " at the peer", () -> received(peer, event, null) != null);
        return received(peer, event, null);
    }

    /** The message type the server gives this message in the peer's copy of the chat; -1 if absent. */
    static int messageType(Peer peer, String with, String id) {
        try {
            // Posted as the peer with Omsisdn set to the app user, so the result is the peer's own
            // copy of the chat.
            JSONArray result = peer.post("chat/getNewMessages", "Omsisdn", with, "m_id", "0", "target", "direct")
                    .getJSONObject("payload").getJSONArray("result");
            for (int i = 0; i < result.length(); i++) {
                if (id.equals(result.getJSONObject(i).getString("_id"))) {
                    return result.getJSONObject(i).getInt("m_type");
                }
            }
            // Returned when no message in the peer's copy has this id.
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean played(String sound) {
        return played(players, sound);
    }

    /** Whether the app's raw sound of this name was started. */
    static boolean played(List<ShadowMediaPlayer> players, String sound) {
        // The sound is named by its raw resource URI, the same form the app's players are compared
        // against.
        DataSource source = DataSource.toDataSource(Screens.app(),
                Uri.parse("android.resource://" + Screens.app().getPackageName() + "/raw/" + sound));
        for (ShadowMediaPlayer player : players) {
            // With a 300 ms duration a player may already have finished, so a completed player
            // counts as played too.
            if (source.equals(player.getDataSource()) && (player.getState() == ShadowMediaPlayer.State.STARTED
                    || player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) {
                return true;
            }
        }
        return false;
    }

    /** The phone book: answers the app's phone-number list and number lookups from a fixed list. */
    public static class PhoneBook extends EmptyProvider {

        /**
         * Keys are numbers as written and values are display names. Insertion order fixes each
         * contact's id: the first entry gets 1.
         */
        static final Map<String, String> contacts = new LinkedHashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Number lookups arrive on a path under /phone_lookup/ with the number as the last
            // segment. Every other query lists all contacts.
            boolean lookup = uri.getPath().startsWith("/phone_lookup/");
            MatrixCursor cursor = new MatrixCursor(projection);
            // The id is counted over every entry, skipped or not, so it stays the entry's
            // insertion position.
            int id = 0;
            for (Map.Entry<String, String> contact : contacts.entrySet()) {
                id++;
                // Both sides are reduced to digits, so spaces, dashes and the plus do not affect a
                // match.
                if (lookup && !contact.getKey().replaceAll("\\D", "").equals(uri.getLastPathSegment().replaceAll("\\D", ""))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) {
                        row[i] = contact.getKey();
                    } else if (projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME)) {
                        row[i] = contact.getValue();
                    } else {
                        // Every other requested column, such as _ID, gets the contact's id.
                        row[i] = id;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }
}
