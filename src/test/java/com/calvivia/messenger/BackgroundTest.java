/*
 * Robolectric test of the unseen-message notification and the icon badge across a trip to the
 * background. A peer texts the device number before it registers, so the text is waiting and
 * becomes the only unseen message. A chat with a different peer is then opened, which leaves that
 * message unseen. StandInServer starts once for the class and PushTest.device prepares each test.
 * Screens sent to the background are recorded in stopped, which after() hands to PushTest.close.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.helper.SQLiteHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * AppLifecycleTracker (registered by AppController): the notification of unseen messages when
 * the app goes to the background, cleared with the badge when it comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Filled by PushTest.toBackground. A screen that is brought back is removed first, so the set
     * holds only screens still stopped.
     */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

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
    public void unseenMessagesShowWhenTheAppLeavesAndClearWhenItComesBack() throws Exception {
        Peer.signIn("994501500001", "Bahruz").connect().sendText("994501500002", "direct", "Salam");
        // The second peer only signs in; it exists so that a chat can be opened with someone other
        // than the sender.
        Peer.signIn("994501500003", "Ceyhun");
        SignIn.register("994501500002", "Aysel");
        SQLiteHandler db = new SQLiteHandler(Screens.app());
        Screens.waitUntil("the waiting message", () -> db.getAllNotSeenMessagesCount() == 1);
        Screens.launch(ChatActivity.class, new Intent(Screens.app(), ChatActivity.class).putExtra("msisdn", "994501500003"));
        ActivityController<? extends Activity> chat = Screens.started.get(Screens.started.size() - 1);
        // While a screen is in front, the waiting message raises no notification.
        assertTrue(PushTest.notifications().isEmpty());

        PushTest.toBackground(stopped);
        Screens.waitUntil("the notification", () -> PushTest.notifications().size() == 1 && PushTest.badge() == 1);
        Notification notification = PushTest.notifications().get(0);
        // The title is the sender's number with a leading "+".
        assertEquals("+994501500001", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Salam", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        stopped.remove(chat);
        // Bringing the chat screen back to the front must clear both the notification and the
        // badge.
        chat.restart().resume();
        Screens.waitUntil("the notification gone", () -> PushTest.notifications().isEmpty() && PushTest.badge() == 0);
    }
}
