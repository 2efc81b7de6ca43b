/*
 * Tests that delete and clear conversations from the main list's long-press menu and from the
 * settings popup menus of direct and group chat screens. Each test connects peers that send texts,
 * registers the app user, and waits for the chat list rows. It then picks a menu item and presses
 * the positive button of the last confirmation shown. A deletion is checked by its effect after
 * the server's refresh: the row leaves the list, or the open chat screen finishes. Clearing is
 * checked by a marker text that replaces the messages. The phone book is ContactsTest's provider,
 * so its static contact list is shared with that class.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Delete a conversation (deleteCon, then the server's refresh) and clear its history (local only). */
@RunWith(RobolectricTestRunner.class)
public class DeleteChatTest {

    /**
     * The exact marker text, leading and trailing spaces included. It is compared with
     * contentEquals and also joined into a list row such as "Leyla:  Chat has been cleared ".
     */
    private static final String CLEARED = " Chat has been cleared ";

    @BeforeClass
    public static void server() throws Exception {
        // The server is started once for the class and shared by both tests.
        StandInServer.start();
    }

    @Before
    public void phoneBook() {
        // Emptied and installed again before each test, since its contact list is static.
        ContactsTest.PhoneBook.install();
    }

    @After
    public void closeScreens() {
        Screens.closeApp();
    }

    @Test
    public void longPressDeletesOneChatOnThisSideAndClearsAnother() throws Exception {
        ContactsTest.PhoneBook.add("Bahar", "0501000011");
        ContactsTest.PhoneBook.add("Leyla", "0501000012");
        Peer bahar = Peer.signIn("994501000011", "Bahar").connect();
        Peer leyla = Peer.signIn("994501000012", "Leyla").connect();
        MainActivity main = SignIn.register("994507000011", "Aysel");
        bahar.sendText("994507000011", "direct", "Salam");
        // Each wait lists the rows in the order the main list must show them, so the chat with the
        // latest text comes first.
        ChatListTest.awaitRows(main, "Bahar: Salam (1)");
        leyla.sendText("994507000011", "direct", "Hi");
        ChatListTest.awaitRows(main, "Leyla: Hi (1)", "Bahar: Salam (1)");

        // held, not tapped: the menu opens and the chat does not
        Screens.longPress(ChatListTest.chatRow(main, "Bahar"));
        // A long press must not start any screen, so the queue of started intents stays empty.
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
        // The delete item sits in the dialog the long press opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_view).performClick();
        confirm();
        ChatListTest.awaitRows(main, "Leyla: Hi (1)");
        // Bahar asks the server for her copy of the direct chat with Aysel; the answer comes back
        // as a Messages event.
        bahar.emit("getNewMessages", new JSONObject().put("Omsisdn", "994507000011").put("target", "direct").put("id", 0));
        Screens.waitUntil("Bahar's copy", () -> !received(bahar, "Messages").isEmpty());
        // The kept message is the first entry of payload.result in Bahar's first Messages reply.
        JSONObject kept = received(bahar, "Messages").get(0).getJSONObject("payload").getJSONArray("result").getJSONObject(0);
        assertEquals("Salam", kept.getString("message"));
        // An empty delete array on Bahar's copy shows the deletion stayed on Aysel's side.
        assertEquals(0, kept.getJSONArray("delete").length());

        // This time the long press goes to the row directly rather than through Screens.longPress.
        ChatListTest.chatRow(main, "Leyla").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.clear_chat_view).performClick();
        confirm();
        // A cleared chat keeps its row, now ending in the marker and with no unread count.
        ChatListTest.awaitRows(main, "Leyla: " + CLEARED);
    }

    @Test
    public void chatMenusClearAndDeleteDirectAndGroupChats() throws Exception {
        ContactsTest.PhoneBook.add("Bahar", "0501000013");
        Peer bahar = Peer.signIn("994501000013", "Bahar").connect();
        MainActivity main = SignIn.register("994507000013", "Aysel");
        bahar.sendText("994507000013", "direct", "Salam");
        ChatListTest.awaitRows(main, "Bahar: Salam (1)");

        ChatListTest.chatRow(main, "Bahar").performClick();
        ChatActivity chat = Screens.next(ChatActivity.class);
        chat.findViewById(R.id.settingBtn).performClick();
        // The settings button opens a popup menu, and its items are found by their localised
        // titles.
        clickMenuItem(chat, chat.getString(R.string.menu_clear_conversation));
        confirm();
        // Each poll lays out the message list again, so the marker appears as soon as the adapter
        // holds it.
        Screens.waitUntil("the cleared marker", () -> shows(chat.findViewById(R.id.listMessages), CLEARED));
        assertFalse(shows(chat.findViewById(R.id.listMessages), "Salam"));

        chat.findViewById(R.id.settingBtn).performClick();
        clickMenuItem(chat, chat.getString(R.string.menu_delete_conversation));
        confirm();
        // Deleting does not close the screen by itself; it finishes only once the server's refresh
        // arrives.
        Screens.waitUntil("the chat closes on the server's refresh", chat::isFinishing);
        // Finishing only marks the screen. Destroying it before the main list is checked mirrors
        // what the system would do.
        destroyFinished();
        // No expected rows means the list must end up empty.
        ChatListTest.awaitRows(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyMessage).getVisibility());

        // Bahar creates a group with Aysel as its only listed member and reads the new group's id
        // from payload.chatGroupId.
        String group = bahar.post("chat/createGroup", "g_name", "Team", "picture", "", "u_MSISDN[0]", "994507000013")
                .getJSONObject("payload").getString("chatGroupId");
        bahar.sendText(group, "group", "Hello team");
        // The list is refreshed by hand before the group's row is awaited.
        ChatListTest.pullToRefresh(main);
        ChatListTest.awaitRows(main, "Team [group]: Hello team (1)");
        ChatListTest.chatRow(main, "Team").performClick();
        GroupChatActivity groupChat = Screens.next(GroupChatActivity.class);
        groupChat.findViewById(R.id.settingBtn).performClick();
        clickMenuItem(groupChat, groupChat.getString(R.string.menu_clear_chat_history));
        confirm();
        Screens.waitUntil("the cleared marker", () -> shows(groupChat.findViewById(R.id.listMessages), CLEARED));
        assertFalse(shows(groupChat.findViewById(R.id.listMessages), "Hello team"));
        groupChat.findViewById(R.id.settingBtn).performClick();
        clickMenuItem(groupChat, groupChat.getString(R.string.menu_delete_conversation));
        confirm();
        Screens.waitUntil("the group chat closes on the server's refresh", groupChat::isFinishing);
        destroyFinished();
        ChatListTest.awaitRows(main);
    }

    /** Takes the screens the app has finished through their end, as the system does. */
    private static void destroyFinished() {
        // Every screen started during the test is checked. Ones already destroyed are skipped, so
        // no controller is destroyed twice.
        for (ActivityController<? extends Activity> screen : Screens.started) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                // The lifecycle steps run in the order the system uses: pause, then stop, then
                // destroy.
                screen.pause().stop().destroy();
            }
        }
    }

    /** Presses the positive button of the confirmation the app shows last. */
    private static void confirm() {
        // The last dialog must be the support library's AlertDialog, or the cast fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close keeps the next step from finding this same dialog as the
        // latest one.
        Screens.waitUntil("the confirmation to close", () -> !dialog.isShowing());
    }

    /** Picks the item with this title from the popup menu the screen has open. */
    private static void clickMenuItem(Activity activity, String title) {
        // A popup menu is shown in a window of its own, so it is looked for among the window
        // manager's views and not in the activity's view tree.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View window : windows.getViews()) {
            ListView list = ChatListTest.find(window, ListView.class);
            // Windows without a list, or whose list has no adapter, are skipped by the loop
            // condition.
            ListAdapter items = list == null ? null : list.getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++) {
                // Titles are compared with contentEquals because getTitle returns a CharSequence.
                // Adapter items that are not menu items are passed over.
                if (items.getItem(i) instanceof MenuItem && title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                    list.performItemClick(null, i, items.getItemId(i));
                    Screens.waitUntil("the menu to act", () -> true);
                    return;
                }
            }
        }
        // Reached when no open window holds a menu item with this title.
        throw new AssertionError("no open menu item " + title);
    }

    /** Whether a row of this list shows the text. */
    private static boolean shows(View list, String text) {
        // ContactsTest.rows lays the list out first, so only rows currently on screen are
        // searched.
        for (View row : ContactsTest.rows(list)) {
            if (showsText(row, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean showsText(View view, String text) {
        // A hidden view hides its whole subtree, so its children are never checked.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The match is exact, spaces included, which the padded CLEARED marker relies on.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<JSONObject> received(Peer peer, String event) {
        try {
            return peer.received(event);
        } catch (Exception e) {
            // Checked exceptions become assertion errors, so this helper can be used inside
            // waitUntil conditions.
            throw new AssertionError(e);
        }
    }
}
