/*
 * Tests the group details screen against a server that StandInServer.start brings up once for the
 * class. GroupTest helpers sign in, create groups and open chats, and Peer objects act as the
 * other members by posting to the server directly. Each test uses its own block of numbers, opens
 * GroupDetailsActivity from the chat header and reads roles off the member list through members.
 * It then checks both the screen and the server's groupDetails answer. Screen changes go through
 * forward and back, which drive the lifecycle by hand, and GroupTest.closeAll runs after every
 * test.
 */
package com.calvivia.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivia.messenger.activity.AddNewUserToGroupActivity;
import com.calvivia.messenger.activity.EditGroupActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.GroupDetailsActivity;
import com.calvivia.messenger.activity.ImageViewerActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.karumi.dexter.DexterActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;

import static com.calvivia.messenger.Screens.controllerOf;
import static com.calvivia.messenger.GroupTest.await;
import static com.calvivia.messenger.GroupTest.chooseItem;
import static com.calvivia.messenger.GroupTest.createGroup;
import static com.calvivia.messenger.GroupTest.newMessage;
import static com.calvivia.messenger.GroupTest.openGroupChat;
import static com.calvivia.messenger.GroupTest.peer;
import static com.calvivia.messenger.GroupTest.picture;
import static com.calvivia.messenger.GroupTest.received;
import static com.calvivia.messenger.GroupTest.roles;
import static com.calvivia.messenger.GroupTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group's details and what its owner, admins and members may do there (helpers shared with GroupTest). */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        GroupTest.closeAll();
    }

    @Test
    public void detailsListMembersRolesPhotoAndOwnerActions() throws Exception {
        Peer bob = peer("994552200001", "Bob");
        Peer cem = peer("994552200002", "Cem");
        MainActivity main = signIn("994552200000", bob, cem);
        String groupId = createGroup(main, "Divers", picture(main), bob, cem);
        // openGroupChat starts from the MainActivity that Screens.next returns after the group is
        // made, not from the signed-in instance.
        GroupDetailsActivity details = openDetails(openGroupChat(Screens.next(MainActivity.class), "Divers"));

        // members returns a TreeMap, so its toString is ordered by name and can be compared as one
        // string; the signed-in owner's row appears as "You".
        await("the members", () -> "{Bob=Member, Cem=Member, You=Owner}".equals(members(details).toString()));
        assertTrue(memberRow(details, "Bob").findViewById(R.id.btn_user_actions).isShown());
        assertTrue(memberRow(details, "Cem").findViewById(R.id.btn_user_actions).isShown());
        // On the owner's view, only the owner's own row hides the actions button, while the add
        // row and the edit and pause entries are present.
        assertFalse(memberRow(details, "You").findViewById(R.id.btn_user_actions).isShown());
        assertTrue(addMemberRow(details) != null);
        assertTrue(details.findViewById(R.id.editGroup).isShown());
        assertTrue(details.findViewById(R.id.pauseGroupHolder).isShown());
        assertEquals("Divers", ((TextView) details.findViewById(R.id.groupNameLabel)).getText().toString());

        // The photo tap must start ImageViewerActivity with an imagePath holding the group id as a
        // path segment. Cutting StandInServer.url("") off the front leaves the server path, which
        // must return a non-empty body.
        details.findViewById(R.id.group_image).performClick();
        Intent viewer = GroupTest.nextStarted(ImageViewerActivity.class.getName());
        String photo = viewer.getStringExtra("imagePath");
        assertTrue(photo.contains("/" + groupId + "/"));
        assertTrue(StandInServer.get(photo.substring(StandInServer.url("").length())).length() > 0);
    }

    @Test
    public void ownerRenamesGroupAndChangesItsPhoto() throws Exception {
        Peer bob = peer("994552200011", "Bob");
        Peer cem = peer("994552200012", "Cem");
        MainActivity main = signIn("994552200010", bob, cem);
        String groupId = createGroup(main, "Rowers", null, bob, cem);
        GroupDetailsActivity details = openDetails(openGroupChat(Screens.next(MainActivity.class), "Rowers"));
        details.findViewById(R.id.editGroup).performClick();
        EditGroupActivity edit = forward(details, EditGroupActivity.class);

        // refused at the permission prompt: the gallery does not open
        shadowOf(Screens.app()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.group_image).performClick();
        chooseItem(edit.getString(R.string.choosePhoto));
        // With both permissions denied, the menu choice starts DexterActivity instead of the
        // gallery. It is launched by hand so its permission result can be fed in.
        Intent request = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        DexterActivity prompt = Screens.launch(DexterActivity.class, request);
        ShadowActivity.PermissionsRequest asked = shadowOf(prompt).getLastRequestedPermission();
        // One PERMISSION_DENIED per requested permission, two in all, to match the camera and
        // storage permissions denied above.
        prompt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Idling the main looper lets the denial callbacks run before the started intents are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened;
        // Drains every intent started so far and asserts that none is a GET_CONTENT request.
        // Emptying the queue also means the later nextStarted call sees only starts made after the
        // grant.
        while ((opened = shadowOf(Screens.app()).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_GET_CONTENT.equals(opened.getAction()));
        }
        // After the grant, the same tap and menu path must reach the gallery;
        // Screens.runPermissionRequests is called between the menu choice and reading the gallery
        // intent.
        SignIn.grantPermissions();

        edit.findViewById(R.id.group_image).performClick();
        chooseItem(edit.getString(R.string.choosePhoto));
        Screens.runPermissionRequests();
        Intent gallery = GroupTest.nextStarted(Intent.ACTION_GET_CONTENT);
        // A picture file is returned as the gallery's result, which starts the upload that is
        // checked on each member's server view.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture(edit))));
        for (Peer member : new Peer[]{bob, cem}) {
            // The loop waits until each member's chatGroupAvatarToken differs from "0", the value
            // these tests take as no photo. Cem's number, uuid, the group id and that token then
            // build the chat/getGroupPhoto path, which must return a non-empty body.
            Screens.waitUntil("the photo at " + member.msisdn, () -> !"0".equals(details(member, groupId).optString("chatGroupAvatarToken")));
        }
        String token = details(cem, groupId).getString("chatGroupAvatarToken");
        assertTrue(StandInServer.get("chat/getGroupPhoto/" + cem.msisdn + "/" + cem.uuid + "/" + groupId + "/" + token).length() > 0);

        SQLiteHandler db = new SQLiteHandler(edit);
        // The local database must hold a non-"0" avatar before the delete, so deleting starts from
        // a stored photo.
        await("the new photo stored", () -> !"0".equals(db.getGroup(groupId).getAvatar()));
        edit.findViewById(R.id.group_image).performClick();
        chooseItem(edit.getString(R.string.deletePhoto));
        for (Peer member : new Peer[]{bob, cem}) {
            Screens.waitUntil("no photo at " + member.msisdn, () -> "0".equals(details(member, groupId).optString("chatGroupAvatarToken")));
        }

        ((EditText) edit.findViewById(R.id.groupNameEditText)).setText("Night Rowers");
        // button3 saves the new name. The edit screen finishing marks the save as done, and only
        // then does back return to the details screen.
        edit.findViewById(R.id.button3).performClick();
        Screens.waitUntil("the renamed group saved", edit::isFinishing);
        back(edit, details);
        for (Peer member : new Peer[]{bob, cem}) {
            assertEquals("Night Rowers", details(member, groupId).getString("chatGroupName"));
        }
        // The details screen shows the new name only after back has restarted and resumed it.
        await("the new name", () -> "Night Rowers".contentEquals(((TextView) details.findViewById(R.id.groupNameLabel)).getText()));
        // the group's and members' photo addresses carry the session's uuid: the screens log only the photos' names
        Screens.assertNotLogged(new SessionManager(edit).getUuid(), "GroupDetailsActivity", "GroupChatActivity");
    }

    @Test
    public void ownerAddsRemovesPromotesAndHandsOverOwnership() throws Exception {
        Peer bob = peer("994552200021", "Bob");
        Peer cem = peer("994552200022", "Cem");
        Peer dan = peer("994552200023", "Dan");
        MainActivity main = signIn("994552200020", bob, cem, dan);
        String groupId = createGroup(main, "Runners", null, bob, cem);
        GroupDetailsActivity details = openDetails(openGroupChat(Screens.next(MainActivity.class), "Runners"));
        // All three rows must be present before the add row is used, since addMemberRow takes the
        // first row without a name label.
        await("the members", () -> members(details).size() == 3);

        // Dan was signed in but left out at creation. He is picked in AddNewUserToGroupActivity
        // and confirmed with the dialog's yes button, and the add screen finishing marks the
        // request done.
        addMemberRow(details).performClick();
        AddNewUserToGroupActivity add = forward(details, AddNewUserToGroupActivity.class);
        await("dan to pick", () -> Screens.findText(add.getWindow().getDecorView(), "Dan") != null);
        GroupTest.clickRow(add, "Dan");
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        Screens.waitUntil("dan added", add::isFinishing);
        back(add, details);
        await("dan in the list", () -> "Member".equals(members(details).get("Dan")));

        // act opens the row's action menu and picks the menu item by its English text; each await
        // polls the list until the change reaches the screen.
        act(details, "Dan", "Remove user from group");
        await("dan gone", () -> !members(details).containsKey("Dan"));
        act(details, "Bob", "Make admin");
        await("bob an admin", () -> "Admin".equals(members(details).get("Bob")));
        act(details, "Cem", "Make Owner");
        // Handing over ownership turns the former owner into an Admin, so the pause entry, which
        // only owner views showed in these tests, is hidden.
        await("cem the owner", () -> "{Bob=Admin, Cem=Owner, You=Admin}".equals(members(details).toString()));
        assertFalse(details.findViewById(R.id.pauseGroupHolder).isShown());

        // The server's role per number agrees with the screen: 2 for Cem as owner, 1 for You and
        // Bob as admins, and -1 for Dan after removal. Both remaining peers must get the same map.
        String expected = "{994552200020=1, 994552200021=1, 994552200022=2, 994552200023=-1}";
        for (Peer member : new Peer[]{bob, cem}) {
            assertEquals(expected, roles(details(member, groupId)).toString());
        }
    }

    @Test
    public void memberLeavesGroup() throws Exception {
        Peer bob = peer("994552200031", "Bob");
        Peer cem = peer("994552200032", "Cem");
        MainActivity main = signIn("994552200030", bob, cem);
        String groupId = createGroup(main, "Skaters", null, bob, cem);
        GroupDetailsActivity details = openDetails(openGroupChat(Screens.next(MainActivity.class), "Skaters"));

        // After confirming the leave, the app returns to MainActivity and the local group list is
        // empty.
        details.findViewById(R.id.leaveGroupHolder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        MainActivity back = Screens.next(MainActivity.class);
        assertTrue(new SQLiteHandler(back).getMyGroups().isEmpty());
        // On the server the leaver is -1 and Bob now holds 2, the value the owner has in the
        // handover test.
        assertEquals("{994552200030=-1, 994552200031=2, 994552200032=0}", roles(details(bob, groupId)).toString());
        // Cem learns of the leave through a newMessage event whose payload message contains
        // "LeaveGroup".
        Screens.waitUntil("the leave notice", () -> received(cem, "newMessage").stream()
                .anyMatch(e -> e.optJSONObject("payload").optString("message").contains("LeaveGroup")));

        // Reopening the group shows the youLeftGroup note and hides the message input.
        GroupChatActivity chat = openGroupChat(back, "Skaters");
        assertEquals(chat.getString(R.string.youLeftGroup), ((TextView) chat.findViewById(R.id.pausedGroupTextView)).getText().toString());
        assertFalse(chat.findViewById(R.id.messageInput).isShown());
    }

    @Test
    public void ownerMutesAndPausesGroup() throws Exception {
        Peer bob = peer("994552200041", "Bob");
        Peer cem = peer("994552200042", "Cem");
        MainActivity main = signIn("994552200040", bob, cem);
        String groupId = createGroup(main, "Singers", null, bob, cem);
        GroupChatActivity chat = openGroupChat(Screens.next(MainActivity.class), "Singers");
        GroupDetailsActivity details = openDetails(chat);

        details.findViewById(R.id.muteNotificationHolder).performClick();
        Screens.waitUntil("the group muted", () -> ((CheckBox) details.findViewById(R.id.muteNotificationCheckBox)).isChecked());
        // The mute is read from the owner's own entry in Bob's server view, where it must be 1.
        assertEquals(1, member(details(bob, groupId), "994552200040").getInt("mute"));

        // togglePause waits for the entry to offer resume, which means the group is now paused;
        // Cem's view then reports chatGroupStatus 1.
        togglePause(details, R.string.resumeGroup);
        assertEquals(1, details(cem, groupId).getInt("chatGroupStatus"));
        // Bob's send still gets an ok event, but Cem must receive no newMessage carrying that text
        // while the group is paused.
        bob.sendText(groupId, "group", "still open?");
        Screens.waitUntil("bob's send answered", () -> !received(bob, "ok").isEmpty());
        back(details, chat);
        assertEquals(chat.getString(R.string.groupPaused), ((TextView) chat.findViewById(R.id.pausedGroupTextView)).getText().toString());
        assertFalse(chat.findViewById(R.id.messageInput).isShown());
        assertTrue(received(cem, "newMessage").stream().noneMatch(e -> "still open?".equals(e.optJSONObject("payload").optString("message"))));

        // Resuming is done from a freshly opened details screen. Afterwards Bob's next text
        // reaches Cem as a newMessage, and the chat shows its input again after back.
        GroupDetailsActivity again = openDetails(chat);
        togglePause(again, R.string.pauseGroup);
        bob.sendText(groupId, "group", "open again");
        newMessage(cem, "open again");
        back(again, chat);
        assertTrue(chat.findViewById(R.id.messageInput).isShown());
    }

    @Test
    public void memberWhoIsNotAdminCannotRemoveOthers() throws Exception {
        Peer bob = peer("994552200051", "Bob");
        Peer cem = peer("994552200052", "Cem");
        MainActivity main = signIn("994552200050", bob, cem);
        // Bob creates the group directly on the server, so the signed-in user joins as a plain
        // member and Bob is the owner.
        String groupId = bob.post("chat/createGroup", "g_name", "Chess", "picture", "",
                "u_MSISDN[0]", "+994552200050", "u_MSISDN[1]", cem.msisdn).getJSONObject("payload").getString("chatGroupId");
        // The member comes back to the app; the main screen asks for its chats again.
        controllerOf(main).pause().stop();
        controllerOf(main).restart().resume();
        GroupChatActivity chat = openGroupChat(main, "Chess");
        GroupDetailsActivity details = openDetails(chat);

        // For a plain member, no row shows an actions button, there is no add row, and the edit
        // and pause entries are hidden.
        await("the members", () -> "{Bob=Owner, Cem=Member, You=Member}".equals(members(details).toString()));
        for (String name : new String[]{"Bob", "Cem", "You"}) {
            assertFalse(memberRow(details, name).findViewById(R.id.btn_user_actions).isShown());
        }
        assertTrue(addMemberRow(details) == null);
        assertFalse(details.findViewById(R.id.editGroup).isShown());
        assertFalse(details.findViewById(R.id.pauseGroupHolder).isShown());

        // Bob promotes the user on the server. The details screen is closed and reopened so that
        // it reads the new role.
        bob.post("chat/makeAdmin", "chat_group_id", groupId, "make_adm_msisdn", "994552200050", "status", "1");
        back(details, chat);
        GroupDetailsActivity asAdmin = openDetails(chat);
        // memberRow returns null while the list is still filling, so the poll checks for null
        // before reading the button.
        await("the admin's actions", () -> memberRow(asAdmin, "Cem") != null
                && memberRow(asAdmin, "Cem").findViewById(R.id.btn_user_actions).isShown());
        // The admin right is withdrawn on the server while the reopened screen still shows the
        // button. The removal is then refused with a toast, and Cem stays at player_status 0.
        bob.post("chat/makeAdmin", "chat_group_id", groupId, "make_adm_msisdn", "994552200050", "status", "0");
        act(asAdmin, "Cem", "Remove user from group");
        Screens.waitUntil("the refusal", () -> "you can't remove user".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, member(details(bob, groupId), cem.msisdn).getInt("player_status"));
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the group chat's header, which opens the group's details. */
    private static GroupDetailsActivity openDetails(GroupChatActivity chat) {
        // The tap on toolbar_normal_view starts the details screen; forward then picks it up and
        // stops the chat.
        chat.findViewById(R.id.toolbar_normal_view).performClick();
        return forward(chat, GroupDetailsActivity.class);
    }

    /** The screen this one started comes up; this one goes to the background, as the system does it. */
    private static <T extends Activity> T forward(Activity from, Class<T> type) {
        // The new screen is fetched first, and only then is the old one paused and stopped. Its
        // controller stays usable, so back can later restart it.
        T next = Screens.next(type);
        controllerOf(from).pause().stop();
        return next;
    }

    /** The finished screen goes away and the one below comes back. */
    private static void back(Activity finished, Activity below) {
        // The lower screen goes through restart and resume, which the tests rely on to show
        // changes made while it was stopped, such as the new name or the paused note.
        finished.finish();
        controllerOf(finished).pause().stop().destroy();
        controllerOf(below).restart().resume();
    }

    /** Name -> role the details list for every member, ordered by name. */
    /** Each member row's name and role, "You" and the roles named in English whatever language the screen shows. */
    private static Map<String, String> members(GroupDetailsActivity details) {
        // The TreeMap keeps names sorted, giving a stable string such as {Bob=Member, Cem=Member,
        // You=Owner}.
        Map<String, String> members = new TreeMap<>();
        LinearLayout list = details.findViewById(R.id.memberList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_audio_name);
            // Rows without a txt_audio_name label, such as the add row, are skipped. A role text
            // matching none of the three strings is kept as shown.
            if (name != null) {
                String role = ((TextView) list.getChildAt(i).findViewById(R.id.member_type)).getText().toString();
                members.put(name.getText().toString().equals(details.getString(R.string.you)) ? "You" : name.getText().toString(),
                        role.equals(details.getString(R.string.member)) ? "Member"
                                : role.equals(details.getString(R.string.admin)) ? "Admin"
                                : role.equals(details.getString(R.string.owner)) ? "Owner" : role);
            }
        }
        return members;
    }

    private static View memberRow(GroupDetailsActivity details, String name) {
        LinearLayout list = details.findViewById(R.id.memberList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.txt_audio_name);
            // "You" is turned into the screen's you string before matching. The method returns
            // null when no row matches, and callers such as act would then throw.
            if (label != null && ("You".equals(name) ? details.getString(R.string.you) : name).contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The list's "add member" row (the one row that shows no member). */
    private static View addMemberRow(GroupDetailsActivity details) {
        LinearLayout list = details.findViewById(R.id.memberList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Takes the first row that has no name label and returns null when there is none, as
            // on a plain member's view.
            if (list.getChildAt(i).findViewById(R.id.txt_audio_name) == null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the member's action menu and picks the action. */
    private static void act(GroupDetailsActivity details, String name, String action) {
        memberRow(details, name).findViewById(R.id.btn_user_actions).performClick();
        chooseItem(action);
    }

    /** Taps pause / resume; waits until the entry offers the other state. */
    private static void togglePause(GroupDetailsActivity details, int nowOffered) {
        details.findViewById(R.id.pauseGroupHolder).performClick();
        // nowOffered is the label expected after the tap: resumeGroup once the group is paused,
        // pauseGroup once it is resumed.
        await("the group paused or resumed", () -> details.getString(nowOffered).contentEquals(
                ((TextView) details.findViewById(R.id.pauseGroupTxt)).getText()));
    }

    /** The group's details as the server gives them to this member. */
    private static JSONObject details(Peer member, String groupId) {
        try {
            // Posts as the given peer, and any failure becomes an AssertionError, so the lambdas
            // given to waitUntil and await can call it without a throws clause.
            return member.post("chat/groupDetails/", "chat_group_id", groupId).getJSONObject("payload");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject member(JSONObject details, String msisdn) throws Exception {
        // A linear scan of the users array by msisdn that throws AssertionError when the number is
        // absent.
        for (int i = 0; i < details.getJSONArray("users").length(); i++) {
            if (msisdn.equals(details.getJSONArray("users").getJSONObject(i).getString("msisdn"))) {
                return details.getJSONArray("users").getJSONObject(i);
            }
        }
        throw new AssertionError(msisdn + " not in the group");
    }
}
