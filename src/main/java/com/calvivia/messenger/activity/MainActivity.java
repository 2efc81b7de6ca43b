/*
 * Shows the signed-in user's chat list and the actions around it. On create it connects the shared
 * socket, sends the push token, and asks for contact permission; when that is granted, phone
 * contacts go into the local database and the server is asked which of them are registered. Chats
 * are read from SQLite on a worker thread into tmp_chats, then mUpdateResults on the main thread
 * copies them into allChats, the search source, and chats, the list the adapter shows. EventBus
 * events received while started trigger database reloads, a new getChatList emit, a sound or
 * logout. Long press offers clearing history locally or deleting the conversation over the socket.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.calvivia.messenger.R;
import com.calvivia.messenger.adapter.ChatsAdapter;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppViewController;
import com.calvivia.messenger.helper.ActivityHelper;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.listener.OnSelectChatListener;
import com.calvivia.messenger.model.Chat;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.service.NetworkStateReceiver;
import com.calvivia.messenger.service.NotificationService;
import com.calvivia.messenger.util.ArbitaryEvent;
import com.calvivia.messenger.util.EventQueueHandler;
import com.calvivia.messenger.util.SocketUtils;
import com.calvivia.messenger.view.CircleTransform;
import com.calvivia.messenger.view.CustomDialogClass;
import com.calvivia.messenger.view.CustomDialogTwoButtonClass;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own OnSelectChatListener (listener = this), so the adapter sends taps and long
 * presses back to this activity.
 */
public class MainActivity extends AppViewController implements OnSelectChatListener {

    private String TAG = MainActivity.class.getSimpleName();

    SQLiteHandler db;
    /**
     * Read from the session in onCreate and again on each setUserPhotoToView; its msisdn keys
     * every socket payload and the chat query on the database.
     */
    User currentUser;
    SessionManager sessionManager;

    String avatarPath;
    ImageView left_profile_photo, search_btn;
    ListView chat_list_view;
    ChatsAdapter chatsAdapter;
    // Empty before the first read, so a read that fails shows the last list (or none) instead of crashing.
    List<Chat> tmp_chats = new ArrayList<Chat>();
    /**
     * Null until the first mUpdateResults run; after that it is one list instance, refilled in
     * place by mUpdateResults and by the search filter, so the adapter built on it sees changes
     * after notifyDataSetChanged.
     */
    ArrayList<Chat> chats;
    /**
     * Unfiltered source for the search filter; mUpdateResults points it at the latest database
     * result, so filtering chats never loses rows.
     */
    ArrayList<Chat> allChats = new ArrayList<Chat>();
    MaterialSearchView searchView;
    SwipeRefreshLayout swipe_refresh_view;
    /**
     * Its handleEvents is called on event type 14, just before a fresh getChatList emit.
     */
    EventQueueHandler eventQueueHandler;
    private ActivityHelper activityHelper;

    android.support.design.widget.FloatingActionButton new_chat_btn;
    FloatingActionMenu menu;
    FloatingActionButton createGroupButton, selectContact;

    Context context;
    /**
     * Language captured at the end of onCreate; onResume compares it with the session value to
     * decide whether to restart the activity.
     */
    String userLang = "";
    Gson gson;
    OnSelectChatListener listener;
    TextView emptyMessage;
    private SocketUtils socketUtils;
    private Socket socket;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Sent with the push token and with every socket payload this screen emits.
     */
    String uuid;

    /**
     * Runs before onCreate, so socket is set before any lifecycle method uses it; onCreate
     * connects again only if this connection is not yet up.
     */
    public MainActivity() {
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must exist before any event arrives, because event type 14 calls handleEvents on it.
        eventQueueHandler = new EventQueueHandler();
        listener = this;
        sessionManager = new SessionManager(getApplicationContext());

        context = getApplicationContext();
        gson = new Gson();
        swipe_refresh_view = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_view);
        chat_list_view = (ListView) findViewById(R.id.chat_list_view);
        emptyMessage = (TextView) findViewById(R.id.emptyMessage);
        menu = (FloatingActionMenu) findViewById(R.id.menu);
        createGroupButton = (FloatingActionButton) findViewById(R.id.CreateGroupButton);
        selectContact = (FloatingActionButton) findViewById(R.id.selectContact);

        // Runs after both buttons are looked up; called earlier, it would set listeners on null
        // views.
        setFabMenu();

        // Kept hidden until mUpdateResults knows whether the list is empty.
        emptyMessage.setVisibility(View.GONE);
        left_profile_photo = (ImageView) findViewById(R.id.left_profile_photo);
        search_btn = (ImageView) findViewById(R.id.search_btn);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);

        currentUser = sessionManager.getMyData();
        Log.e(TAG, "onCreate: my DATA is " + currentUser);
        uuid = sessionManager.getUuid();
        db = new SQLiteHandler(getApplicationContext());
        activityHelper = new ActivityHelper(context);
        // Marks this screen as the current one; the mark is set again in onStart, onRestart and
        // onResume and removed in onPause and onDestroy, so it follows the activity as it leaves
        // and returns.
        activityHelper.setCurrentActivity("chats/");

        // URL is base + msisdn + "/" + uuid + "/" + avatar file name; setUserPhotoToView rebuilds
        // it from the session right away.
        avatarPath = AppConfig.URL_PHOTO_PATH_BASE + sessionManager.getMyData().getMsisdn() + "/" + sessionManager.getUuid() + "/" + sessionManager.getMyData().getAvatar();
        setUserPhotoToView();
        // Only success is logged; both error callbacks are empty, so a failed send is not retried
        // from this screen.
        String token = FirebaseInstanceId.getInstance().getToken();
        ChatVolleyRequest sendFirebase = new ChatVolleyRequest(getApplicationContext());
        sendFirebase.setFireBaseID(new ChatVolleyRequest.SetFirebaseIDListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "onSuccess: firebase sent successfully");
            }

            @Override
            public void onError() {

            }

            @Override
            public void onVolleyNetworkError() {

            }

        }, currentUser.getMsisdn(), uuid, token);

        if (!socket.connected()) {
            socket.connect();
        }
        // The return value is not used; on grant the contacts load runs and finishes with
        // loadChatsFromDB, which fills the list.
        contactPermissionGranted();
        // While the menu is open, a touch on it closes the menu and is consumed; while closed,
        // returning false lets the touch reach the views below.
        menu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (menu.isOpened()) {
                    menu.close(true);
                    return true;
                } else {
                    return false;
                }
            }
        });
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.openSearch();
            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e(TAG, "onItemClick: sajkfjks");
                // Passing true as the second argument submits the query as well as filling it in.
                String suggestion = searchView.getSuggestionAtPosition(i);
                searchView.setQuery(suggestion, true);
            }
        });
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.e(TAG, "onQueryTextSubmit2: " + query);
                try {
                    ArrayList<Chat> allChats;
                    allChats = new ArrayList<>();
                    allChats = MainActivity.this.allChats;
                    // Before the first mUpdateResults run chats is null; the exception this raises
                    // is caught and logged below, and the view stays as it was.
                    chats.clear();
                    for (Chat item : allChats) {
                        String name = item.getName() == null || item.getName().length() == 0 ? "+" + item.getMsisdnOrGroupid() : item.getName();
                        if (name.toLowerCase().contains(query.toLowerCase())) {
                            chats.add(item);
                        }
                    }
                    // The adapter is still null when the first load found no chats, so there is
                    // nothing to notify.
                    if (chatsAdapter != null) {
                        chatsAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onQueryTextChange: " + ex);
                }
                return false;
            }
        });

        left_profile_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, MyProfileActivity.class);
                startActivity(intent);
            }
        });
        // Only emits the request; the spinner is turned off in mUpdateResults, so it stops only
        // when a later loadChatsFromDB completes.
        swipe_refresh_view.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                getChatList();
            }
        });

        closeKeyboard();
        // Lower-cased so that onResume's comparison ignores case changes in the stored value.
        userLang = sessionManager.getLocalization().toLowerCase();
    }

    /**
     * The group button opens its screen after a 150 ms post on a new main-thread Handler, then
     * closes the menu; the contact button starts its screen and closes the menu at once.
     */
    public void setFabMenu() {

        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, CreateGroupActivity.class);
                        startActivity(intent);
                        menu.close(true);
                    }
                }, 150);
            }
        });

        selectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SelectContactActivity.class);
                startActivity(intent);
                menu.close(true);
            }
        });

    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reached from event type 13; wipes local session data, opens the splash screen, tears down
     * the socket and ends this screen.
     */
    private void logout() {
        clearEverything();
        Intent intent = new Intent(this, SplashScreenActivity.class);
        startActivity(intent);
        SocketManager.getInstance().destroy();
        socket.disconnect();
        finish();
    }

    /**
     * The yes button repeats logout's steps and then hides the dialog; the no button only hides
     * it. Both buttons are looked up on the dialog after show().
     */
    public void askForLogout() {
        final CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getResources().getString(R.string.doYouWantToLogout));
        cdd.show();
        Button yesButton = (Button) cdd.findViewById(R.id.yes_button);
        yesButton.setText(R.string.yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEverything();
                socket.disconnect();
                SocketManager.getInstance().destroy();
                Intent intent = new Intent(MainActivity.this, SplashScreenActivity.class);
                startActivity(intent);
                finish();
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

    /**
     * Clears the session cache, truncates the local table and removes the notification and badge.
     */
    private void clearEverything() {
        sessionManager.clearCache();
        db.truncateTable();
        clearAllNotification();
    }

    /**
     * Cancels only the notification with AppConfig.NOTIFICATION_ID and resets the launcher badge
     * count.
     */
    public void clearAllNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AppConfig.NOTIFICATION_ID);
        ShortcutBadger.removeCount(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityHelper.setCurrentActivity("chats/");
        EventBus.getDefault().register(this);
        networkStateReceiver = new NetworkStateReceiver();
        registerReceiver(networkStateReceiver, new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        searchView.closeSearch();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(networkStateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityHelper.removeCurrentActivity();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only emits the request; nothing here reads a reply, so the screen changes only when
     * loadChatsFromDB next runs.
     */
    private void getChatList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msisdn", currentUser.getMsisdn());
            jsonObject.put("uuid", uuid);
            Log.v("SocketManager", "emit:   GET CHAT LIST");
            socket.emit("getChatList", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the user from the session so a photo changed on the profile screen shows on return;
     * Glide crops it to a circle and shows the default icon until it loads.
     */
    public void setUserPhotoToView() {
        currentUser = sessionManager.getMyData();
        avatarPath = AppConfig.URL_PHOTO_PATH_BASE + sessionManager.getMsisdn() + "/" + sessionManager.getUuid() + "/" + sessionManager.getMyData().getAvatar();
        Glide.with(this).load(avatarPath).transform(new CircleTransform(getApplicationContext())).placeholder(R.drawable.ic_user_photo).into(left_profile_photo);
    }

    /**
     * Always returns false; the outcome arrives later in the listener, which loads contacts on
     * grant or shows a notice on denial.
     */
    public boolean contactPermissionGranted() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        getAllContacts(getApplicationContext());
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        final CustomDialogClass cdd = new CustomDialogClass(MainActivity.this);
                        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        cdd.setText(MainActivity.this.getString(R.string.contactPermissionDenied));
                        cdd.show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
        return false;
    }


    @Override
    public void onSelectChat(final String msisdn) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("msisdn", msisdn);
                startActivity(intent);
            }
        }, 0);

    }

    /**
     * Plays the raw resource sound_in through an android.resource URI.
     */
    public void playInBoundMusic() {
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/sound_in");
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        ringtone.play();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventHandler(final ArbitaryEvent event) {
        Log.d(TAG, "eventHandler: new event --- " + event.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.getEventType()) {

                    case 1:
                        loadChatsFromDB();
                        break;

                    case 2:
                        loadChatsFromDB();
                        break;

                    case 3:
                        loadChatsFromDB();
                        playInBoundMusic();
                        break;

                    case 4:
                        loadChatsFromDB();
                        break;

                    case 8:
                        loadChatsFromDB();
                        break;

                    case 10:
                        loadChatsFromDB();
                        break;

                    case 11:
                        loadChatsFromDB();
                        break;

                    case 12:
                        loadChatsFromDB();
                        break;

                    case 14:
                        eventQueueHandler.handleEvents();
                        getChatList();
                        break;

                    case 17:
                        getChatList();
                        break;

                    case 15:
                        Log.v("SocketManager", "emit:   CONNECTION DATA");
                        break;

                    case 13:
                        logout();
                        break;

                    default:
                        break;
                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 42 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (matches != null && matches.size() > 0) {
                String searchWrd = matches.get(0);

                if (!TextUtils.isEmpty(searchWrd)) {
                    searchView.setQuery(searchWrd, false);
                }
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads every phone entry, normalizes each number, keeps one name per number, stores the users
     * locally and asks the server which numbers are registered. The query selects on
     * HAS_PHONE_NUMBER and sorts by display name ascending.
     */
    private void getAllContacts(Context ctx) {
        JSONArray msisdns = new JSONArray();
        HashMap<String, String> msisdn_name_map = new HashMap();
        long startnow = android.os.SystemClock.uptimeMillis();
        List<User> user_list = new ArrayList<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone._ID};
        Cursor cursor = ctx.getContentResolver().query(uri, projection, selection, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Removes plus signs, spaces and dashes, so "+1 555-0100" becomes "15550100".
                String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+", "").replace(" ", "").replace("-", "");

                // Only 10-digit numbers starting with 0 followed by 50, 51, 70, 55 or 77 are
                // rewritten: "0501234567" becomes "994501234567". "0121234567" keeps its form and
                // still passes the check below with 10 digits.
                if (contactNumber.length() == 10 && contactNumber.startsWith("0")) {
                    contactNumber = contactNumber.replaceFirst("^0(50|51|70|55|77)", "994$1");
                }
                // Keeps digit-only strings of at least 10 characters; "12345" or a number with
                // letters is logged and skipped.
                if (contactNumber.matches("[0-9]+") && contactNumber.length() > 9) {
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    // Keyed by number, so two contacts with the same number keep only the name
                    // seen last in the name-sorted order.
                    msisdn_name_map.put(contactNumber, contactName);
                } else {
                    Log.d(TAG, "getAllContacts: Could not define number");
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        for (Map.Entry<String, String> entry : msisdn_name_map.entrySet()) {
            Log.d(TAG, "getAllContacts: " + entry.getKey().toString() + "  " + entry.getValue().toString());
            User user = new User();
            // Each contact is stored with id -1 and the number and name from the map; the map's
            // iteration order is not fixed.
            user.setId(-1);
            user.setMsisdn(entry.getKey().toString());
            user.setName(entry.getValue().toString());
            Log.d(TAG, "getAllContacts: user : " + user.toString());
            user_list.add(user);
            msisdns.put(user.getMsisdn());
        }

        // Called even when the list is empty.
        db.addMultipleUsers(user_list);
        try {
            // The server request is skipped when no number passed the checks.
            if (msisdns.length() > 0) {
                JSONObject json_msisdn = new JSONObject();
                json_msisdn.put("msisdn", currentUser.getMsisdn());
                json_msisdn.put("msisdnArr", msisdns);
                json_msisdn.put("uuid", uuid);
                Log.v("SocketManager", "emit:   IS REGISTERED ");
                socket.emit("isRegistered", json_msisdn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        long endnow = android.os.SystemClock.uptimeMillis();
        Log.d("END", "TimeForContacts " + (endnow - startnow) + " ms" + "  --> " + user_list.size());
        // Refreshes the list once the contact names are stored.
        loadChatsFromDB();
    }

    @Override
    public void onSelectGroupChat(String group_id) {
        Intent intent = new Intent(this, GroupChatActivity.class);
        intent.putExtra("group_id", group_id);
        startActivity(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        activityHelper.setCurrentActivity("chats/");
        loadChatsFromDB();
    }


    @Override
    protected void onResume() {
        super.onResume();
        setUserPhotoToView();
        loadChatsFromDB();
        getChatList();

        final NotificationService notificationManager = new NotificationService();
        notificationManager.getNotification();
        activityHelper.setCurrentActivity("chats/");

        if (!userLang.equals(sessionManager.getLocalization().toLowerCase())) { // if user language changed recreate activity
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        activityHelper.removeCurrentActivity();
    }

    /**
     * Created during construction on the main thread, so posts from the loader thread run
     * mUpdateResults on the main thread.
     */
    final Handler mHandler = new Handler();
    // Create runnable for posting

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            // The cast requires db.getChatList to return an ArrayList, and allChats then shares
            // that object with tmp_chats.
            allChats = (ArrayList<Chat>) tmp_chats;
            if (chats != null) {
                chats.clear();
            } else {
                chats = new ArrayList<Chat>();
            }
            for (Chat temp : tmp_chats) {
                chats.add(temp);
            }
            // Stops the spinner after any reload, whether or not pull-to-refresh started it.
            if (swipe_refresh_view != null) {
                swipe_refresh_view.setRefreshing(false);
            }
            if (chatsAdapter != null) {
                if (chats.size() > 0) {
                    chatsAdapter.notifyDataSetChanged();
                    emptyMessage.setVisibility(View.GONE);
                } else {
                    chatsAdapter.notifyDataSetChanged();
                    emptyMessage.setVisibility(View.VISIBLE);
                    Log.e(TAG, "loadChatsFromDB: no chat found");
                }
            } else {
                if (chats.size() > 0) {
                    chatsAdapter = new ChatsAdapter(getApplicationContext(), MainActivity.this, chats, listener);
                    chat_list_view.setAdapter(chatsAdapter);
                    emptyMessage.setVisibility(View.GONE);
                } else {
                    emptyMessage.setVisibility(View.VISIBLE);
                    Log.e(TAG, "loadChatsFromDB: no chat found");
                }
            }
        }
    };

    /**
     * Each call starts its own thread; overlapping calls each post mUpdateResults, which reads
     * tmp_chats when it runs, so the read that finishes last is the one shown.
     */
    public void loadChatsFromDB() {
        Thread t = new Thread() {

            public void run() {
                try {
                    tmp_chats = db.getChatList(currentUser.getMsisdn());
                } catch (Exception ex) {
                    Log.e(TAG, "run: THREAD THREAD");
                }
                // Posts even after a failed read, so the spinner still stops and the previous list
                // is shown again.
                mHandler.post(mUpdateResults);
            }
        };
        t.start();
    }

    @Override
    public void onLongClickChat(final Chat chat) {
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View vi = layoutInflater.inflate(R.layout.bottom_menu_view, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(vi);
        dialog.show();
        vi.findViewById(R.id.clear_chat_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chat.getMessage().getTarget().equals("direct")) {
                    alertClearHistoryForDirect(chat);
                } else {
                    alertClearHistoryForGroup(chat);
                }
                dialog.dismiss();
            }
        });
        vi.findViewById(R.id.delete_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chat.getMessage().getTarget().equals("direct")) {
                    createDeleteDialogForDirect(chat);
                } else {
                    createDeleteDialogForGroup(chat);
                }
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (searchView.isOpen()) {
            searchView.closeSearch();
        } else {
            finishAffinity();
        }

    }

    /**
     * setCancelable(false) means only the buttons close the dialog; "no" just closes it.
     */
    private void alertClearHistoryForGroup(final Chat chat) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle("Clear history")
                .setMessage("Are you sure to clear chat history?")

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearChatHistoryForGroup(chat);

                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Removes the group's messages locally, then marks the last message id still stored under the
     * group id as history cleared, and reloads the list.
     */
    private void clearChatHistoryForGroup(Chat chat) {
        db.deleteGroupMessagesTemporarily(chat.getMsisdnOrGroupid());
        String last_message_id = db.getLastMessageID(String.valueOf(chat.getMsisdnOrGroupid()));
        db.updateMessageToHistoryCleared(last_message_id);
        loadChatsFromDB();
    }

    private void alertClearHistoryForDirect(final Chat chat) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle("Clear history")
                .setMessage("Are you sure to clear chat history?")

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearChatHistoryForDirect(chat);

                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The conversation key puts the two msisdns in lexicographic order joined by "_": for "99450"
     * and "99451" both sides get "99450_99451". Because the comparison is by string, "9" sorts
     * after "10".
     */
    private void clearChatHistoryForDirect(Chat chat) {
        db.deleteDirectMessagesTemporarily(chat.getMsisdnOrGroupid());
        String conv_id = "";
        if (currentUser.getMsisdn().compareTo(chat.getMsisdnOrGroupid()) < 0) {
            conv_id = currentUser.getMsisdn() + "_" + chat.getMsisdnOrGroupid();
        } else {
            conv_id = chat.getMsisdnOrGroupid() + "_" + currentUser.getMsisdn();
        }
        String last_message_id = db.getLastMessageID(conv_id);
        db.updateMessageToHistoryCleared(last_message_id);
        loadChatsFromDB();
    }

    /**
     * Sends deleteCon with target "group" and the group id as Omsisdn; nothing local is removed
     * here, and the list changes only when a later reload runs.
     */
    private void createDeleteDialogForGroup(final Chat chat) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myDialog);
        builder.setTitle("Are you sure you want to delete this chat ?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("msisdn", currentUser.getMsisdn());
                    json.put("Omsisdn", chat.getMsisdnOrGroupid());
                    json.put("uuid", uuid);
                    json.put("target", "group");

                    final JSONObject jsonFinal = json;
                    socket.emit("deleteCon", jsonFinal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same request as the group version but with target "direct" and the other user's msisdn as
     * Omsisdn.
     */
    public void createDeleteDialogForDirect(final Chat chat) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myDialog);
        builder.setTitle("Are you sure you want to delete this chat ?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("msisdn", currentUser.getMsisdn());
                    json.put("Omsisdn", chat.getMsisdnOrGroupid());
                    json.put("uuid", uuid);
                    json.put("target", "direct");

                    final JSONObject jsonFinal = json;
                    socket.emit("deleteCon", jsonFinal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


}
