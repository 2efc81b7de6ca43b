/*
 * Robolectric tests of the contact list, run against a server started once for the class. Before
 * each test an in-memory contacts provider is installed, and every screen is closed after each
 * test. A test signs peers in, fills the phone book and registers the app user. It then waits
 * until the local database marks a peer's number as an app user, opens the contact list from the
 * main screen, and reads or clicks the list's laid-out rows. PhoneBook keeps its contacts in a
 * static list that every test shares, so install empties it each time.
 */
package com.calvivia.messenger;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.SelectContactActivity;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact sync (phone book to isRegistered) and a new chat from the contact list. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Static and run once for the class, so every test here talks to the same running server.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void phoneBook() {
        // The provider's contact list is static and would otherwise keep the previous test's
        // entries.
        PhoneBook.install();
    }

    @After
    public void closeScreens() {
        Screens.closeApp();
    }

    /**
     * The expected rows show each number in international form with a leading plus: "055 050 12
     * 34" becomes +994550501234. "Short" (12345) gets no row at all. The provider returns names
     * sorted as Bahar, Kamal, Leyla, Short, yet the expected list puts the two registered contacts
     * before Kamal.
     */
    @Test
    public void syncStoresNormalisedNumbersOnceAndMarksRegistered() throws Exception {
        Peer.signIn("994550501234", "Bahar");
        Peer.signIn("994511234567", "Leyla");
        PhoneBook.add("Bahar", "055 050 12 34");
        PhoneBook.add("Leyla", "051-123-45-67");
        PhoneBook.add("Kamal", "+994 70 111 22 33");
        PhoneBook.add("Short", "12345");
        MainActivity main = SignIn.register("994507770001", "Aysel");
        // Reading rows before this reply is stored would show Leyla with an invite button, so the
        // test waits on her number first.
        awaitRegistered("994511234567");

        SelectContactActivity contacts = openContacts(main);
        assertEquals(Arrays.asList(
                "Bahar +994550501234 registered",
                "Leyla +994511234567 registered",
                "Kamal +994701112233 invite"), contactRows(contacts));
    }

    @Test
    public void newChatOpensARegisteredContactAndInvitesOthersBySms() throws Exception {
        Peer.signIn("994503334455", "Bahar");
        PhoneBook.add("Bahar", "0503334455");
        PhoneBook.add("Kamal", "0701112233");
        MainActivity main = SignIn.register("994507770002", "Aysel");
        awaitRegistered("994503334455");
        SelectContactActivity contacts = openContacts(main);

        // The invite button asks for confirmation in a dialog; pressing its yes button is what
        // starts the SMS screen.
        contactRow(contacts, "Kamal").findViewById(R.id.invite_btn).performClick();
        Dialog invite = ShadowDialog.getLatestDialog();
        invite.findViewById(R.id.yes_button).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call for the chat
        // sees the chat intent and not this SMS one.
        Intent sms = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS goes to the international form of "0701112233", with the plus.
        assertEquals("smsto:+994701112233", sms.getDataString());
        assertEquals(contacts.getString(R.string.tryThisApp), sms.getStringExtra("sms_body"));

        contactRow(contacts, "Bahar").performClick();
        Intent chat = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the bare number, without the plus that the row shows.
        assertEquals("994503334455", chat.getStringExtra("msisdn"));
        // Picking a contact also finishes the contact list.
        assertTrue(contacts.isFinishing());
    }

    /** Waits until the isRegistered reply has marked this number as a user of the app. */
    static void awaitRegistered(String msisdn) {
        // A new handler is made on the application context and reads the same database the app
        // writes to.
        SQLiteHandler db = new SQLiteHandler(Screens.app());
        Screens.waitUntil("the isRegistered reply for " + msisdn, () -> {
            User user = db.getUser(msisdn);
            // An id above zero is what the test treats as "registered"; the condition is polled
            // until it holds or Screens.waitUntil gives up.
            return user.getId() > 0;
        });
    }

    /** The contact list, opened from the main screen's menu as a user starts a new chat. */
    static SelectContactActivity openContacts(MainActivity main) {
        main.findViewById(R.id.selectContact).performClick();
        // The new screen is brought up first, because the permission requests run next are the
        // ones that screen has made.
        SelectContactActivity contacts = Screens.next(SelectContactActivity.class);
        Screens.runPermissionRequests();
        return contacts;
    }

    /** What each row of the contact list shows: name, number, and whether it offers an invite. */
    static List<String> contactRows(SelectContactActivity contacts) {
        List<String> rows = new ArrayList<>();
        for (View row : rows(contacts.findViewById(R.id.contact_list_view))) {
            // Each row is read as "name number label", for example "Bahar +994550501234
            // registered". The label depends only on whether the invite button is visible.
            rows.add(text(row, R.id.txt_audio_name) + " " + text(row, R.id.msisdn_view) + " "
                    + (row.findViewById(R.id.invite_btn).getVisibility() == View.VISIBLE ? "invite" : "registered"));
        }
        return rows;
    }

    static View contactRow(SelectContactActivity contacts, String name) {
        for (View row : rows(contacts.findViewById(R.id.contact_list_view))) {
            if (text(row, R.id.txt_audio_name).equals(name)) {
                return row;
            }
        }
        // The message lists every row on screen, so a wrong name or a missing row is visible in
        // the failure.
        throw new AssertionError("no contact row " + name + " in " + contactRows(contacts));
    }

    /** The rows a list view shows, laid out as on a screen. */
    static List<View> rows(View list) {
        ListView view = (ListView) list;
        // Measuring and laying out at the list's current size makes the ListView create child
        // views for its adapter's items. Without this the child count can lag behind the data.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        List<View> rows = new ArrayList<>();
        // Only children the list has laid out are returned, so rows that would fall below its
        // height are not included.
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(view.getChildAt(i));
        }
        return rows;
    }

    static String text(View row, int id) {
        // The view with this id must be a TextView; anything else fails the cast.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The phone book: the contacts provider that Robolectric lacks. Contacts are inserted through the
     * content resolver; the phone-number query that MainActivity and SelectContactActivity make is
     * answered from them, sorted by name. Other contacts queries find nothing.
     */
    public static class PhoneBook extends EmptyProvider {

        /**
         * Each entry is {display name, number, id}.
         */
        private static final List<String[]> contacts = new ArrayList<>();

        static void install() {
            contacts.clear();
            // The provider is registered under the contacts authority, so the app's queries and
            // the inserts in add reach it.
            Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        }

        static void add(String name, String number) {
            ContentValues values = new ContentValues();
            values.put(Phone.DISPLAY_NAME, name);
            values.put(Phone.NUMBER, number);
            // Going through the content resolver lands in insert below, as an app write would.
            Screens.app().getContentResolver().insert(Phone.CONTENT_URI, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the requested columns. Any URI other than the phone list gets
            // it back empty.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.equals(Phone.CONTENT_URI)) {
                return cursor;
            }
            List<String[]> sorted = new ArrayList<>(contacts);
            // Sorted with String.compareTo, which is case-sensitive; the stored list keeps
            // insertion order.
            sorted.sort((a, b) -> a[0].compareTo(b[0]));
            for (String[] contact : sorted) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Every column other than name and number gets the contact's id. With a
                    // projection of _ID, NUMBER and DISPLAY_NAME, the first contact's row is {"1",
                    // its number, its name}.
                    row[i] = projection[i].equals(Phone.DISPLAY_NAME) ? contact[0]
                            : projection[i].equals(Phone.NUMBER) ? contact[1] : contact[2];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and follow insertion order. The returned URI ends in the same number,
            // because the size after the add equals the id.
            String id = String.valueOf(contacts.size() + 1);
            contacts.add(new String[]{values.getAsString(Phone.DISPLAY_NAME), values.getAsString(Phone.NUMBER), id});
            return ContentUris.withAppendedId(uri, contacts.size());
        }
    }
}
