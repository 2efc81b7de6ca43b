/*
 * Each test signs in, opens a chat, cuts the app's single SocketManager socket and acts while
 * offline. It then restores the connection in one of several ways: socket.connect, advancing the
 * main looper by thirty seconds, a connectivity broadcast, or opening another screen. Results are
 * checked in the Peer's received events, in the status marks on chat rows and in the events table
 * SQLiteHandler reads. Most chat steps come from DirectChatTest helpers. newMessage counts at the
 * peer show that a queued item goes out once and only to its own chat.
 */
package com.calvivia.messenger;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.ForwardMessageActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.ProfileActivity;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.Event;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.Socket;

import static com.calvivia.messenger.Screens.controllerOf;
import static com.calvivia.messenger.DirectChatTest.menu;
import static com.calvivia.messenger.DirectChatTest.openChat;
import static com.calvivia.messenger.DirectChatTest.received;
import static com.calvivia.messenger.DirectChatTest.row;
import static com.calvivia.messenger.DirectChatTest.shows;
import static com.calvivia.messenger.DirectChatTest.stored;
import static com.calvivia.messenger.DirectChatTest.type;
import static com.calvivia.messenger.DirectChatTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does while its socket is down: texts, seens and deletes wait in the queue and go out
 * when the connection is back (the socket's userRegistered, the periodic ConnectivityChangeService
 * run); the network coming back fetches what arrived meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class OfflineQueueTest {

    /**
     * One list per test instance, handed to DirectChatTest.soundOn before each test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void soundOn() {
        DirectChatTest.soundOn(players);
    }

    @After
    public void closeAll() {
        DirectChatTest.closeAll();
    }

    @Test
    public void textWrittenOfflineGoesOutWhenTheSocketRegistersAgain() throws Exception {
        Peer b = DirectChatTest.peer("994552000001", "Babek");
        // The peer writes first so that, once signed in, the user has a chat with it to open.
        send(b, "994552000002", "direct", "salam");
        MainActivity main = SignIn.register("994552000002", "Aysel");
        ChatActivity chat = openChat(main, "+994552000001");
        Socket socket = SocketManager.getInstance().getSocket();
        // The socket comes from the SocketManager singleton. Disconnecting it takes the whole app
        // offline, not just this screen.
        socket.disconnect();

        type(chat, "oflayn");
        chat.findViewById(R.id.send_message_btn).performClick();
        Screens.waitUntil("the row shown", () -> row(chat, "oflayn") != null);
        assertTrue(shows(row(chat, "oflayn"), R.id.right_msgStatus_not_sent));
        // The offline text must be queued as an event of type 1 under the id it was stored with.
        assertTrue(queued(stored("994552000001", "oflayn").getId(), 1));

        socket.connect();
        Screens.waitUntil("the queued text at the peer", () -> received(b, "newMessage", "oflayn") != null);
        Screens.waitUntil("the row turned sent", () -> shows(row(chat, "oflayn"), R.id.right_msgStatus_sent));
        JSONObject got = received(b, "newMessage", "oflayn");
        // The copy that goes out on reconnect carries the same _id and message_time as the local
        // row, not new ones.
        assertEquals(got.getString("_id"), stored("994552000001", "oflayn").getId());
        assertEquals(got.getString("message_time"), stored("994552000001", "oflayn").getTime());
        // Exactly one newMessage shows that reconnecting sent the queued text once, not twice.
        assertEquals(1, b.received("newMessage").size());
    }

    @Test
    public void aScreenOpenedAfterTheConnectionDroppedConnectsItAgain() throws Exception {
        Peer b = DirectChatTest.peer("994552000051", "Babek");
        send(b, "994552000052", "direct", "salam");
        MainActivity main = SignIn.register("994552000052", "Aysel");
        ChatActivity chat = openChat(main, "+994552000051");
        Socket dropped = SocketManager.getInstance().getSocket();
        dropped.disconnect();
        // The test waits for the disconnect to take effect so the next screen really opens
        // offline.
        Screens.waitUntil("the connection down", () -> !dropped.connected());

        // the contact's profile opens from the chat's header: the app's one socket connects again
        chat.findViewById(R.id.userData).performClick();
        Screens.next(ProfileActivity.class);
        // The socket is fetched again from SocketManager on every poll. The check is on whatever
        // socket the manager holds at that moment, not on the dropped one.
        Screens.waitUntil("connected again", () -> SocketManager.getInstance().getSocket().connected());
        send(b, "994552000052", "direct", "geldim");
        // A text arriving live in the still-open chat shows the connection is usable again, not
        // just marked as connected.
        Screens.waitUntil("the text live in the chat", () -> row(chat, "geldim") != null);
    }

    @Test
    public void periodicConnectivityRunSendsTheQueueAndTheSeen() throws Exception {
        Peer b = DirectChatTest.peer("994552000011", "Babek");
        send(b, "994552000012", "direct", "salam");
        MainActivity main = SignIn.register("994552000012", "Aysel");
        ChatActivity chat = openChat(main, "+994552000011");
        SocketManager.getInstance().getSocket().disconnect();

        type(chat, "oflayn");
        chat.findViewById(R.id.send_message_btn).performClick();
        send(b, "994552000012", "direct", "haradasan");

        // Advancing the main looper's clock by thirty seconds runs the tasks scheduled in that
        // window, which lets the periodic run fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Screens.waitUntil("the queued text at the peer", () -> received(b, "newMessage", "oflayn") != null);
        Screens.waitUntil("the row turned sent", () -> shows(row(chat, "oflayn"), R.id.right_msgStatus_sent));
        Screens.waitUntil("what came meanwhile", () -> row(chat, "haradasan") != null);
        String missed = stored("994552000011", "haradasan").getId();
        // A second thirty-second step is needed before the seen for the missed text is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Screens.waitUntil("its seen at the peer", () -> {
            try {
                // The seen must name the missed text's stored id. JSON errors while reading the
                // payload are turned into an AssertionError.
                return b.received("seen").stream().anyMatch(e -> missed.equals(e.optJSONObject("payload").optString("message_id")));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, b.received("newMessage").size());
    }

    @Test
    public void networkBackFetchesWhatCameWhileOffline() throws Exception {
        Peer b = DirectChatTest.peer("994552000021", "Babek");
        send(b, "994552000022", "direct", "salam");
        MainActivity main = SignIn.register("994552000022", "Aysel");
        ChatActivity chat = openChat(main, "+994552000021");
        // The main screen is stopped so that the missed text can only reach the chat through the
        // broadcast below.
        controllerOf(main).pause().stop();
        Socket socket = SocketManager.getInstance().getSocket();
        socket.disconnect();
        send(b, "994552000022", "direct", "eshidirsen");

        socket.connect();
        Screens.waitUntil("connected again", socket::connected);
        // The connectivity broadcast is sent only after the socket is connected again. The fetch
        // of missed texts then runs while online.
        Screens.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.waitUntil("what came while offline", () -> row(chat, "eshidirsen") != null);
    }

    @Test
    public void forwardedWhileOfflineTheCopyIsQueuedAndSent() throws Exception {
        Peer b = DirectChatTest.peer("994552000031", "Babek");
        Peer c = DirectChatTest.peer("994552000033", "Ceyhun");
        DirectChatTest.PhoneBook.contacts.put("+994552000033", "Ceyhun Dost");
        // The contact is put in a content provider under the contacts authority, so the forward
        // list shows the name it is clicked by.
        Robolectric.setupContentProvider(DirectChatTest.PhoneBook.class, ContactsContract.AUTHORITY);
        send(b, "994552000032", "direct", "xeber");
        MainActivity main = SignIn.register("994552000032", "Aysel");
        ChatActivity chat = openChat(main, "+994552000031");

        menu(chat, "xeber", R.string.forward_message);
        ForwardMessageActivity forward = Screens.next(ForwardMessageActivity.class);
        Socket socket = SocketManager.getInstance().getSocket();
        Screens.waitUntil("connected", socket::connected);
        // The test waits until connected and then drops the connection, so the forward itself
        // happens offline.
        socket.disconnect();
        // Rows exist only after layout, so the list is laid out before a row is clicked by its
        // text.
        DirectChatTest.layOut(forward);
        DirectChatTest.clickRow(forward.findViewById(R.id.forward_list), "Ceyhun Dost");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        ChatActivity withC = Screens.next(ChatActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Screens.waitUntil("the copy at the chosen chat", () -> received(c, "newMessage", "xeber") != null);
        Screens.waitUntil("the copy sent", () -> shows(row(withC, "xeber"), R.id.right_msgStatus_sent));
        // No events of type 1 may remain once the forwarded copy has been sent.
        Screens.waitUntil("the queue sent", () -> new SQLiteHandler(Screens.app()).getAllEvents().stream()
                .noneMatch(event -> event.getEventType() == 1));
        assertTrue(new SessionManager(Screens.app()).isLoggedIn());
        assertEquals(1, c.received("newMessage").size());
        // Only the chosen chat gets the copy, and the original sender receives no newMessage at
        // all.
        assertEquals(0, b.received("newMessage").size());
    }

    @Test
    public void deletingANeverSentGroupTextDropsItsQueuedResend() throws Exception {
        Peer b = DirectChatTest.peer("994552000041", "Babek");
        MainActivity main = SignIn.register("994552000042", "Aysel");
        // The peer creates the group with the user as a member. Its id comes from the chatGroupId
        // field of the payload.
        String group = b.post("chat/createGroup", "g_name", "Dostlar", "u_MSISDN[0]", "994552000042")
                .getJSONObject("payload").getString("chatGroupId");
        // Main is paused and resumed, and each poll lays the list out again before looking for the
        // group's name.
        controllerOf(main).pause().resume();
        Screens.waitUntil("the group in the list", () -> {
            DirectChatTest.layOut(main);
            return Screens.findText(main.findViewById(R.id.chat_list_view), "Dostlar") != null;
        });
        DirectChatTest.clickRow(main.findViewById(R.id.chat_list_view), "Dostlar");
        GroupChatActivity chat = Screens.next(GroupChatActivity.class);
        Socket socket = SocketManager.getInstance().getSocket();
        socket.disconnect();

        type(chat, "gonderilmedi");
        chat.findViewById(R.id.send).performClick();
        Screens.waitUntil("the row shown", () -> row(chat, "gonderilmedi") != null);
        // The temporary id is the one the group text was stored under. Both the queue check and
        // the final check use it.
        String temp = groupMessageId(group, "gonderilmedi");
        assertTrue(queued(temp, 1));
        menu(chat, "gonderilmedi", R.string.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Screens.waitUntil("the row gone", () -> row(chat, "gonderilmedi") == null);
        // Deleting the unsent text must also remove every queued event that carries its id.
        assertTrue(new SQLiteHandler(Screens.app()).getAllEvents().stream().noneMatch(event -> temp.equals(event.getMessageId())));
    }

    // ---------------------------------------------------------------- helpers

    /** Whether the app's queue holds an event of this type for this message. */
    private static boolean queued(String messageId, int type) {
        // Scans every stored event on each call and matches both id and type. It returns false
        // when nothing matches. messageId must not be null, since equals is called on it.
        for (Event event : new SQLiteHandler(Screens.app()).getAllEvents()) {
            if (messageId.equals(event.getMessageId()) && event.getEventType() == type) {
                return true;
            }
        }
        return false;
    }

    private static String groupMessageId(String group, String text) {
        // Returns the id of the first stored message in the group whose text equals the given
        // text. If none matches, the test fails with the text in the message.
        for (com.calvivia.messenger.model.Message message : new SQLiteHandler(Screens.app()).getGroupMessages(group)) {
            if (text.equals(message.getText())) {
                return message.getId();
            }
        }
        throw new AssertionError("not stored: " + text);
    }
}
