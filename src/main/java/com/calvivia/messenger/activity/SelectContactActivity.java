/*
 * Shows the phone's contacts as a searchable list and opens either a chat or an SMS invite for the
 * chosen contact. On every resume, once READ_CONTACTS is granted, the address book is read and its
 * numbers are normalized. Those numbers are saved to the local SQLite store and sent over the
 * shared socket in an "isRegistered" request, and the visible list is then rebuilt from the store.
 * user_list is the object the current adapter displays: search and the return from search refill
 * it in place and call notifyDataSetChanged. The activity receives EventBus events only between
 * onStart and onStop.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.calvivia.messenger.R;
import com.calvivia.messenger.adapter.ContactsAdapter;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.listener.OnContactSelectedListener;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.ArbitaryEvent;
import com.calvivia.messenger.view.CustomDialogTwoButtonClass;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectContactActivity extends AppCompatActivity implements OnContactSelectedListener {
    private String TAG = "SelectContactActivity";
    ListView contact_list_view;
    /**
     * Must be the same list object the current adapter holds, because in-place changes are only
     * shown that way; whenever it is reassigned, a new adapter has to be set, as the permission
     * callback does.
     */
    ArrayList<User> user_list;
    Gson gson;
    EventBus eventBus;
    ContactsAdapter adapter;
    private Socket socket;
    ImageView btn_back;
    ImageView btn_refresh;
    ImageView btn_add_contact;
    String uuid;
    ImageView btn_search;
    RelativeLayout normalView;
    RelativeLayout searchView;
    List<User> staticContactList;
    EditText searchTextView;
    ImageView searchBackBtn;
    Context context;
    SessionManager sessionManager;
    User currentUser;
    SQLiteHandler db;
    /**
     * Current search query, reset to empty each time the search toolbar opens or closes.
     */
    String searchText = "";
    List<User> tempList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        sessionManager = new SessionManager(getApplicationContext());
        // Read once per creation; the stored msisdn and uuid go into every "isRegistered" request
        // sent from getAllContacts.
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        user_list = new ArrayList<>();
        socket = SocketManager.getInstance().getSocket();

        db = new SQLiteHandler(getApplicationContext());
        // The first list comes only from stored users, so cached contacts show immediately, before
        // the permission check in onResume imports fresh ones.
        user_list = db.getUserList();
        adapter = new ContactsAdapter(this, getApplicationContext(), user_list, this);
        // Refers to the same list object as user_list here, so in-place clearing affects it too.
        staticContactList = user_list;
        adapter.notifyDataSetChanged();


        btn_back = (ImageView) findViewById(R.id.btn_back);
        // The view with id settings_btn acts as the refresh button: tapping it reruns the
        // permission check and the full contact import.
        btn_refresh = (ImageView) findViewById(R.id.settings_btn);
        btn_search = (ImageView) findViewById(R.id.search_btn);
        btn_add_contact = (ImageView) findViewById(R.id.add_contact_btn);
        normalView = (RelativeLayout) findViewById(R.id.toolbar_normal_view);
        searchView = (RelativeLayout) findViewById(R.id.toolbar_search_view);
        searchBackBtn = (ImageView) findViewById(R.id.search_back_btn);
        searchTextView = (EditText) findViewById(R.id.search_field);
        contact_list_view = (ListView) findViewById(R.id.contact_list_view);
        contact_list_view.setAdapter(adapter);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity without calling finish, so this activity stays on the back
                // stack.
                Intent intent = new Intent(SelectContactActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        btn_add_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_INSERT on the contacts URI opens the system's new-contact editor; a
                // contact added there appears after returning, because onResume imports again.
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                startActivity(intent);
            }
        });
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAllContactsWithPermission();
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchView();
                openKeyboardWhenActivityOpen();

            }
        });
        searchBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNormalView();
                closeKeyboard();
            }
        });

        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                searchText = searchTextView.getText().toString();
                // Filtering always starts from a fresh read of the stored users rather than the
                // list currently shown, so deleting characters widens the results again. Matching
                // is a case-insensitive substring test on name or number, so "4501" matches
                // 994501234567 and an empty query matches every user.
                user_list.clear();
                tempList = db.getUserList();
                        for (int j = 0; j < tempList.size(); j++) {
                            if (tempList.get(j).getName().toLowerCase().contains(searchText.toLowerCase())
                                    ||
                                    tempList.get(j).getMsisdn().toLowerCase().contains(searchText.toLowerCase())) {
                                user_list.add(tempList.get(j));
                            }
                        }
                    adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate, so returning from the contact
        // editor or any other screen triggers a new import.
        getAllContactsWithPermission();
    }

    public void openKeyboardWhenActivityOpen() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // A toggle: if the keyboard is already showing, this call hides it instead.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // Without a focused view there is no window token to hide from, so the keyboard is left as
        // it is.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    public void getAllContactsWithPermission() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {

                        // getAllContacts saves the imported numbers and sends the socket request;
                        // the list it returns is then emptied and refilled with every stored user,
                        // so the screen shows database rows, including earlier imports, rather
                        // than only this import.
                        user_list = getAllContacts(getApplicationContext());
                        user_list.clear();
                        List<User> clearUserList = db.getUserList();
                        for (int i = 0; i < clearUserList.size(); i++) {
                            user_list.add(clearUserList.get(i));
                        }
                        // A new adapter is needed because user_list now refers to a different list
                        // object than the one the previous adapter holds.
                        adapter = new ContactsAdapter(SelectContactActivity.this, getApplicationContext(), user_list, SelectContactActivity.this);
                        contact_list_view.setAdapter(adapter);
                        Toast.makeText(SelectContactActivity.this.getApplicationContext(), R.string.contactUpdated, Toast.LENGTH_SHORT).show();

                    }
                    // On denial nothing is imported and the list keeps what was loaded from the
                    // database, with no message shown.
                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {}
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing the request lets the system permission dialog appear without
                        // any rationale being shown first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Reads every phone row sorted by display name, normalizes each number, and keeps only valid
     * ones, one user per distinct number. It then stores those users and, when at least one
     * exists, asks the server which of them are registered.
     */
    private ArrayList<User> getAllContacts(Context ctx) {
        JSONArray msisdns = new JSONArray();
        HashMap<String, String> msisdn_name_map = new HashMap<>();
        final long startnow;
        final long endnow;
        startnow = android.os.SystemClock.uptimeMillis();
        ArrayList<User> user_list = new ArrayList<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
        Cursor cursor = ctx.getContentResolver().query(uri,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone._ID
                }, selection, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Strips plus signs, spaces and hyphens, for example "+994 50-123-45-67" becomes
                // "994501234567".
                contactNumber = contactNumber.replace("+", "").replace(" ", "").replace("-", "");
                // Local 10-digit numbers get the 994 country code
                if (contactNumber.length() == 10 && contactNumber.startsWith("0")) {
                    // Only the five listed prefixes are rewritten: "0501234567" becomes
                    // "994501234567", while "0121234567" keeps its leading 0 and still passes the
                    // next check as ten digits.
                    contactNumber = contactNumber.replaceFirst("^0(50|51|70|55|77)", "994$1");
                }
                // Numbers left with any other character, such as parentheses, or with nine digits
                // or fewer are logged and dropped.
                if (contactNumber.matches("[0-9]+") && contactNumber.length() > 9) {
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    int phoneContactID = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    int contactID = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    // Keyed by normalized number, so the same number saved under several contacts
                    // or formats yields one user; because rows arrive in ascending name order, the
                    // name read last, the alphabetically last one, is kept.
                    msisdn_name_map.put(contactNumber, contactName);
                } else {
                    Log.d(TAG, "getAllContacts: Could not define number");
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // HashMap iteration order is unspecified, so the returned users and the msisdn array do
        // not follow the cursor's name order.
        for (Map.Entry<String, String> entry : msisdn_name_map.entrySet()) {
            Log.d(TAG, "getAllContacts: " + entry.getKey().toString() + "  " + entry.getValue().toString());
            User user = new User();
            // Every imported user gets id -1.
            user.setId(-1);
            user.setMsisdn(entry.getKey().toString());
            user.setName(entry.getValue().toString());
            Log.d(TAG, "getAllContacts: user : " + user.toString());
            user_list.add(user);
            msisdns.put(user.getMsisdn());
        }
        // Saved before the socket request is built, so the import reaches the database even if
        // building or sending the request throws.
        db.addMultipleUsers(user_list);
        try {
            // The request is skipped when no number survived. Any exception while building or
            // emitting it, including a null currentUser, is only printed, and the list is still
            // returned.
            if (msisdns.length() > 0) {
                JSONObject json_msisdn = new JSONObject();
                json_msisdn.put("msisdn", currentUser.getMsisdn());
                json_msisdn.put("msisdnArr", msisdns);
                json_msisdn.put("uuid", uuid);
                socket.emit("isRegistered", json_msisdn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        endnow = android.os.SystemClock.uptimeMillis();
        // Logs the import's duration in milliseconds together with the number of users produced.
        Log.d("END", "TimeForContacts " + (endnow - startnow) + " ms  --> " + user_list.size());
        return user_list;
    }


    private void openSearchView() {
        normalView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        searchText = "";
        // Setting the text to empty fires onTextChanged, which refills the list with every stored
        // user.
        searchTextView.setText("");
        searchTextView.setFocusable(true);
        searchTextView.requestFocus();
    }

    private void openNormalView() {
        normalView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        searchText = "";
        // Clears and refills the existing list instead of assigning a new one, so the adapter's
        // list object stays the same.
        user_list.clear();
        tempList = db.getUserList();
        for (int i = 0; i < tempList.size(); i++) {
            user_list.add(tempList.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventHandler(ArbitaryEvent event) {
        Log.d(TAG, "eventHandler: new event --- " + event.toString());
        if (event.getEventType() == 1) {
            Log.d(TAG, "eventHandler: callingggg");
        } else if (event.getEventType() == 8) {
            Toast.makeText(getApplicationContext(), R.string.contactUpdated, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onContactSelected(String msisdn) {
        Intent intent = new Intent(SelectContactActivity.this, ChatActivity.class);
        intent.putExtra("msisdn", msisdn);
        startActivity(intent);
        // Finishing removes this screen, so going back from the chat does not return to the
        // contact list.
        finish();
    }

    @Override
    public void onInviteContact(final String msisdn) {
        final CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getResources().getString(R.string.inviteText));
        cdd.show();
        Button yesButton = (Button) cdd.findViewById(R.id.yes_button);
        yesButton.setText(R.string.yes);
        // Yes sends the invite SMS and hides the dialog; No only hides it. Both use hide, not
        // dismiss.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteContact(msisdn, R.string.tryThisApp);
                cdd.hide();
            }
        });
        Button noButton = (Button) cdd.findViewById(R.id.no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cdd.hide();
            }
        });
        noButton.setText(R.string.no);
    }

    public void inviteContact(String msisdn, Integer body) {
        // Stored numbers carry no plus after normalization, so 994501234567 gives
        // "smsto:+994501234567"; body is a string resource id, resolved to text for the message.
        Uri sms_uri = Uri.parse("smsto:+" + msisdn);
        Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
        sms_intent.putExtra("sms_body", getResources().getString(body));
        startActivity(sms_intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here pairs with unregistration in onStop, so events are delivered only
        // while the activity is visible, and the subscriber is never registered twice.
        eventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering on every stop undoes the registration made in onStart, and events posted
        // while stopped are not delivered here.
        eventBus.getDefault().unregister(this);
    }

}
