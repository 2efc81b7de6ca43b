package com.calvivia.messenger;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.GroupDetailsActivity;
import com.calvivia.messenger.activity.ImageViewerActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.ProfileActivity;
import com.calvivia.messenger.helper.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import static com.calvivia.messenger.Screens.controllerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact's profile reached from a chat's header, and blocking the contact there. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** The app's in and out sounds, as the media player of a device would find them. */
    @Before
    public void sounds() {
        for (String sound : new String[]{"sound_in", "sound_out"}) {
            Uri uri = Uri.parse("android.resource://" + Screens.app().getPackageName() + "/raw/" + sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Screens.app(), uri), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    @After
    public void closeApp() {
        Screens.closeApp();
    }

    @Test
    public void profileFromChatHeaderShowsContactAndGroupsInCommon() throws Exception {
        MainActivity main = SignIn.register("994501000001", "Aysel");
        Peer rashad = peer("994551000001", "Rashad");
        rashad.post("chat/updateProfile", "name", "Rashad", "picture", jpegDataUri());
        String avatar = rashad.post("users/myData").getJSONObject("payload").getString("AVATAR");
        rashad.post("chat/createGroup", "g_name", "Book club", "picture", "", "u_MSISDN[0]", "994501000001");
        send(rashad, "994501000001", "Salam");

        ChatActivity chat = openChat(main, "994551000001", "Book club");
        ProfileActivity profile = profileFrom(chat);
        TextView name = profile.findViewById(R.id.userNameLabel);
        Screens.waitUntil("the contact's name", () -> "@Rashad".contentEquals(name.getText()));
        assertEquals("+994551000001", ((TextView) profile.findViewById(R.id.msisdnLabel)).getText().toString());
        assertEquals("+994551000001", ((TextView) profile.findViewById(R.id.msisdnTxt)).getText().toString());
        assertEquals("1", ((TextView) profile.findViewById(R.id.commonGroupsCount)).getText().toString());
        ViewGroup groups = profile.findViewById(R.id.groupsList);
        assertEquals("Book club", ((TextView) groups.getChildAt(0).findViewById(R.id.groupName)).getText().toString());
        assertEquals("2 members", ((TextView) groups.getChildAt(0).findViewById(R.id.membersCountView)).getText().toString());

        profile.findViewById(R.id.profile_image_avatar).performClick();
        ImageViewerActivity viewer = Screens.next(ImageViewerActivity.class);
        assertTrue(viewer.getIntent().getStringExtra("imagePath").endsWith("/994501000001/"
                + new SessionManager(profile).getUuid() + "/" + avatar));
        Screens.assertNotLogged(new SessionManager(profile).getUuid(), "ProfileActivity", "ChatActivity", "ImageViewerActivity", "ChatsAdapter");

        profile.findViewById(R.id.msisdnHolder).performClick();
        Intent dial = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+994551000001", dial.getData().getSchemeSpecificPart());

        profile.findViewById(R.id.relativeLayout6).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.no_button).performClick();
        Screens.runPermissionRequests();
        Intent insert = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("+994551000001", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        profile.findViewById(R.id.relativeLayout6).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        Screens.runPermissionRequests();
        Intent edit = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, edit.getType());
        assertEquals("+994551000001", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        groups.getChildAt(0).performClick();
        GroupChatActivity groupChat = Screens.next(GroupChatActivity.class);
        groupChat.findViewById(R.id.toolbar_normal_view).performClick();
        GroupDetailsActivity details = Screens.next(GroupDetailsActivity.class);
        ViewGroup members = details.findViewById(R.id.memberList);
        Screens.waitUntil("the members", () -> members.getChildCount() >= 2);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < members.getChildCount(); i++) {
            TextView label = members.getChildAt(i).findViewById(R.id.txt_audio_name);
            if (label != null) {
                shown.add(label.getText().toString());
            }
        }
        assertTrue(shown.toString(), shown.contains("+994551000001"));
        assertTrue(shown.toString(), shown.contains(details.getString(R.string.you)));
    }

    @Test
    public void blockHidesChatInputAndDropsContactsMessagesUntilUnblocked() throws Exception {
        MainActivity main = SignIn.register("994501000002", "Aysel");
        Peer rashad = peer("994551000002", "Rashad");
        send(rashad, "994501000002", "Salam");
        ChatActivity chat = openChat(main, "994551000002", null);
        View input = chat.findViewById(R.id.messageInput);
        Screens.waitUntil("the open chat", () -> input.getVisibility() == View.VISIBLE);

        ProfileActivity blocking = profileFrom(chat);
        blocking.findViewById(R.id.blockHolder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        Screens.waitUntil("the block", () -> blocking.findViewById(R.id.unblockHolder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, blocking.findViewById(R.id.blockHolder).getVisibility());
        backToChat(blocking, chat);
        assertEquals(View.GONE, input.getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.blockedText).getVisibility());

        send(rashad, "994501000002", "while blocked");
        ProfileActivity unblocking = profileFrom(chat);
        unblocking.findViewById(R.id.unblockHolder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        Screens.waitUntil("the unblock", () -> unblocking.findViewById(R.id.blockHolder).getVisibility() == View.VISIBLE);
        backToChat(unblocking, chat);
        // what the chat shows from its own store, before the server's opponentData answer comes
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.blockedText).getVisibility());

        send(rashad, "994501000002", "after unblock");
        Screens.waitUntil("the message after the unblock", () -> shows(chat, "after unblock"));
        assertFalse(shows(chat, "while blocked"));
    }

    private Peer peer(String msisdn, String name) throws Exception {
        return Peer.signIn(msisdn, name).connect();
    }

    /** A text from the peer, sent once the server has taken it (its "ok" came back). */
    private static void send(Peer peer, String to, String text) throws Exception {
        int before = peer.received("ok").size();
        peer.sendText(to, "direct", text);
        Screens.waitUntil("the server's ok for " + text, () -> {
            try {
                return peer.received("ok").size() > before;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Brings the main screen back to the front (its chat list is fetched again) and opens the chat. */
    private ChatActivity openChat(MainActivity main, String msisdn, String groupName) {
        ActivityController<?> controller = controllerOf(main);
        controller.pause().resume();
        ListView list = main.findViewById(R.id.chat_list_view);
        Screens.waitUntil("the chats in the list", () -> row(list, "+" + msisdn) != null
                && (groupName == null || row(list, groupName) != null));
        row(list, "+" + msisdn).performClick();
        controller.pause();
        return Screens.next(ChatActivity.class);
    }

    /** The chat list's row that shows this name. */
    private static View row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** Taps the chat's header; the chat goes to the background as the profile comes up. */
    private ProfileActivity profileFrom(ChatActivity chat) {
        chat.findViewById(R.id.userData).performClick();
        controllerOf(chat).pause().stop();
        return Screens.next(ProfileActivity.class);
    }

    /** Leaves the profile with its "send message" entry, which goes back to the chat. */
    private void backToChat(ProfileActivity profile, ChatActivity chat) {
        rowShowing(profile.getWindow().getDecorView(), profile.getString(R.string.screen_send_message)).performClick();
        assertTrue(profile.isFinishing());
        controllerOf(profile).pause().stop().destroy();
        controllerOf(chat).restart().resume();
    }

    private static boolean shows(ChatActivity chat, String text) {
        ListView messages = chat.findViewById(R.id.listMessages);
        for (int i = 0; messages.getAdapter() != null && i < messages.getAdapter().getCount(); i++) {
            View row = messages.getAdapter().getView(i, null, messages);
            if (containsText(row, text)) {
                return true;
            }
        }
        return false;
    }

    /** The row (the label's parent, which takes the tap) that shows this label. */
    private static View rowShowing(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (View) view.getParent();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rowShowing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String jpegDataUri() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
