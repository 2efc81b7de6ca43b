/*
 * Signs the app's user in, connects a peer, goes from the main screen through the profile screen
 * to SettingActivity, and switches typing, last seen and read receipts off there. It then checks
 * each switch against the stored session data and against what the peer sees: lastOnline's
 * chat_status, whether typing and seen events arrive, and the status of the user's reply. Each
 * screen change pauses and stops the screen left behind, the way the system would, before
 * Screens.next brings up the new one. Every wait polls the main looper through Screens.waitUntil,
 * so server answers arriving on the main thread get delivered.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.MyProfileActivity;
import com.calvivia.messenger.activity.SettingActivity;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;

import static com.calvivia.messenger.Screens.controllerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Chat settings: SettingActivity's switches go to chat/chatSettings and change what the other side sees. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The app user's number: the peer sends to it, and the peer's queries pass it as Omsisdn.
     */
    private static final String ME = "994503000001";

    /**
     * Runs once, before any test in the class, so every test talks to the same server process.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** The app's in and out sounds, as the media player of a device would find them. */
    @Before
    public void sounds() {
        // Registers media info (300 ms long, no preparation delay) for both raw sounds, so a media
        // player given these resource addresses finds them.
        for (String sound : new String[]{"sound_in", "sound_out"}) {
            Uri uri = Uri.parse("android.resource://" + Screens.app().getPackageName() + "/raw/" + sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Screens.app(), uri), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    @Test
    public void switchesOffHideTypingLastSeenAndReadReceiptsFromTheOtherSide() throws Exception {
        MainActivity main = SignIn.register(ME, "Aysel");
        Peer rashad = Peer.signIn("994553000001", "Rashad").connect();
        // Each check opens a fresh socket through lastOnline, so the loop keeps asking until the
        // server reports chat_status 2 for the app user.
        Screens.waitUntil("the app online for the other side", () -> lastOnline(rashad).optInt("chat_status") == 2);
        // The id of the peer's text, taken from the server's first ok to the peer; it is used
        // below to look the row up in the app's database.
        String salam = send(rashad, "Salam");

        main.findViewById(R.id.left_profile_photo).performClick();
        // The main screen is paused and stopped before the profile screen comes up, as happens
        // when a new activity covers it.
        controllerOf(main).pause().stop();
        MyProfileActivity mine = Screens.next(MyProfileActivity.class);
        mine.findViewById(R.id.chatSettingsHolder).performClick();
        controllerOf(mine).pause().stop();
        SettingActivity settings = Screens.next(SettingActivity.class);
        CheckBox typing = settings.findViewById(R.id.switchTyping);
        CheckBox lastSeen = settings.findViewById(R.id.switchLastSeen);
        CheckBox readReceipts = settings.findViewById(R.id.switchReadStatus);
        // All three switches start on.
        assertTrue(typing.isChecked() && lastSeen.isChecked() && readReceipts.isChecked());

        // Typing is clicked on the checkbox itself, while the other two are clicked through their
        // parent rows, so both ways of toggling get exercised.
        typing.performClick();
        // myData builds a new SessionManager on each poll, so the wait sees the stored value as
        // soon as the app writes it.
        Screens.waitUntil("typing off", () -> myData(settings).getSettingTyping() == 0);
        assertEquals(settings.getString(R.string.settingUpdated), ShadowToast.getTextOfLatestToast());
        ((View) lastSeen.getParent()).performClick();
        Screens.waitUntil("last seen off", () -> myData(settings).getSettingLastOnline() == 0);
        ((View) readReceipts.getParent()).performClick();
        Screens.waitUntil("read receipts off", () -> myData(settings).getSettingSeen() == 0);
        assertFalse(typing.isChecked() || lastSeen.isChecked() || readReceipts.isChecked());

        // With last seen off, the same query that earlier returned 2 now returns -1.
        assertEquals(-1, lastOnline(rashad).getInt("chat_status"));
        settings.onBackPressed();
        mine.onBackPressed();
        // After both back presses the main screen goes through restart and resume, as it does when
        // it comes to the front again.
        controllerOf(main).restart().resume();
        ChatActivity chat = openChat(main);
        SQLiteHandler db = new SQLiteHandler(chat);
        // the row is shown: with read receipts off the app only marks it read for itself
        Screens.waitUntil("Salam shown", () -> !db.getMessage(salam).getStatus().equals("[0]"));
        ((EditText) chat.findViewById(R.id.newMessage)).setText("Hi");
        chat.findViewById(R.id.send_message_btn).performClick();
        // The reply reaching the peer proves the chat screen was live, so the zero counts checked
        // next are not just a sign of nothing happening yet.
        Screens.waitUntil("the reply at the other side", () -> received(rashad, "newMessage") > 0);

        assertEquals(0, received(rashad, "typing"));
        assertEquals(0, received(rashad, "seen"));
        // The peer asks the server for the direct messages from the app user, starting at m_id 0;
        // the reply is the first result.
        JSONArray sent = rashad.post("chat/getNewMessages", "Omsisdn", ME, "m_id", "0", "target", "direct")
                .getJSONObject("payload").getJSONArray("result");
        assertEquals("[0]", sent.getJSONObject(0).getJSONArray("status").toString());
    }

    /**
     * Turns the checked exception into an AssertionError, so the helper can be used inside
     * BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    private static int received(Peer peer, String event) {
        try {
            return peer.received(event).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static User myData(Activity activity) {
        return new SessionManager(activity).getMyData();
    }

    /** What the other side's lastOnline asks of the server about this user, on a socket of its own. */
    private static JSONObject lastOnline(Peer peer) {
        Socket socket = null;
        try {
            IO.Options options = new IO.Options();
            // forceNew gives this socket its own connection instead of sharing a cached manager
            // for the same URL with other sockets in the test.
            options.forceNew = true;
            socket = IO.socket(StandInServer.url(""), options);
            CompletableFuture<JSONObject> answer = new CompletableFuture<>();
            // The listener is registered before connect and emit, so an answer that comes back
            // quickly cannot be missed.
            socket.on("lastOnline", args -> {
                try {
                    answer.complete(new JSONObject(String.valueOf(args[0])).getJSONObject("payload"));
                } catch (Exception e) {
                    answer.completeExceptionally(e);
                }
            });
            socket.connect();
            // Asks, as the app user, about the peer's own number and uuid.
            socket.emit("lastOnline", new JSONObject().put("msisdn", peer.msisdn).put("uuid", peer.uuid).put("Omsisdn", ME));
            // Waits at most 10 seconds; a timeout, like any other failure, becomes an
            // AssertionError.
            return answer.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            if (socket != null) {
                // The socket is closed even when the answer fails, so repeated polls do not leave
                // connections open.
                socket.disconnect();
            }
        }
    }

    /** A text from the peer, once the server has taken it; its id. */
    private static String send(Peer peer, String text) throws Exception {
        peer.sendText(ME, "direct", text);
        Screens.waitUntil("the server's ok for " + text, () -> received(peer, "ok") > 0);
        // Takes the first ok the peer has ever received, so the id is the text's only while this
        // is the peer's first send.
        return peer.received("ok").get(0).getJSONObject("payload").getString("id");
    }

    /** Brings the main screen back to the front (its chat list is fetched again) and opens the one chat. */
    private static ChatActivity openChat(MainActivity main) {
        // The pause and resume make the main screen fetch its chat list again.
        controllerOf(main).pause().resume();
        ListView list = main.findViewById(R.id.chat_list_view);
        Screens.waitUntil("the chat in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // A row view built by the adapter at position 0 is clicked; only one chat exists at this
        // point.
        list.getAdapter().getView(0, null, list).performClick();
        // The main screen is paused before the chat screen comes up, as the system would do.
        controllerOf(main).pause();
        return Screens.next(ChatActivity.class);
    }
}
