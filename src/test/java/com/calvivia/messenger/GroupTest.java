package com.calvivia.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.CreateGroupActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.GroupDetailsActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.contactPicker.ui.ContactPickerActivity;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.service.FirebaseMessageService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import io.socket.thread.EventThread;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups: created from the main screen's menu, their chat, and the mend of GroupChatActivity's leaving. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /** The names the phone book gives the running test's peers. */
    static final Map<String, String> names = new HashMap<>();

    /**
     * Runs once for the class, so every test shares one server; each test uses its own block of
     * numbers for the app and its peers.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        // Clears the peer names as well as closing the app, so a later signIn cannot list a
        // previous test's peers.
        closeAll();
    }

    @Test
    public void ownerCreatesGroupFromMainMenu() throws Exception {
        // Peers are made before signIn, because signIn reads their names from the map to fill the
        // phone book.
        Peer bob = peer("994551100001", "Bob");
        Peer cem = peer("994551100002", "Cem");
        MainActivity main = signIn("994551100000", bob, cem);

        // Passing a picture file makes createGroup go through the avatar, permission and gallery
        // steps before naming the group.
        String groupId = createGroup(main, "Hikers", picture(main), bob, cem);

        // Once the create screen finishes, the next started screen taken is the main screen the
        // app returns to.
        MainActivity back = Screens.next(MainActivity.class);
        Screens.waitUntil("the group in the chat list", () -> chatRow(back, "Hikers") != null);
        for (Peer member : new Peer[]{bob, cem}) {
            // Each peer asks for its chat list; the answer arrives as a chatList event, which
            // listsGroup searches for the group's id.
            member.emit("getChatList", new JSONObject());
            Screens.waitUntil("the group in the chat list of " + member.msisdn, () -> listsGroup(member, groupId));
        }
        JSONObject details = bob.post("chat/groupDetails/", "chat_group_id", groupId).getJSONObject("payload");
        assertEquals("Hikers", details.getString("chatGroupName"));
        // roles() sorts by msisdn, so the string is stable; the app's number maps to 2 and both
        // peers to 0.
        assertEquals("{994551100000=2, 994551100001=0, 994551100002=0}", roles(details).toString());
        String token = details.getString("chatGroupAvatarToken");
        // The avatar token from the details forms the photo path together with the asking peer's
        // msisdn and uuid; a non-empty body shows the uploaded picture was stored.
        assertTrue(StandInServer.get("chat/getGroupPhoto/" + bob.msisdn + "/" + bob.uuid + "/" + groupId + "/" + token).length() > 0);
    }

    @Test
    public void groupWithoutNameOrMemberIsRefused() throws Exception {
        Peer dan = peer("994551100011", "Dan");
        MainActivity main = signIn("994551100010", dan);

        CreateGroupActivity create = openCreateGroup(main);
        ContactPickerActivity picker = Screens.next(ContactPickerActivity.class);
        // First case: a member is picked but no name is typed, and pressing next shows the dialog
        // asking for a group name.
        clickRow(picker, dan.msisdn);
        Screens.clickText(picker, picker.getString(R.string.contactPickerDone));
        pickerDone(create, picker);
        Screens.clickText(create, create.getString(R.string.next));
        assertEquals(create.getString(R.string.pleaseWriteGroupName), dialogText());

        // Second case: a fresh create screen, with the picker left through its home button so
        // nothing is picked, which gives the toast.
        create.finish();
        create = openCreateGroup(main);
        picker = Screens.next(ContactPickerActivity.class);
        shadowOf(picker).clickMenuItem(android.R.id.home);
        pickerDone(create, picker);
        assertEquals("No contacts selected", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.grupNameText)).setText("Lonely");
        Screens.clickText(create, create.getString(R.string.next));
        // create is reassigned above, so the lambda needs this unchanging copy of it.
        CreateGroupActivity refused = create;
        Screens.waitUntil("the refusal", () -> refused.getString(R.string.serverError).equals(dialogText()));
        // Nothing was stored locally, and the peer's chat list from the server is empty.
        assertTrue(new SQLiteHandler(create).getMyGroups().isEmpty());
        dan.emit("getChatList", new JSONObject());
        Screens.waitUntil("the chat list of " + dan.msisdn, () -> !received(dan, "chatList").isEmpty());
        assertEquals(0, received(dan, "chatList").get(0).getJSONObject("payload").getJSONArray("result").length());
    }

    @Test
    public void membersChatWithReplyDeleteAndSeen() throws Exception {
        Peer bob = peer("994551100021", "Bob");
        Peer cem = peer("994551100022", "Cem");
        MainActivity main = signIn("994551100020", bob, cem);
        // A null photo skips the gallery steps in createGroup.
        String groupId = createGroup(main, "Climbers", null, bob, cem);
        MainActivity back = Screens.next(MainActivity.class);
        Screens.waitUntil("the group in the chat list", () -> chatRow(back, "Climbers") != null);
        // the image of a group without a photo is tapped: nothing to show
        chatRow(back, "Climbers").findViewById(R.id.profile_image).performClick();
        GroupChatActivity chat = openGroupChat(back, "Climbers");
        // The header counts three members, the app's user and the two peers; await advances the
        // looper between checks so the screen lays out.
        await("the header", () -> ("3 " + chat.getString(R.string.members)).contentEquals(
                ((TextView) chat.findViewById(R.id.group_status)).getText()));
        assertEquals("Climbers", ((TextView) chat.findViewById(R.id.group_name)).getText().toString());

        type(chat, "hello all");
        JSONObject mine = newMessage(bob, "hello all");
        // The same message reaches both peers with one _id, addressed to the group id.
        assertEquals(groupId, mine.getString("to"));
        assertEquals(mine.getString("_id"), newMessage(cem, "hello all").getString("_id"));

        bob.sendText(groupId, "group", "hi Ayla");
        JSONObject bobs = newMessage(cem, "hi Ayla");
        await("the text of bob", () -> Screens.findText(chat.getWindow().getDecorView(), "hi Ayla") != null);
        // Only the second peer marks the first peer's text seen; the test then waits until the
        // sender receives a seen event.
        cem.emit("seen", new JSONObject().put("Omsisdn", groupId).put("message_id", bobs.getString("_id")).put("target", "group"));
        Screens.waitUntil("bob's text read by all", () -> !received(bob, "seen").isEmpty());
        // Once both peers mark the app user's text seen, the read icon on its outgoing row shows.
        for (Peer reader : new Peer[]{bob, cem}) {
            reader.emit("seen", new JSONObject().put("Omsisdn", groupId).put("message_id", mine.getString("_id")).put("target", "group"));
        }
        await("the read mark", () -> row(chat, "hello all").findViewById(R.id.right_msgStatus_read).isShown());

        // The incoming text sits in the left-side view; replying puts up the reply holder, and the
        // next text sent carries the replied message's id in "reply".
        longPress(row(chat, "hi Ayla").findViewById(R.id.left_txtMsg));
        chooseItem(chat.getString(R.string.replyMessage));
        assertTrue(chat.findViewById(R.id.replyMessageHolder).isShown());
        type(chat, "welcome Bob");
        assertEquals(bobs.getString("_id"), newMessage(bob, "welcome Bob").getString("reply"));

        // The id is taken before deleting, because the row stops showing the text afterwards.
        String mineId = mine.getString("_id");
        longPress(row(chat, "hello all").findViewById(R.id.right_txtMsg));
        chooseItem(chat.getString(R.string.delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);
        confirm.findViewById(R.id.btn_yes).performClick();
        Screens.waitUntil("the text removed for all", () -> removed(cem, groupId, mineId));
        await("the removed mark", () -> Screens.findText(chat.getWindow().getDecorView(), "hello all") == null);
        // the row that showed the text shows it removed: held, it offers no menu for the text any more
        ListView rows = chat.findViewById(R.id.listMessages);
        View removedRow = null;
        // Keeps the last child row whose removed-message holder is visible; only drawn children
        // are scanned.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.right_message_removed_view_holder).isShown()) {
                removedRow = rows.getChildAt(i);
            }
        }
        // The latest dialog is the same object after the long press, so no new menu opened for the
        // removed row.
        Dialog shown = ShadowDialog.getLatestDialog();
        Screens.longPress(removedRow);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void contactsAllowedAtThePromptOpenThePickerAndANewGroupsDetailsOpenWithoutItsPhoto() throws Exception {
        Peer bob = peer("994551100041", "Bob");
        MainActivity main = signIn("994551100040", bob);
        // contacts are not allowed yet: the app asks, and the user allows them at the prompt
        shadowOf(Screens.app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        CreateGroupActivity asking = openCreateGroup(main);
        // The test grants the permission in the shadow app and then calls the activity's result
        // callback itself, with the request code and permissions the activity asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The picker being started shows the grant led on to it; it is closed straight away, and
        // so is the create screen.
        Screens.next(ContactPickerActivity.class).finish();
        asking.finish();

        // a new group without a photo, its details opened before the socket's slow answer came: the
        // app holds no photo token for it yet
        createGroup(main, "Walkers", null, bob);
        MainActivity back = Screens.next(MainActivity.class);
        // The task placed on the socket's event thread blocks on the latch, so socket callbacks
        // queued behind it wait, and the details screen opens before any answer arrives.
        CountDownLatch slow = new CountDownLatch(1);
        EventThread.exec(() -> {
            try {
                slow.await();
            } catch (InterruptedException ignored) {
                // the answers come now
            }
        });
        try {
            // Tapping the toolbar's normal view opens the group details.
            GroupChatActivity chat = openGroupChat(back, "Walkers");
            chat.findViewById(R.id.toolbar_normal_view).performClick();
            GroupDetailsActivity details = Screens.next(GroupDetailsActivity.class);
            assertEquals("Walkers", ((TextView) details.findViewById(R.id.groupNameLabel)).getText().toString());
        } finally {
            // Released in finally, so the event thread is not left blocked for later steps or
            // tests even when an assertion fails.
            slow.countDown();
        }
    }

    @Test
    public void pushForGroupIsHandledAfterLeavingItsChat() throws Exception {
        Peer bob = peer("994551100031", "Bob");
        Peer cem = peer("994551100032", "Cem");
        MainActivity main = signIn("994551100030", bob, cem);
        String groupId = createGroup(main, "Sailors", null, bob, cem);
        GroupChatActivity chat = openGroupChat(Screens.next(MainActivity.class), "Sailors");
        // The controller started last is the chat screen, which lets the test move its lifecycle
        // by hand.
        ActivityController<? extends Activity> screen = Screens.started.get(Screens.started.size() - 1);
        assertTrue(screen.get() == chat);

        // The app goes to the background from the group chat and its socket drops: the server pushes.
        screen.pause().stop();
        // The test waits until the socket reports itself disconnected before going on.
        SocketManager.getInstance().getSocket().disconnect();
        Screens.waitUntil("the app offline", () -> !SocketManager.getInstance().getSocket().connected());
        // Called with the peer and the app's number before the peer sends its text.
        PushTest.awaitOffline(bob, "994551100030");
        bob.sendText(groupId, "group", "anyone there?");
        // The other peer receiving the text shows the server handled it before the pushes are
        // read.
        newMessage(cem, "anyone there?");
        // The pushed data makes the app fetch the text into its local database, which is polled
        // instead of the screen.
        deliverPushes();
        SQLiteHandler db = new SQLiteHandler(chat);
        Screens.waitUntil("the pushed text fetched", () -> hasText(db, groupId, "anyone there?"));

        // Destroying the stopped chat screen must leave it unregistered from the EventBus.
        screen.destroy();
        assertFalse(EventBus.getDefault().isRegistered(chat));
    }

    // ---------------------------------------------------------------- helpers

    static Peer peer(String msisdn, String name) throws Exception {
        // Signs the number in on the server and connects its socket, then records the name for
        // signIn's phone book.
        Peer peer = Peer.signIn(msisdn, name).connect();
        names.put(msisdn, name);
        return peer;
    }

    /** The phone book holds the peers; the number signs in and registers through the app's screens. */
    static MainActivity signIn(String msisdn, Peer... contacts) throws Exception {
        // Registered under the contacts authority, so the app's contact queries reach this
        // provider; numbers are stored with a leading "+".
        PhoneContacts book = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        for (Peer contact : contacts) {
            book.rows.add(new String[]{names.get(contact.msisdn), "+" + contact.msisdn});
        }
        return SignIn.register(msisdn, "Ayla");
    }

    /**
     * From the main screen's menu: picks the members in the contact picker, types the name and
     * presses next; answers the id the server gave the group.
     */
    static String createGroup(MainActivity main, String name, File photo, Peer... members) throws Exception {
        // Order matters: the create screen opens the picker, and the picker's result must be
        // handed back before the name is typed.
        CreateGroupActivity create = openCreateGroup(main);
        ContactPickerActivity picker = Screens.next(ContactPickerActivity.class);
        for (Peer member : members) {
            clickRow(picker, member.msisdn);
        }
        Screens.clickText(picker, picker.getString(R.string.contactPickerDone));
        pickerDone(create, picker);
        if (photo != null) {
            create.findViewById(R.id.profile_image_avatar).performClick();
            // Runs the permission requests the avatar tap made, so the photo dialog can show.
            Screens.runPermissionRequests();
            ShadowDialog.getLatestDialog().findViewById(R.id.choosePhotoBtn).performClick();
            // The gallery request is answered with the picture's file URI; the screen compresses
            // it off the click, so the test waits for photoBase64.
            Intent gallery = nextStarted(Intent.ACTION_GET_CONTENT);
            shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            Screens.waitUntil("the photo compressed", () -> !create.photoBase64.isEmpty());
        }
        ((EditText) create.findViewById(R.id.grupNameText)).setText(name);
        Screens.clickText(create, create.getString(R.string.next));
        // The create screen finishing marks the group as created.
        Screens.waitUntil("the group created", create::isFinishing);
        // The id comes from the app's database, taking the first stored group with this name; if
        // none matches, an AssertionError is thrown.
        for (Group group : new SQLiteHandler(create).getMyGroups()) {
            if (name.equals(group.getName())) {
                return group.getId();
            }
        }
        throw new AssertionError("no group " + name + " stored");
    }

    /** Taps the group's row in the main screen's chat list. */
    static GroupChatActivity openGroupChat(MainActivity main, String name) {
        // The list may fill only after a socket answer, so the row is awaited before the tap.
        Screens.waitUntil("the group in the chat list", () -> chatRow(main, name) != null);
        chatRow(main, name).performClick();
        return Screens.next(GroupChatActivity.class);
    }

    /** Types the text into the chat's input and presses send. */
    static void type(GroupChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.newMessage)).setText(text);
        chat.findViewById(R.id.send).performClick();
        // Idles so the work the send click queued runs before the caller checks the peers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newMessage payload with this text that reached the peer. */
    static JSONObject newMessage(Peer peer, String text) throws Exception {
        // A one-element array lets the lambda hand the match out; each poll scans every newMessage
        // event and takes the first payload whose message equals the text.
        JSONObject[] found = new JSONObject[1];
        Screens.waitUntil("\"" + text + "\" at " + peer.msisdn, () -> {
            for (JSONObject event : received(peer, "newMessage")) {
                JSONObject message = event.optJSONObject("payload");
                if (message != null && text.equals(message.optString("message"))) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether the server now gives the message to the peer as removed (type 10). */
    static boolean removed(Peer peer, String groupId, String messageId) {
        try {
            // Asks the server for the group's messages as this peer; returns false while the id is
            // absent, and wraps any failure in an AssertionError.
            JSONArray result = peer.post("chat/getNewMessages", "Omsisdn", groupId, "m_id", "0", "target", "group")
                    .getJSONObject("payload").getJSONArray("result");
            for (int i = 0; i < result.length(); i++) {
                if (messageId.equals(result.getJSONObject(i).getString("_id"))) {
                    return result.getJSONObject(i).getInt("m_type") == 10;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean hasText(SQLiteHandler db, String groupId, String text) {
        // True as soon as any stored group message has exactly this text.
        for (Message message : db.getGroupMessages(groupId)) {
            if (text.equals(message.getText())) {
                return true;
            }
        }
        return false;
    }

    /** The chat row (the list item) that shows this text. */
    static View row(GroupChatActivity chat, String text) {
        View view = Screens.findText(chat.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no message shows \"" + text + "\"");
        }
        // Climbs parents until the view is a direct child of the ListView, which makes it the list
        // row.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A long press on a message, released: the app opens the message's menu on the release. */
    static void longPress(View view) {
        // The long click is followed by an up event at zero time and position, since the menu
        // opens on release; idling lets it show.
        view.performLongClick();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the entry with this label in the list dialog shown last. */
    static void chooseItem(String label) {
        // Matches labels by content against the adapter items and clicks with the position as id.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.contentEquals((CharSequence) items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry \"" + label + "\"");
    }

    /** Hands the pushes the server sent to this install's token to the app's push service. */
    static void deliverPushes() throws Exception {
        // The pushes for this install's token are read first, and then the stub's queue is
        // deleted, so a later call does not deliver them again; reading the response code sends
        // the DELETE.
        String token = FirebaseInstanceId.getInstance().getToken();
        JSONArray pushes = StandInServer.pushes(token);
        HttpURLConnection clear = (HttpURLConnection) new URL(StandInServer.url("stub/push/" + token)).openConnection();
        clear.setRequestMethod("DELETE");
        clear.getResponseCode();
        FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
        for (int i = 0; i < pushes.length(); i++) {
            // Each push's "data" string is wrapped under the key "data" as the message the service
            // receives.
            Map<String, String> data = new HashMap<>();
            data.put("data", pushes.getJSONObject(i).getString("data"));
            service.onMessageReceived(new RemoteMessage(data));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the app started that has this action or names this activity class. */
    static Intent nextStarted(String actionOrClass) {
        Intent intent;
        // Consumes started intents in order; ones that do not match are dropped and not seen by
        // later calls.
        while ((intent = shadowOf(Screens.app()).getNextStartedActivity()) != null) {
            if (actionOrClass.equals(intent.getAction())
                    || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("the app started no " + actionOrClass);
    }

    /** Waits while time passes on the main thread, so the screens lay out and draw their lists. */
    static void await(String what, BooleanSupplier condition) {
        Screens.waitUntil(what, () -> {
            // Each poll first advances 50 ms of main-thread time, then checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The main screen's menu item "create group"; its screen opens the contact picker at once. */
    static CreateGroupActivity openCreateGroup(MainActivity main) {
        main.findViewById(R.id.CreateGroupButton).performClick();
        // Advancing 200 ms lets the click's posted work start the create screen, which opens the
        // picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return Screens.next(CreateGroupActivity.class);
    }

    /** Hands what the contact picker finished with back to the screen that started it. */
    static void pickerDone(Activity starter, ContactPickerActivity picker) {
        // The picker must already be finishing; its result code and intent go to the starter under
        // an intent naming the picker.
        assertTrue(picker.isFinishing());
        shadowOf(starter).receiveResult(new Intent(starter, ContactPickerActivity.class),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The text of the message dialog shown last. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is shown, the latest is hidden, or it has no message view.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialogMessageTxt);
        return text == null ? null : text.getText().toString();
    }

    static List<JSONObject> received(Peer peer, String event) {
        try {
            return peer.received(event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A picture in the gallery, as a JPEG file. */
    static File picture(Context context) throws Exception {
        // A 48 by 32 bitmap filled with one colour, written as JPEG at quality 90; nanoTime keeps
        // each file name new.
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(context.getCacheDir(), "gallery-" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** msisdn -> player_status of every member the group details list, ordered by msisdn. */
    static Map<String, Integer> roles(JSONObject details) throws Exception {
        // A TreeMap orders entries by msisdn, so toString gives a fixed order for assertions.
        Map<String, Integer> roles = new TreeMap<>();
        JSONArray users = details.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            roles.put(users.getJSONObject(i).getString("msisdn"), users.getJSONObject(i).getInt("player_status"));
        }
        return roles;
    }

    static boolean listsGroup(Peer peer, String groupId) {
        try {
            // Searches every chatList event received so far for a group entry whose "to" is this
            // id.
            for (JSONObject list : peer.received("chatList")) {
                JSONArray result = list.getJSONObject("payload").getJSONArray("result");
                for (int i = 0; i < result.length(); i++) {
                    JSONObject chat = result.getJSONObject(i);
                    if ("group".equals(chat.getString("target")) && groupId.equals(chat.getString("to"))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The row of the main screen's chat list that shows this name, as the list draws it. */
    static View chatRow(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.chat_list_view);
        // Rows are built fresh from the adapter, without a view to reuse, so rows that are off
        // screen are found too; gives null when there is no adapter or no match.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** Taps the row (the nearest clickable parent, or the list item) that shows this text. */
    static void clickRow(Activity activity, String text) {
        View view = Screens.findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no row shows \"" + text + "\"");
        }
        // The first view on the way up with a click listener is clicked; otherwise a direct child
        // of a ListView gets an item click at its position, and reaching the root clicks nothing.
        while (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (view.hasOnClickListeners()) {
                view.performClick();
                break;
            }
            if (parent instanceof ListView) {
                ListView list = (ListView) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            view = parent;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the app and its peers and forgets the peers' names, so the next test starts clean. */
    static void closeAll() {
        names.clear();
        Screens.closeApp();
    }

    /** The phone's address book as ContactsContract serves it: one row a phone number. */
    public static class PhoneContacts extends EmptyProvider {

        /**
         * Each entry is a display name and a phone number, added by signIn.
         */
        final List<String[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // With no projection, the columns are id, name and number; any URI other than the
            // phone one gets an empty cursor.
            String[] columns = projection != null ? projection : new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                return cursor;
            }
            List<String[]> sorted = new ArrayList<>(rows);
            // Sorted by name ignoring case; any other requested column, such as _ID, gets the
            // 1-based position, so with names "b" and "A", "A" reads 1 and "b" reads 2.
            sorted.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
            for (int i = 0; i < sorted.size(); i++) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    switch (columns[c]) {
                        case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
                            row[c] = sorted.get(i)[0];
                            break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER:
                            row[c] = sorted.get(i)[1];
                            break;
                        case ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER:
                            row[c] = 1;
                            break;
                        default:
                            row[c] = i + 1;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }
}
