/*
 * Checks that group pushes the server recorded for this device's Firebase token update what the
 * app shows once they are passed to PushTest.deliver. Each test registers a user with
 * SignIn.register and keeps the token. A Peer owner then creates the group "Aile" with that user,
 * posts a change as the owner and delivers the first push of the matching type before polling the
 * screen. The token, owner and group fields are per-test state set by groupCreatedFor, and before
 * and after call PushTest.device and PushTest.close.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertFalse;

/**
 * CreateGroup, AddUser / RemoveUser and PauseGroup pushes that the stand-in server recorded for
 * this install, handed to the app's FirebaseMessageService while the chat list or the group's
 * chat is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupPushTest {

    /**
     * Handed to PushTest.close after every test.
     */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /**
     * Selects this install's recorded pushes in PushTest.pushes.
     */
    private String token;
    private Peer owner;
    private String group;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void before() {
        PushTest.device();
    }

    @After
    public void after() {
        PushTest.close(stopped);
    }

    @Test
    public void createGroupPushListsTheGroup() throws Exception {
        MainActivity main = groupCreatedFor("994501400001", "994501400002");
        // The list must not show the group before delivery, so it is the push, not sign-in, that
        // lists it.
        assertFalse(PushTest.shows(main, "Aile"));

        // Asks for one recorded CreateGroup push for this token and delivers the first.
        PushTest.deliver(PushTest.pushes(token, "CreateGroup", 1).get(0));

        Screens.waitUntil("the group in the chat list", () -> PushTest.shows(main, "Aile"));
    }

    @Test
    public void addAndRemoveUserPushesRefreshTheOpenGroupChat() throws Exception {
        GroupChatActivity chat = openGroup("994501400011", "994501400012");
        // The member count is read as the number followed by the screen's members string, for
        // example "2 " plus that text.
        Screens.waitUntil("two members", () -> PushTest.shows(chat, "2 " + chat.getString(R.string.members)));
        // Ceyhun must be signed in before the owner can add his number.
        Peer.signIn("994501400013", "Ceyhun");

        owner.post("chat/addUser", "chat_group_id", group, "added_MSISDN", "994501400013");
        PushTest.deliver(PushTest.pushes(token, "AddUser", 1).get(0));
        Screens.waitUntil("three members", () -> PushTest.shows(chat, "3 " + chat.getString(R.string.members)));

        // The signed-in user is the one removed, so the open chat must show the youLeftGroup note
        // and hide its input.
        owner.post("chat/removeUser", "chat_group_id", group, "removed_msisdn", "994501400011");
        PushTest.deliver(PushTest.pushes(token, "RemoveUser", 1).get(0));
        Screens.waitUntil("the left group note", () -> PushTest.shows(chat, chat.getString(R.string.youLeftGroup))
                && !chat.findViewById(R.id.messageInput).isShown());
    }

    @Test
    public void pauseGroupPushShowsTheOpenGroupChatPaused() throws Exception {
        GroupChatActivity chat = openGroup("994501400021", "994501400022");
        Screens.waitUntil("the message input", () -> chat.findViewById(R.id.messageInput).isShown());

        // Pausing with status "1" precedes delivery; the chat must then show groupPaused and hide
        // its input.
        owner.post("chat/pause", "chat_group_id", group, "status", "1");
        PushTest.deliver(PushTest.pushes(token, "PauseGroup", 1).get(0));

        Screens.waitUntil("the paused note", () -> PushTest.shows(chat, chat.getString(R.string.groupPaused))
                && !chat.findViewById(R.id.messageInput).isShown());
    }

    /** The number signed in on the chat list, and a group "Aile" its owner made with it. */
    private MainActivity groupCreatedFor(String msisdn, String ownerMsisdn) throws Exception {
        MainActivity main = SignIn.register(msisdn, "Aysel");
        token = FirebaseInstanceId.getInstance().getToken();
        owner = Peer.signIn(ownerMsisdn, "Bahruz");
        group = owner.post("chat/createGroup", "g_name", "Aile", "u_MSISDN[0]", msisdn)
                .getJSONObject("payload").getString("chatGroupId");
        return main;
    }

    /** The group's chat, opened from its row in the chat list once the CreateGroup push listed it. */
    private GroupChatActivity openGroup(String msisdn, String ownerMsisdn) throws Exception {
        MainActivity main = groupCreatedFor(msisdn, ownerMsisdn);
        PushTest.deliver(PushTest.pushes(token, "CreateGroup", 1).get(0));
        Screens.waitUntil("the group in the chat list", () -> PushTest.shows(main, "Aile"));
        View row = Screens.findText(main.findViewById(R.id.chat_list_view), "Aile");
        // Walks up from the matched text to the ListView's direct child, the row view that takes
        // the click.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        GroupChatActivity chat = Screens.next(GroupChatActivity.class);
        // Waits until the chat header shows the group's name before handing the chat back.
        Screens.waitUntil("the group's name", () -> "Aile".contentEquals(((TextView) chat.findViewById(R.id.group_name)).getText()));
        return chat;
    }
}
