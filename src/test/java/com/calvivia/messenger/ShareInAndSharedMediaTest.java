/*
 * Sends pictures, a video and text into the app as another app's share would, checks which of the
 * app's screens resolves the intent, and checks what then reaches a connected peer. Before each
 * test the device is set up with the message sounds, a gallery file provider (Gallery) and a phone
 * book provider (PhoneBook). After each test, Screens.closeApp ends the screens and sockets. The
 * shared media tests backdate five received photos in the app's database to months apart, then
 * read the grid's section titles by scrolling it, fold a section, long-press a photo and open one.
 * Most waits go through Screens.await, which lets delayed main-looper work come due and treats a
 * null or false result as "not yet".
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.GroupDetailsActivity;
import com.calvivia.messenger.activity.GroupSharedMediaViewActivity;
import com.calvivia.messenger.activity.ImageViewerActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.ProfileActivity;
import com.calvivia.messenger.activity.SelectContactToSendImage;
import com.calvivia.messenger.activity.SelectContactToSendLocationActivity;
import com.calvivia.messenger.activity.SharedMediaViewActivity;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.calvivia.messenger.Screens.await;
import static com.calvivia.messenger.Screens.nextIntent;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures, videos and text shared to the app from another app, and the chat's shared media screens with
 * their date sections.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareInAndSharedMediaTest {

    /**
     * Runs once, before any test in the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** The device: the app's message sounds play, and another app (a gallery) offers its files. */
    @Before
    public void device() {
        // Gives both raw sound resources 300 ms of media info, so playing them on message send and
        // receive finds a source.
        for (String sound : new String[]{"sound_in", "sound_out"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Screens.app(), Uri.parse("android.resource://"
                    + Screens.app().getPackageName() + "/raw/" + sound)), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // Both providers are registered again before each test, and the contact is cleared, so
        // only a test that sets PhoneBook.contact has a phone book entry.
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        PhoneBook.contact = null;
    }

    /** The app's process ends between tests: its screens close and its socket goes down. */
    @After
    public void closeApp() {
        // Runs after each test, including failed ones, so screens, sockets and the EventBus
        // default instance do not carry over into the next test.
        Screens.closeApp();
    }

    @Test
    public void sharedPictureGoesToTheChosenContactAndSharedTextSendsNothing() throws Exception {
        Peer peer = peer("994501130002");
        // The phone book holds the number with spaces, while the chooser row is later matched as
        // +994501130002, with no spaces.
        PhoneBook.contact = new String[]{"+994 50 113 00 02", "Murad"};
        MainActivity main = SignIn.register("994501130001", "Aysel");
        // The peer's text gives the app its one chat, which chats waits for.
        peer.sendText("994501130001", "direct", "Salam");
        chats(main, 1);

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Gallery.offer("beach.jpg", MediaMessagesTest.jpeg(1224, 1632, Color.RED)));
        // openShared also asserts that SelectContactToSendImage is the only screen the share
        // resolves to.
        SelectContactToSendImage chooser = (SelectContactToSendImage) openShared(share, SelectContactToSendImage.class);
        choose(chooser, "+994501130002");

        // last returns null until the peer has a newMessage whose m_type is 1; await keeps polling
        // while it is null.
        JSONObject sent = await("the picture at the peer", () -> last(peer, 1));
        assertEquals("direct", sent.getString("target"));
        // The app opens the chat after sending; bringing it up also takes its intent off the
        // started queue before the next share.
        Screens.next(ChatActivity.class);

        // a file manager shares a file:// link, which has no resolver type: the name's extension tells
        File file = new File(Screens.app().getExternalCacheDir(), "dune.jpg");
        Files.copy(MediaMessagesTest.jpeg(800, 600, Color.GREEN).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The count before this share, so the new message is the one at index photos.
        int photos = peer.received("newMessage").size();
        share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        choose(openShared(share, SelectContactToSendImage.class), "+994501130002");
        await("the second picture at the peer", () -> peer.received("newMessage").size() > photos);
        assertEquals(1, peer.received("newMessage").get(photos).getJSONObject("payload").getInt("m_type"));
        Screens.next(ChatActivity.class);

        int received = peer.received("newMessage").size();
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "geo:40.4093,49.8671");
        Activity location = openShared(text, SelectContactToSendLocationActivity.class);
        // Two seconds of main-looper time pass, so delayed work the screen posted would come due
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(!location.isFinishing());
        // The text share sent nothing: the peer's newMessage count is unchanged.
        assertEquals(received, peer.received("newMessage").size());
        // a share that carries no extras at all opens the screen too
        assertTrue(!openShared(new Intent(Intent.ACTION_SEND).setType("text/plain"), SelectContactToSendLocationActivity.class).isFinishing());
    }

    @Test
    public void sharedVideoGoesToTheChosenGroup() throws Exception {
        MainActivity main = SignIn.register("994501130011", "Aysel");
        Peer peer = peer("994501130012");
        peer.sendText("994501130011", "direct", "Salam");
        // The group is created after the peer's text, so with both the app's list should show two
        // chats.
        String group = createGroup(peer, "994501130011", "Family");
        chats(main, 2);

        // ACTION_SEND_MULTIPLE with a list holding a single mp4.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Gallery.offer("clip.mp4", MediaMessagesTest.fixture("clip.mp4"))));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        SelectContactToSendImage chooser = (SelectContactToSendImage) openShared(share, SelectContactToSendImage.class);
        choose(chooser, "Family");

        // Waits for the peer's newest newMessage whose m_type is 4.
        JSONObject sent = await("the video in the group", () -> last(peer, 4));
        assertEquals(group, sent.getString("to"));
        // Bytes 4 to 7 of an MP4 file hold its first box type, "ftyp", so this checks the uploaded
        // file is the video.
        assertEquals("ftyp", new String(MediaMessagesTest.download(sent.getString("message")), 4, 4, StandardCharsets.US_ASCII));
        Screens.next(GroupChatActivity.class);
    }

    @Test
    public void chatsSharedMediaIsSectionedByDateAndOpens() throws Exception {
        MainActivity main = SignIn.register("994501130021", "Aysel");
        Peer peer = peer("994501130022");
        peer.sendText("994501130021", "direct", "Salam");
        chats(main, 1);
        ListView list = main.findViewById(R.id.chat_list_view);
        // The first row of the chat list, which is the only chat here.
        list.getChildAt(0).performClick();
        ChatActivity chat = Screens.next(ChatActivity.class);
        List<String> photos = receivePhotos(chat, peer, "994501130021", "direct");

        chat.findViewById(R.id.userData).performClick();
        ProfileActivity profile = Screens.next(ProfileActivity.class);
        profile.findViewById(R.id.sharedMediaHolder).performClick();
        SharedMediaViewActivity media = Screens.next(SharedMediaViewActivity.class);

        // Five photos aged 0, 1, 2, 3 and 5 months give five sections, one photo in each.
        assertEquals(expectedSections(), sections(media));
        RecyclerView grid = media.findViewById(R.id.sharedMediaList);
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // the first section folds and stays folded while the grid binds its headers again
        int items = grid.getAdapter().getItemCount();
        // After scrolling to the top, child 0 is the first section's header.
        grid.getChildAt(0).findViewById(R.id.toggle_button_section).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expectedSections(), sections(media));
        // The first section holds one photo, so folding it drops the adapter's count by exactly
        // one while its header stays.
        assertEquals(items - 1, grid.getAdapter().getItemCount());
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the same header again unfolds the section and restores the count.
        grid.getChildAt(0).findViewById(R.id.toggle_button_section).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(items, grid.getAdapter().getItemCount());

        heldPhotoOpensNothing(grid);
        // Child 1 is the first photo under the first header, the newest one, which is why its path
        // ends with the first id.
        grid.getChildAt(1).findViewById(R.id.image).performClick();
        // nextIntent skips any other started activity until an ImageViewerActivity intent shows
        // up.
        Intent open = nextIntent(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(ImageViewerActivity.class.getName()));
        assertTrue(open.getStringExtra("imagePath").endsWith("/" + photos.get(0)));
    }

    @Test
    public void groupsSharedMediaIsSectionedByDateAndOpens() throws Exception {
        MainActivity main = SignIn.register("994501130031", "Aysel");
        Peer peer = peer("994501130032");
        String group = createGroup(peer, "994501130031", "Family");
        chats(main, 1);
        ListView list = main.findViewById(R.id.chat_list_view);
        list.getChildAt(0).performClick();
        GroupChatActivity chat = Screens.next(GroupChatActivity.class);
        List<String> photos = receivePhotos(chat, peer, group, "group");

        // A click on the group chat's toolbar opens the group's details.
        chat.findViewById(R.id.toolbar_normal_view).performClick();
        GroupDetailsActivity details = Screens.next(GroupDetailsActivity.class);
        details.findViewById(R.id.sharedMediaHolder).performClick();
        GroupSharedMediaViewActivity media = Screens.next(GroupSharedMediaViewActivity.class);

        assertEquals(expectedSections(), sections(media));
        RecyclerView grid = media.findViewById(R.id.sharedMediaList);
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The group grid gets the same long-press check, but no folding.
        heldPhotoOpensNothing(grid);
        grid.getChildAt(1).findViewById(R.id.image).performClick();
        Intent open = nextIntent(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(ImageViewerActivity.class.getName()));
        assertTrue(open.getStringExtra("imagePath").endsWith("/" + photos.get(0)));
    }

    // ---- shared media: photos that came months apart

    /** A photo held (its menu) is not opened too when the finger lifts; the photos' addresses stay out of the log. */
    private static void heldPhotoOpensNothing(RecyclerView grid) {
        // The press lasts past the long-press timeout before the finger lifts.
        Screens.longPress(grid.getChildAt(1).findViewById(R.id.image));
        Intent started;
        // Drains every activity started since the press; none of them may be the image viewer.
        while ((started = shadowOf(Screens.app()).getNextStartedActivity()) != null) {
            assertTrue(started.toString(), started.getComponent() == null
                    || !started.getComponent().getClassName().equals(ImageViewerActivity.class.getName()));
        }
        // The session uuid, which photo addresses carry, must not appear in the logs of any of
        // these three tags.
        Screens.assertNotLogged(new SessionManager(grid.getContext()).getUuid(),
                "MessagesAdapter", "GroupMessageAdapter", "SectionedExpandableGrid");
    }

    /**
     * There is no photo aged 4 months, so the 5-month photo is the only one in the "Older"
     * section.
     */
    private static final int[] MONTHS_AGO = {0, 1, 2, 3, 5};

    /**
     * The peer sends one photo for each age; the app keeps them with the times they would have had (the
     * stand-in server stamps messages with the present): the last day of their month, as a month later may
     * not have that day. Returns the ids, newest first.
     */
    private List<String> receivePhotos(Activity chat, Peer peer, String to, String target) throws Exception {
        ListView rows = chat.findViewById(R.id.listMessages);
        List<String> ids = new ArrayList<>();
        // Each upload waits for a new row in the chat before the next one, so the ids come back in
        // MONTHS_AGO order, newest first.
        for (int age : MONTHS_AGO) {
            int shown = rows.getAdapter().getCount();
            ids.add(peer.upload("photo", to, target, MediaMessagesTest.jpeg(60, 40, Color.BLUE)).getJSONObject("payload").getString("_id"));
            await("the photo in the chat", () -> rows.getAdapter().getCount() > shown);
        }
        SQLiteHandler db = new SQLiteHandler(chat);
        // Times are written in UTC with a literal Z, matching the form the test writes back into
        // the database.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < MONTHS_AGO.length; i++) {
            Calendar when = Calendar.getInstance();
            // The day is set to 1 before moving back, so the month shift starts from a day every
            // month has. Example: on 15 May, age 2 goes 1 May, then 1 March, then 31 March; age 0
            // stays at 1 May. The time of day is kept from now.
            when.set(Calendar.DAY_OF_MONTH, 1);
            when.add(Calendar.MONTH, -MONTHS_AGO[i]);
            when.set(Calendar.DAY_OF_MONTH, MONTHS_AGO[i] == 0 ? 1 : when.getActualMaximum(Calendar.DAY_OF_MONTH));
            Message message = db.getMessage(ids.get(i));
            message.setTime(format.format(when.getTime()));
            // Writes the backdated time into the app's database, which the shared media screens
            // read.
            db.updateMessageDate(message);
        }
        return ids;
    }

    private static List<String> expectedSections() {
        // Full English month names. Example: in May the expected list is Recent, Last month,
        // March, February, Older.
        SimpleDateFormat month = new SimpleDateFormat("MMMM", Locale.US);
        Calendar twoAgo = Calendar.getInstance();
        twoAgo.set(Calendar.DAY_OF_MONTH, 1);
        twoAgo.add(Calendar.MONTH, -2);
        Calendar threeAgo = Calendar.getInstance();
        threeAgo.set(Calendar.DAY_OF_MONTH, 1);
        threeAgo.add(Calendar.MONTH, -3);
        return Arrays.asList("Recent", "Last month", month.format(twoAgo.getTime()), month.format(threeAgo.getTime()), "Older");
    }

    /** The section titles, top to bottom, as the user sees them scrolling down the grid. */
    private static List<String> sections(Activity media) {
        RecyclerView grid = media.findViewById(R.id.sharedMediaList);
        // A LinkedHashSet keeps the titles in the order they are first seen and drops a header
        // that stays on screen over several scroll steps.
        Set<String> titles = new LinkedHashSet<>();
        // Scrolls to each position in turn, so every header is laid out at least once.
        for (int position = 0; position < grid.getAdapter().getItemCount(); position++) {
            grid.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView title = grid.getChildAt(i).findViewById(R.id.text_section);
                if (title != null) {
                    titles.add(title.getText().toString());
                }
            }
        }
        return new ArrayList<>(titles);
    }

    // ---- share-in: another app's files

    /** Another app's file provider: it hands out content:// links to its files, with their names and types. */
    public static class Gallery extends EmptyProvider {
        /**
         * The authority the provider is registered under in device(), which offer's links carry.
         */
        static final String AUTHORITY = "com.example.gallery.files";

        static Uri offer(String name, File content) throws Exception {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
            file.getParentFile().mkdirs();
            Files.copy(content.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
        }

        private static File file(Uri uri) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), uri.getLastPathSegment());
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the name alone: any name not ending in .mp4 is reported as
            // image/jpeg.
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Opens the file read-only whatever mode is asked for; any failure is thrown as
                // IllegalArgumentException.
                return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the projection and always returns one row with the file's display name and
            // its size in bytes.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }
    }

    /** The phone book, with one contact (number and name) when a test puts one in. */
    public static class PhoneBook extends EmptyProvider {
        /**
         * The number and the name, in that order; null means the phone book is empty.
         */
        static String[] contact;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a query on the phone numbers URI gets a row; any other query gets an empty
            // cursor with the asked columns.
            if (contact != null && uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // NUMBER and DISPLAY_NAME columns come from the contact, and every other asked
                    // column gets 1.
                    row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? contact[0]
                            : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(projection[i]) ? contact[1] : 1;
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /** The share sheet: the intent resolves to this screen of the app (its manifest filter), which opens with it. */
    private static Activity openShared(Intent share, Class<? extends Activity> type) {
        // Resolves the share the way the system's share sheet would, against the app's manifest
        // filters.
        List<ResolveInfo> targets = Screens.app().getPackageManager().queryIntentActivities(share, 0);
        assertEquals(1, targets.size());
        assertEquals(type.getName(), targets.get(0).activityInfo.name);
        // setClassName changes the share intent itself into an explicit intent for the screen,
        // which is then launched with it.
        return Screens.launch(type, share.setClassName(Screens.app(), type.getName()));
    }

    /** Taps the row of the chooser's list that shows this text. */
    private static void choose(Activity chooser, String shown) {
        ViewGroup list = chooser.findViewById(R.id.contact_list);
        // Returns the row once a row showing the text is laid out; null tells await to keep
        // waiting while the list loads.
        View row = await("the row " + shown, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), shown)) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
        row.performClick();
    }

    private static boolean shows(View view, String text) {
        // Unlike Screens.findText, this does not require the TextView to be shown.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- the app's screens

    /** The app reloads its chat list (as on coming back to it) until it shows this many chats. */
    private static void chats(MainActivity main, int count) {
        for (ActivityController<? extends Activity> controller : Screens.started) {
            if (controller.get() == main) {
                // Pausing and resuming the main screen makes it load its chat list again.
                controller.pause().resume();
            }
        }
        ListView chats = main.findViewById(R.id.chat_list_view);
        // Counts laid-out row views, so the wait ends once at least count rows are on screen.
        await(count + " chats in the list", () -> chats.getChildCount() >= count);
    }

    // ---- the peer's side

    private Peer peer(String msisdn) throws Exception {
        return Peer.signIn(msisdn, "Murad").connect();
    }

    /** The peer's group; its socket is bound to its number first (an emit of its own), so the group's messages reach it. */
    private static String createGroup(Peer peer, String member, String name) throws Exception {
        // An emit of the peer's own, answered by chatList, binds its socket to its number before
        // the group exists.
        peer.emit("getChatList", new JSONObject());
        await("the peer online", () -> peer.received("chatList").size() > 0);
        // The group is created with the app's user as its one listed member and an empty picture;
        // the server's chatGroupId is returned.
        return peer.post("chat/createGroup", "g_name", name, "u_MSISDN[0]", member, "picture", "")
                .getJSONObject("payload").getString("chatGroupId");
    }

    private static JSONObject last(Peer peer, int type) throws Exception {
        List<JSONObject> received = peer.received("newMessage");
        // Scans from newest to oldest and returns the first payload with the wanted m_type, or
        // null if there is none yet, which await takes as "not yet".
        for (int i = received.size() - 1; i >= 0; i--) {
            JSONObject payload = received.get(i).getJSONObject("payload");
            if (payload.getInt("m_type") == type) {
                return payload;
            }
        }
        return null;
    }
}
