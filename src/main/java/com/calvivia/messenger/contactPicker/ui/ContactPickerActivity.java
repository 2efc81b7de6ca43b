/*
 * onCreate loads the contacts once into a fixed, sorted list. ContactAdapter draws each row from
 * that list and from selectedContacts. Row taps toggle membership in the set and redraw, and the
 * confirm button packs the set into the result intent.
 */
package com.calvivia.messenger.contactPicker.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.contactPicker.SimpleContact;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Multi-select list of the phone's contacts (one row per phone number). The confirm button returns
 * RESULT_OK with the chosen contacts as a TreeSet<SimpleContact> in "CP_SELECTED_CONTACTS"; leaving
 * the screen otherwise returns RESULT_CANCELED.
 */
public class ContactPickerActivity extends AppCompatActivity {

    public static final String RESULT_CONTACT_DATA = "CP_SELECTED_CONTACTS";

    ListView contactListView;
    TextView noContactsTxt;
    Button doneBtn;
    List<SimpleContact> contacts;
    /**
     * Membership uses SimpleContact.compareTo, not identity: name ignoring case, then number, so
     * anna/123 and Anna/123 count as one entry.
     */
    TreeSet<SimpleContact> selectedContacts = new TreeSet<>();
    ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.contactPickerToolbar);
        toolbar.setTitle(R.string.selectContacts);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contactListView = (ListView) findViewById(R.id.contactPickerList);
        noContactsTxt = (TextView) findViewById(R.id.noContactsTxt);
        doneBtn = (Button) findViewById(R.id.contactPickerDoneBtn);

        contacts = readContacts();
        // Contacts are not reloaded later, so this placeholder reflects the list as read here.
        noContactsTxt.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);

        adapter = new ContactAdapter();
        contactListView.setAdapter(adapter);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SimpleContact contact = contacts.get(position);
                // remove returns false when the contact was absent, so one call both deselects and
                // tells whether to add: the first tap adds, the second removes.
                if (!selectedContacts.remove(contact)) {
                    selectedContacts.add(contact);
                }
                // Redraws the visible rows so their checkboxes follow the set.
                adapter.notifyDataSetChanged();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // TreeSet and SimpleContact are both Serializable, so the set travels as a
                // Serializable extra and keeps its ordering when read back.
                data.putExtra(RESULT_CONTACT_DATA, selectedContacts);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Reads every phone number of the address book, sorted by name. Separators are taken out of
     * the number as the contact sync of MainActivity does; the same name and number is listed once.
     */
    private List<SimpleContact> readContacts() {
        // Collecting into a TreeSet drops repeated name-and-number pairs and orders by
        // SimpleContact, so the result follows a case-insensitive name sort rather than the
        // query's own order.
        TreeSet<SimpleContact> result = new TreeSet<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // query can return null, and the list is then empty.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (number == null) continue;
                    // Only plus signs, spaces and hyphens are removed: +12 345-67 becomes 1234567,
                    // while parentheses stay.
                    number = number.replace("+", "").replace(" ", "").replace("-", "");
                    // A number made only of those separators becomes empty and is skipped.
                    if (number.length() == 0) continue;
                    result.add(new SimpleContact(name, number));
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }
        // Copied to a list so rows can be addressed by position.
        return new ArrayList<>(result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (vi == null) {
                vi = LayoutInflater.from(ContactPickerActivity.this).inflate(R.layout.contact_picker_item, parent, false);
            }
            SimpleContact contact = contacts.get(position);
            ((TextView) vi.findViewById(R.id.contactPickerNameTxt)).setText(contact.getDisplayName());
            ((TextView) vi.findViewById(R.id.contactPickerNumberTxt)).setText(contact.getCommunication());
            ((CheckBox) vi.findViewById(R.id.contactPickerCheckBox)).setChecked(selectedContacts.contains(contact));
            return vi;
        }
    }
}
