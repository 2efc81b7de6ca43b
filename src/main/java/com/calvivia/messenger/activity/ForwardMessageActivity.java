/*
 * Lets the user pick a contact or group and forward one stored message to it. The message is
 * loaded from the local database by the id in the launching intent. Candidates are the
 * most-chatted users followed by recent chats, split by list position into up to three expandable
 * sections that the search box filters by name. Choosing an entry in the adapter calls back
 * onSelected, which asks for confirmation and then routes by message type. Photo, video and audio
 * go to sender utilities with a file path built from the original id; other types are stored as a
 * new local message, given a resend event and emitted over the shared socket. Every route ends by
 * opening the destination chat and finishing this screen.
 */
package com.calvivia.messenger.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.adapter.ForwardExpandableAdapter;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.listener.OnForwardCallback;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.ForwardItem;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.AudioSenderUtil;
import com.calvivia.messenger.util.DateUtils;
import com.calvivia.messenger.util.PhotoDownloaderUtil;
import com.calvivia.messenger.util.PhotoSenderUtil;
import com.calvivia.messenger.util.StringUtils;
import com.calvivia.messenger.util.VideoSenderUtil;

import io.socket.client.Socket;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnForwardCallback so the list adapter, which receives this activity as its callback,
 * can report the entry the user taps.
 */
public class ForwardMessageActivity extends AppCompatActivity implements OnForwardCallback {
    private static final String TAG = "ForwardMessageActivity";
    ExpandableListView forward_list_view;
    HashMap<String, List<ForwardItem>> listDataChild;
    List<String> listDataHeader;
    ForwardExpandableAdapter adapter;
    /**
     * Set only in onSelected and read by every forward path and by openNewActivity, so it must be
     * assigned before prepareMessage runs.
     */
    ForwardItem selectedItem;
    MaterialSearchView searchView;
    ImageView searchBtn;
    ArrayList<Group> group_list;
    ArrayList<User> user_list;
    /**
     * Order matters: section membership in getItemsByGroup is decided by index in this list, not
     * by any field of the item.
     */
    ArrayList<ForwardItem> itemList;
    SQLiteHandler db;
    SessionManager sessionManager;
    String messageId;
    ConstraintLayout backBtn;
    Message message;
    User currentUser;
    String uuid;

    Socket socket;

    Context context;


    /**
     * Runs before onCreate, so the socket field is available as soon as the activity exists;
     * connectToSocket later reconnects it only if it is not connected by then.
     */
    public ForwardMessageActivity() {
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_message);

        // init must run first because it sets db, context, message and the list view that
        // getItemList and getItemsByGroup use.
        init();

        connectToSocket();

        getItemList();

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.openSearch();
            }
        });


        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // handle clicks on it

                Log.e(TAG, "onItemClick: sajkfjks");

                String suggestion = searchView.getSuggestionAtPosition(position);
                searchView.setQuery(suggestion, true);
            }
        });

        // Only text changes are handled: each keystroke rebuilds the sections and the adapter from
        // the full itemList, and submit does nothing extra.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {

                Log.e(TAG, "onQueryTextSubmit2: " + newText);
                getItemsByGroup(newText);

                return false;
            }

        });


    }

    public void init() {
        context = getApplicationContext();
        db = new SQLiteHandler(getApplicationContext());
        sessionManager = new SessionManager(getApplicationContext());
        // The forwarded message is read once here, so later changes to that row in the database
        // are not seen by this screen.
        messageId = getIntent().getExtras().getString("messageId");

        message = db.getMessage(messageId);

        forward_list_view = (ExpandableListView) findViewById(R.id.forward_list);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchBtn = (ImageView) findViewById(R.id.search_btn);
        backBtn = (ConstraintLayout) findViewById(R.id.backBtn);

        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();

        setListeners();
    }

    public void connectToSocket() {
        if (!socket.connected()) {
            socket.connect();
        }
    }


    private void getItemList() {




           // The result of getMostChattedUsers replaces this empty list, and the recent chats are
           // appended to that same list below.
           itemList = new ArrayList<>();
            itemList = db.getMostChattedUsers();

        // Builds a parenthesised, comma-separated list of quoted ids, e.g. two items "a" and "b"
        // give ('a', 'b'); with no items the string is just "()".
        String msisdnList="(";
        for(int i=0;i<itemList.size();i++)
        {
            msisdnList=msisdnList+DatabaseUtils.sqlEscapeString(String.valueOf(itemList.get(i).getMsisdnOrGroupId()));
            if(i<itemList.size()-1)
            {
                msisdnList=msisdnList+", ";
            }
        }

        msisdnList=msisdnList+")";

        // Recent chats are appended after the most-chatted entries, so the most-chatted ones
        // always take the lowest indexes.
        itemList.addAll(db.getRecentChats(msisdnList));

      // An empty search string builds the unfiltered sections for the first display.
      getItemsByGroup("");
    }

    /**
     * Rebuilds headers, section lists and adapter on every call, so it is safe to call repeatedly
     * while the query changes. Null or empty text shows everything; other text keeps items whose
     * name contains it, ignoring case.
     */
    public void getItemsByGroup(String searchString) {

        if (searchString == null || searchString.length() == 0) {
            listDataHeader = new ArrayList<>();
            listDataChild = new HashMap<>();


            listDataHeader.add("Frequently contacted");
            listDataHeader.add("Recent chats");
            listDataHeader.add("Others");


            List<ForwardItem> frequents = new ArrayList<>();
            List<ForwardItem> recents = new ArrayList<>();
            List<ForwardItem> others = new ArrayList<>();


            // Index 0 to 2 go to the first section, 3 to 7 to the second, the rest to the third;
            // e.g. 10 items give sections of 3, 5 and 2.
            for (int i = 0; i < itemList.size(); i++) {
                if (i < 3) {
                    frequents.add(itemList.get(i));
                } else if (i < 8) {
                    recents.add(itemList.get(i));
                } else {
                    others.add(itemList.get(i));
                }
            }


            listDataChild.put(listDataHeader.get(0), frequents);
            listDataChild.put(listDataHeader.get(1), recents);
            listDataChild.put(listDataHeader.get(2), others);


            // Walks backwards so removing a header does not shift the indexes still to be checked;
            // empty sections are dropped so the list shows no empty headers.
            for (int j = listDataHeader.size() - 1; j >= 0; j--) {
                if (listDataChild.get(listDataHeader.get(j)).size() == 0) {
                    listDataChild.remove(listDataHeader.get(j));
                    listDataHeader.remove(j);
                }
            }
        } else {
            listDataHeader = new ArrayList<>();
            listDataChild = new HashMap<>();


            listDataHeader.add("Frequently contacted");
            listDataHeader.add("Recent chats");
            listDataHeader.add("Others");


            List<ForwardItem> frequents = new ArrayList<>();
            List<ForwardItem> recents = new ArrayList<>();
            List<ForwardItem> others = new ArrayList<>();


            // Filtering keeps the original index buckets: a match at index 5 stays under the
            // second header even if no earlier item matched.
            for (int i = 0; i < itemList.size(); i++) {
                if (i < 3) {
                    if(itemList.get(i).getName().toLowerCase().contains(searchString.toLowerCase()))  frequents.add(itemList.get(i));
                } else if (i < 8) {
                    if(itemList.get(i).getName().toLowerCase().contains(searchString.toLowerCase()))  recents.add(itemList.get(i));
                } else {
                    if(itemList.get(i).getName().toLowerCase().contains(searchString.toLowerCase()))  others.add(itemList.get(i));
                }
            }


            listDataChild.put(listDataHeader.get(0), frequents);
            listDataChild.put(listDataHeader.get(1), recents);
            listDataChild.put(listDataHeader.get(2), others);


            for (int j = listDataHeader.size() - 1; j >= 0; j--) {
                if (listDataChild.get(listDataHeader.get(j)).size() == 0) {
                    listDataChild.remove(listDataHeader.get(j));
                    listDataHeader.remove(j);
                }
            }
        }

        // The activity is passed both as the host and as the OnForwardCallback, which is how taps
        // reach onSelected.
        adapter = new ForwardExpandableAdapter(this, context, listDataHeader, listDataChild, this);
        forward_list_view.setAdapter(adapter);


        // Every remaining section starts expanded; headers were already pruned, so the indexes
        // here match the adapter's groups.
        for (int i = 0; i < listDataHeader.size(); i++) {
            forward_list_view.expandGroup(i);
        }

    }

    private void prepareMessage() {

        // Types 1, 4 and 5 are sent as files found by the original message id; any other type is
        // re-sent as text through the socket.
        switch (message.getMessage_type()) {
            case 1:
                forwardPhoto();
                break;
            case 4:
                forwardVideo();
                break;
            case 5:
                forwardAudio();
                break;
            default:
                sendMessage();
                break;
        }
    }

    private void forwardPhoto() {
        Log.e(TAG, "forwardPhoto: "+new PhotoDownloaderUtil().checkPhotoExist(messageId) );
        PhotoSenderUtil photoSenderUtil=new PhotoSenderUtil();
        // The local file is located by the original message id, not by a new one, so the media
        // must already be stored under that name.
        photoSenderUtil.initPhoto(selectedItem.getMsisdnOrGroupId(),selectedItem.getTarget(),"0",getPhotoFullPath(messageId),true);
        openNewActivity();
    }

    private void forwardVideo() {
        VideoSenderUtil videoSenderUtil=new VideoSenderUtil();
        videoSenderUtil.initVideo(selectedItem.getMsisdnOrGroupId(),selectedItem.getTarget(),"0",getFullPath(messageId));
        openNewActivity();
    }

    private void forwardAudio() {
        AudioSenderUtil audioSenderUtil=new AudioSenderUtil();
        audioSenderUtil.initAudio(selectedItem.getMsisdnOrGroupId(),selectedItem.getTarget(),"0",getAudioPath(messageId));
        openNewActivity();
    }

    private void sendMessage() {
        try {

            JSONObject jsonMessage = new JSONObject();
            // The current time in milliseconds becomes the copy's id; it is used as the payload
            // "r" value, the local row id and the resend event key, which ties the three together.
            String id = String.valueOf((new Date()).getTime());

            jsonMessage.put("msisdn", currentUser.getMsisdn());
            jsonMessage.put("m_type", message.getMessage_type());
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("Omsisdn", selectedItem.getMsisdnOrGroupId());
            jsonMessage.put("message", message.getText());
            jsonMessage.put("r", id);
            jsonMessage.put("target", selectedItem.getTarget());
            jsonMessage.put("reply", "0");

            Message myMessage = new Message();
            myMessage.setText(message.getText());
            myMessage.setId(id);
            myMessage.setFrom(currentUser.getMsisdn());
            myMessage.setTo(selectedItem.getMsisdnOrGroupId());
            myMessage.setMessage_type(message.getMessage_type());
            myMessage.setStatus("[-1]");
            myMessage.setDeleted("0");
            myMessage.setTarget(selectedItem.getTarget());
            myMessage.setConv_id(StringUtils.getConversationId(selectedItem.getTarget(), currentUser.getMsisdn(), selectedItem.getMsisdnOrGroupId()));
            myMessage.setReply("0");
            myMessage.setTime(DateUtils.getTime());

            // The copy is stored and its resend event recorded before emitting, so both exist even
            // when emitSocket finds the socket disconnected.
            db.addMessage(myMessage);
            insertResendEventToDB(id);
            emitSocket(jsonMessage);
            openNewActivity();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "direct" targets open ChatActivity with the id under "msisdn"; any other target opens
     * GroupChatActivity under "group_id". CLEAR_TOP brings an existing instance of that screen
     * forward, and finish removes this screen from the back stack.
     */
    private void openNewActivity() {
        Intent intent;
        if(selectedItem.getTarget().equals("direct")){
             intent = new Intent(ForwardMessageActivity.this, ChatActivity.class);
            intent.putExtra("msisdn",selectedItem.getMsisdnOrGroupId());
            intent.putExtra("fromForward",true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        }else{
             intent = new Intent(ForwardMessageActivity.this, GroupChatActivity.class);
            intent.putExtra("group_id",selectedItem.getMsisdnOrGroupId());
            intent.putExtra("fromForward",true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        }
        startActivity(intent);
        finish();
    }


    /**
     * When disconnected nothing is sent here; the stored message and its resend event remain.
     */
    private void emitSocket(JSONObject jsonMessage) {
        if (socket.connected()) {
            socket.emit("sendMessage", jsonMessage);
            Log.d(TAG, "sendMessage: socket is connected... emitting...");
        } else {
            Log.d(TAG, "sendMessage: socket is not connected");
        }
    }

    private void insertResendEventToDB(String id) {
        // The event is keyed by the id of the new copy, so the queue resends the copy.
        Event event = new Event(id, AppConfig.EVENT_TYPE_RESEND_MESSAGE, "");
        db.addEvent(event);
    }

    @Override
    public void onSelected(ForwardItem forwardItem) {
        // Stored before the dialog is shown because the YES handler reads selectedItem when the
        // user confirms.
        selectedItem = forwardItem;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myDialog);
        builder.setTitle("Are you sure to forward this message to " + selectedItem.getName() + " ?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prepareMessage();
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }


    private void setListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStop() {
        // Closes an open search before stopping so the activity does not return with the search
        // overlay still open.
        if (searchView.isOpen()) {
            searchView.closeSearch();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and only leaves the screen when no search is open.
        if (searchView.isOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Video path for a message id, e.g. id "abc" gives <external
     * storage>/Android/data/<package>/videos/abc.mp4.
     */
    public String getFullPath(String messageId) {
        String mFormat = "mp4";
        String localpath = getDirectory() + messageId + "." + mFormat.toLowerCase();
        Log.d("ADAPTER", "getFullPath: " + localpath);
        return localpath;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + context.getPackageName() + "/videos/";
    }

    /**
     * Same scheme as the video path but in the audios folder with an .mp3 extension.
     */
    private String getAudioPath(String messageId) {
        return getAudiosDirectory() + messageId + ".mp3";
    }

    public String getAudiosDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + getApplicationContext().getPackageName() + "/audios/";
    }


    /**
     * Same scheme as the video path but in the photos folder with a .jpg extension.
     */
    public String getPhotoFullPath(String messageId) {

        String mFormat = "jpg";
        String localpath = getPhotosDirectory() + messageId + "." + mFormat.toLowerCase();
        Log.d(TAG, "getFullPath: " + localpath);
        return localpath;
    }

    public String getPhotosDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + context.getPackageName() + "/photos/";
    }


}
