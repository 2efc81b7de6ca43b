/*
 * Drives the app's location and contact-card features end to end under Robolectric. Each test
 * registers the user through SignIn, connects a second account as a Peer, and opens the chat from
 * the main screen's list. It then taps the app's buttons and checks what the peer's socket
 * received, or which intent the app started. Location is controlled through the shadow
 * LocationManager: locationOn chooses the one enabled provider, and at delivers a position after
 * letting the main looper run. The contact picker is answered from the PhoneBook provider, which
 * is installed before every test. Screens.closeApp tears the app down after each test.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.SendLocationActivity;
import com.calvivia.messenger.activity.SendLocationToGroupActivity;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.model.Message;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import static com.calvivia.messenger.Screens.controllerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calvivia.messenger.Screens.await;
import static com.calvivia.messenger.Screens.nextIntent;
import static org.robolectric.Shadows.shadowOf;

/** Locations (from the device's position, in a chat and in a group) and contact cards, both ways. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndContactTest {

    @BeforeClass
    public static void server() throws Exception {
        // The server is started once for the whole class; everything a single test changes is
        // reset in device() and closeApp() instead.
        StandInServer.start();
        // The chat rows load map pictures from the maps web service: those requests go to a dead
        // loopback proxy, so no test reaches past this machine (the stand-in server stays direct).
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        // Java's networking reads this property as a '|'-separated host list; both loopback
        // spellings are listed because a URL may name the server either way.
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost");
    }

    /** The device: the app's message sounds play, and its phone book holds one contact. */
    @Before
    public void device() {
        // Robolectric's media player rejects data sources it was not told of, so each raw sound is
        // registered as 300 ms long with no preparation delay; otherwise the app's message sounds
        // would fail when played.
        for (String sound : new String[]{"sound_in", "sound_out"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Screens.app(), Uri.parse("android.resource://"
                    + Screens.app().getPackageName() + "/raw/" + sound)), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // Runs before every test because Robolectric rebuilds the application per test; from here
        // on, any contacts query the app makes is answered by PhoneBook.query.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** The app's process ends between tests: its screens close and its socket goes down. */
    @After
    public void closeApp() {
        Screens.closeApp();
    }

    @Test
    public void currentPositionIsSentAndPeersLocationOpensOnAMap() throws Exception {
        MainActivity main = SignIn.register("994501120001", "Aysel");
        Peer peer = peer("994501120002");
        ChatActivity chat = openChat(main, peer, "994501120001");
        // Only the network provider is on; locationOn switches GPS off, so the screen can only get
        // its position from the network provider.
        locationOn(LocationManager.NETWORK_PROVIDER);

        chat.findViewById(R.id.send_location_btn).performClick();
        // The location screen is started after a permission check, so it is launched from the
        // intent the app issued rather than taken from the started-screen list.
        SendLocationActivity screen = (SendLocationActivity) nextScreen(SendLocationActivity.class);
        // the peer is not in the phone book: named by number
        assertEquals("Send location to : +994501120002", ((TextView) screen.findViewById(R.id.txt_audio_name)).getText().toString());
        // at() idles the looper first, so the screen has registered its location request before
        // the simulated position is delivered.
        at(LocationManager.NETWORK_PROVIDER, 40.4093, 49.8671);
        screen.findViewById(R.id.btn_send).performClick();

        // await retries until last finds a newMessage of type 3, the type this class checks as a
        // location.
        JSONObject sent = await("the location at the peer", () -> last(peer, 3));
        // The body is latitude and longitude joined by a comma, exactly as given to at(): 40.4093
        // and 49.8671 give "40.4093,49.8671".
        assertEquals("40.4093,49.8671", sent.getString("message"));
        assertTrue(screen.isFinishing());
        // Takes the finishing screen through pause, stop and destroy, so the next line can check
        // it unregistered from EventBus on the way down.
        controllerOf(screen).pause().stop().destroy();
        assertFalse("the closed screen no longer listens for events", EventBus.getDefault().isRegistered(screen));

        ListView rows = chat.findViewById(R.id.listMessages);
        // Row count before the peer's message, so the await below can tell when the new row has
        // been added.
        int shown = rows.getAdapter().getCount();
        // The peer sends a type-3 message addressed to the app's number, with the same "lat,lng"
        // body the app itself sends.
        peer.emit("sendMessage", new JSONObject().put("m_type", 3).put("Omsisdn", "994501120001").put("message", "41.0,49.5")
                .put("r", "1").put("target", "direct").put("reply", "0"));
        await("the peer's location in the chat", () -> rows.getAdapter().getCount() > shown);
        View map = lastRow(chat).findViewById(R.id.left_imgMsg);
        assertTrue(map.isShown());
        map.performClick();
        Intent open = nextIntent(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        // The map intent repeats the coordinates as the query and labels the pin with the peer's
        // number in parentheses, since the peer is not in the phone book.
        assertEquals("geo:41.0,49.5?q=41.0,49.5(+994501120002)", open.getData().toString());
    }

    @Test
    public void withLocationOffTheScreenAsksToTurnItOn() throws Exception {
        MainActivity main = SignIn.register("994501120011", "Aysel");
        Peer peer = peer("994501120012");
        ChatActivity chat = openChat(main, peer, "994501120011");
        LocationManager manager = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off and locationOn is not called, so the send screen finds
        // no source of position.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        chat.findViewById(R.id.send_location_btn).performClick();
        nextScreen(SendLocationActivity.class);
        // Returns the latest dialog only once it is showing and has a positive button
        // (android.R.id.button1); until then it returns null and await keeps polling.
        Dialog ask = await("the question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.button1) != null ? ShadowDialog.getLatestDialog() : null);
        ask.findViewById(android.R.id.button1).performClick();
        nextIntent(intent -> Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(intent.getAction()));
        // Going to the settings sends nothing: the peer has received no location message.
        assertNull(last(peer, 3));
    }

    @Test
    public void sendBeforeAFixSendsNothingAndAFixAfterCancelIsIgnored() throws Exception {
        MainActivity main = SignIn.register("994501120041", "Aysel");
        Peer peer = peer("994501120042");
        ChatActivity chat = openChat(main, peer, "994501120041");
        locationOn(LocationManager.NETWORK_PROVIDER);

        chat.findViewById(R.id.send_location_btn).performClick();
        SendLocationActivity screen = (SendLocationActivity) nextScreen(SendLocationActivity.class);
        // Lets the screen finish starting and make its location request; no position has been
        // delivered yet.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btn_send).performClick();
        // Pressing send with no position yet leaves the screen open.
        assertFalse(screen.isFinishing());
        // Reads the app's own message store: no type-3 row was saved for the peer either, so the
        // press wrote nothing locally.
        for (Message message : new SQLiteHandler(screen).getMessagesWithUser(peer.msisdn)) {
            assertTrue(message.getMessage_type() != 3);
        }

        // cancelled while the position is still detected; the fix comes after the screen is gone
        screen.findViewById(R.id.btn_cancel).performClick();
        controllerOf(screen).pause().stop().destroy();
        // A position delivered after the screen is destroyed must not reach any listener that
        // would still send it.
        at(LocationManager.NETWORK_PROVIDER, 40.4093, 49.8671);
        assertNull(last(peer, 3));
    }

    @Test
    public void currentPositionIsSentToGroup() throws Exception {
        MainActivity main = SignIn.register("994501120021", "Aysel");
        Peer peer = peer("994501120022");
        // The peer emits once and waits for its chatList reply, so its socket is bound to its
        // number before the group exists and group messages reach it.
        peer.emit("getChatList", new JSONObject());
        await("the peer online", () -> peer.received("chatList").size() > 0);
        // The group is created over HTTP with form field pairs: its name, the app's number as the
        // only member, and no picture. The reply's payload carries the new group's id.
        String group = peer.post("chat/createGroup", "g_name", "Family", "u_MSISDN[0]", "994501120021", "picture", "")
                .getJSONObject("payload").getString("chatGroupId");
        GroupChatActivity chat = (GroupChatActivity) openFirstChat(main, GroupChatActivity.class);
        // This time only GPS is on, so the group screen must use the GPS provider.
        locationOn(LocationManager.GPS_PROVIDER);

        chat.findViewById(R.id.send_location_btn).performClick();
        Activity screen = nextScreen(SendLocationToGroupActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // send before the position is found: nothing goes out, the screen stays
        screen.findViewById(R.id.btn_send).performClick();
        assertFalse(screen.isFinishing());
        at(LocationManager.GPS_PROVIDER, 40.3777, 49.892);
        screen.findViewById(R.id.btn_send).performClick();

        JSONObject sent = await("the location in the group", () -> last(peer, 3));
        // For a group, the message's "to" field holds the group id rather than a phone number.
        assertEquals(group, sent.getString("to"));
        assertEquals("40.3777,49.892", sent.getString("message"));
        // Counts every newMessage so far; the last assertion compares against this count, so a
        // late message of any type would be caught.
        int locations = peer.received("newMessage").size();

        // opened again and cancelled while the position is detected; the fix comes after the screen is gone
        controllerOf(screen).pause().stop().destroy();
        chat.findViewById(R.id.send_location_btn).performClick();
        Activity cancelled = nextScreen(SendLocationToGroupActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        cancelled.findViewById(R.id.btn_cancel).performClick();
        controllerOf(cancelled).pause().stop().destroy();
        // The position arrives only after the cancelled screen is destroyed.
        at(LocationManager.GPS_PROVIDER, 40.3778, 49.893);
        assertEquals(locations, peer.received("newMessage").size());
    }

    @Test
    public void phoneContactIsSentAsACardAndPeersCardOffersCallAndAdd() throws Exception {
        MainActivity main = SignIn.register("994501120031", "Aysel");
        Peer peer = peer("994501120032");
        ChatActivity chat = openChat(main, peer, "994501120031");

        chat.findViewById(R.id.send_contact_btn).performClick();
        Intent pick = nextIntent(intent -> Intent.ACTION_PICK.equals(intent.getAction()));
        // The picker is limited to phone-number rows through the Phone content type.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // The picker's answer is PhoneBook.LEYLA; the app then queries that URI, and PhoneBook
        // returns a single row holding the name and the number.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneBook.LEYLA));
        // Type 6 carries the card as a JSON string inside the message field, so it is parsed a
        // second time.
        JSONObject card = new JSONObject(await("the card at the peer", () -> last(peer, 6)).getString("message"));
        assertEquals("Leyla", card.getString("name"));
        // The number is sent exactly as stored in the phone book, spaces included.
        assertEquals("+994 50 123 45 67", card.getString("msisdn"));

        ListView rows = chat.findViewById(R.id.listMessages);
        int shown = rows.getAdapter().getCount();
        // Unlike the app's own card, the peer's card is a nested JSON object, not a string; the
        // row still has to show its name.
        peer.emit("sendMessage", new JSONObject().put("m_type", 6).put("Omsisdn", "994501120031").put("r", "2").put("target", "direct")
                .put("reply", "0").put("message", new JSONObject().put("name", "Kamran").put("msisdn", "+994701234567")));
        await("the peer's card in the chat", () -> rows.getAdapter().getCount() > shown);
        View row = lastRow(chat);
        assertEquals("Kamran", ((TextView) row.findViewById(R.id.left_contact_name)).getText().toString());

        row.findViewById(R.id.left_contact_holder).performClick();
        // Answering yes in the card's dialog dials the card's number through a tel: URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        assertEquals(Uri.parse("tel:+994701234567"), nextIntent(intent -> Intent.ACTION_DIAL.equals(intent.getAction())).getData());

        row.findViewById(R.id.left_contact_holder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.no_button).performClick();
        // The latest dialog's no_button is pressed twice; after that the app must ask the system
        // to insert a new contact with the card's number and name.
        ShadowDialog.getLatestDialog().findViewById(R.id.no_button).performClick();
        Intent add = nextIntent(intent -> Intent.ACTION_INSERT.equals(intent.getAction()));
        assertEquals("+994701234567", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Kamran", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    // ---- the device

    /** The phone book: the contact picker hands back LEYLA's phone row. */
    public static class PhoneBook extends EmptyProvider {
        /**
         * The data row id 7 is appended to the Data content URI; it is the only URI that query
         * answers with a row.
         */
        static final Uri LEYLA = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor always has the caller's projection as its columns. Any URI other than
            // LEYLA gets an empty cursor with those columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (LEYLA.equals(uri)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Every requested column gets the name string except Phone.NUMBER, so
                    // whichever columns the app reads for the name, it gets the name.
                    row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? "+994 50 123 45 67" : "Leyla";
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /**
     * Turns the device-wide location switch on, then enables exactly the given provider and
     * disables the other one. For example, locationOn(GPS_PROVIDER) leaves the network provider
     * off.
     */
    private static void locationOn(String provider) {
        LocationManager manager = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, LocationManager.NETWORK_PROVIDER.equals(provider));
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, LocationManager.GPS_PROVIDER.equals(provider));
    }

    /** The device finds itself at this position once the app asks (the map is ready and the request made). */
    private static void at(String provider, double latitude, double longitude) {
        // Runs pending main-thread work first, so the screen's map callback and location request
        // have happened before the position arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The position is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Runs the callbacks the position triggered, so the screen has handled it when at()
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the app's screens

    /** The peer writes first; the app shows the chat once it reloads its chat list (as on coming back to it). */
    private static ChatActivity openChat(MainActivity main, Peer peer, String me) throws Exception {
        // The peer's first message creates the chat; the "ok" acknowledgment shows the server
        // accepted it before the list is reloaded.
        peer.sendText(me, "direct", "Salam");
        await("the message at the app", () -> peer.received("ok").size() > 0);
        return (ChatActivity) openFirstChat(main, ChatActivity.class);
    }

    private static Activity openFirstChat(MainActivity main, Class<? extends Activity> type) {
        // Pausing and resuming the main screen makes it reload its chat list, which now includes
        // the new chat.
        controllerOf(main).pause().resume();
        ListView chats = main.findViewById(R.id.chat_list_view);
        await("the chat in the list", () -> chats.getChildCount() > 0);
        // Each test uses fresh numbers, so the chat just created is the only one, at position 0.
        chats.getChildAt(0).performClick();
        return Screens.next(type);
    }

    /** Screens.next for a screen the app starts after a Dexter permission check. */
    private static Activity nextScreen(Class<? extends Activity> type) {
        // Matches the first started intent whose explicit component is this screen's class, and
        // launches the screen with that intent so it gets the app's extras.
        return Screens.launch(type, nextIntent(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(type.getName())));
    }

    /** The last message row, scrolled into view as the user does to see it. */
    private static View lastRow(Activity chat) {
        ListView list = chat.findViewById(R.id.listMessages);
        int last = list.getAdapter().getCount() - 1;
        // setSelection scrolls the last row into view, and idling lays it out.
        list.setSelection(last);
        shadowOf(Looper.getMainLooper()).idle();
        // A ListView's children cover only the visible rows, so the position is offset by the
        // first visible one. For example, with 12 rows and row 8 first visible, the last row is
        // child 3.
        return list.getChildAt(last - list.getFirstVisiblePosition());
    }

    // ---- the peer's side

    private Peer peer(String msisdn) throws Exception {
        // Signs in a second account and connects its socket, so it can both send and record
        // received events.
        return Peer.signIn(msisdn, "Murad").connect();
    }

    private static JSONObject last(Peer peer, int type) throws Exception {
        List<JSONObject> received = peer.received("newMessage");
        // Scans newest first and returns the payload of the latest message of the given type, or
        // null if the peer has none.
        for (int i = received.size() - 1; i >= 0; i--) {
            JSONObject payload = received.get(i).getJSONObject("payload");
            if (payload.getInt("m_type") == type) {
                return payload;
            }
        }
        return null;
    }
}
