/*
 * Share-target screen that collects the media URIs from an incoming send intent, shows chat
 * targets from the local database in an expandable list, and sends every collected URI to the
 * target the user picks. onCreate runs init, then receiveImage to fill uriStrings, then
 * getItemList to load the targets and build the list. Each change to the search text rebuilds the
 * list with a name filter. The adapter reports a pick through onSelected, which hands each URI to
 * a photo or video sender, opens that chat and closes this screen.
 */
package com.calvivia.messenger.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.adapter.SelectContactExpandableAdapter;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.listener.OnForwardCallback;
import com.calvivia.messenger.model.ForwardItem;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.DialogUtils;
import com.calvivia.messenger.util.NetworkUtil;
import com.calvivia.messenger.util.PhotoSenderUtil;
import com.calvivia.messenger.util.VideoSenderUtil;

import id.zelory.compressor.Compressor;
import id.zelory.compressor.FileUtil;

import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SelectContactToSendImage extends AppCompatActivity implements OnForwardCallback
{

    ExpandableListView contact_list_view;
    SelectContactExpandableAdapter adapter;

    Context context;
    List<String> listDataHeader;
    HashMap<String, List<ForwardItem>> listDataChild;

    User currentUser;
    String photoBase64;

    String image="";

    File actualImage, compressedImage;


    private ChatVolleyRequest chatVolleyRequest;

    private DialogUtils dialogUtils;

    String uuid;

    ArrayList<Group> group_list;
    ArrayList<User> user_list;

    private SQLiteHandler db;

    private SessionManager sessionManager;

    private NetworkUtil networkUtil;


    /**
     * The instance initializer runs at construction, before onCreate, so the socket is connected
     * before any view exists; init later reads the same singleton's socket again.
     */
    private Socket socket;
    {
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();
    }

    private static final String TAG = "SelectContactSendImage";

    ArrayList<ForwardItem> itemList;

    MaterialSearchView searchView;

    ImageView searchBtn;

    /**
     * Filled only by receiveImage and handleSendImage; sendImageToSpecificUser walks the whole
     * list for one chosen target.
     */
    List<String> uriStrings=new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact_to_send_image);

        // Must come first: it finds the views and opens the database that getItemList and
        // getItemsByGroup use.
        init();

        setDataToView();

        receiveImage();

        getItemList();



        searchBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                searchView.openSearch();
            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                Log.e(TAG, "onItemClick: sajkfjks" );
                String query = searchView.getSuggestionAtPosition(i);
                searchView.setQuery(query, true);
            }
        });

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e(TAG, "onQueryTextSubmit2: " + newText);
                // Every keystroke rebuilds the sections and the adapter; clearing the text takes
                // the unfiltered branch and shows all items again.
                getItemsByGroup(newText);
                return false;
            }
        });
    }

    public void init()
    {
        context = getApplicationContext();
        chatVolleyRequest = new ChatVolleyRequest(getApplicationContext());
        sessionManager = new SessionManager(context);
        dialogUtils = new DialogUtils();
        user_list = new ArrayList<>();
        db = new SQLiteHandler(getApplicationContext());
        networkUtil = new NetworkUtil();
        networkUtil.init(getApplicationContext());
        contact_list_view = (ExpandableListView) findViewById(R.id.contact_list);
        searchView = (MaterialSearchView)findViewById(R.id.search_view);
        searchBtn = (ImageView) findViewById(R.id.search_btn);
        socket = SocketManager.getInstance().getSocket();
        currentUser = sessionManager.getMyData();
        // Replaces the empty list created a few lines above with the database's registered users.
        user_list = db.getRegisteredUserList();
        uuid = sessionManager.getUuid();
    }

    /**
     * Builds one ordered list: most-chatted items first, then recent chats that exclude them.
     * Position matters, because getItemsByGroup assigns sections by index.
     */
    private void getItemList()
    {
        itemList = new ArrayList<>();
        itemList = db.getMostChattedUsers();

        // Builds a parenthesised, comma-separated list of quoted ids, which is passed to
        // getRecentChats. For ids 111 and 222 it becomes "('111', '222')"; with no most-chatted
        // items it stays "()".
        String msisdnList = "(";

        for(int i=0; i<itemList.size(); i++)
        {
            // sqlEscapeString wraps the id in single quotes and doubles any quote inside it.
            msisdnList = msisdnList + DatabaseUtils.sqlEscapeString(String.valueOf(itemList.get(i).getMsisdnOrGroupId()));

            if(i<itemList.size()-1)
                 msisdnList = msisdnList + ", ";

        }

        msisdnList = msisdnList + ")";

        itemList.addAll(db.getRecentChats(msisdnList));

        getItemsByGroup("");


    }

    /**
     * Sections come from an item's position in itemList, not from the query that produced it.
     * Indices 0 to 2 go to Frequently contacted, 3 to 7 to Recent chats and 8 onward to Others.
     * With 10 items the sections hold 3, 5 and 2.
     */
    public void getItemsByGroup(String keyText)
    {
        if(keyText==null || keyText.length()==0)
        {
            // get all items
            listDataHeader = new ArrayList<String>();
            listDataChild = new HashMap<String, List<ForwardItem>>();

            listDataHeader.add("Frequently contacted");
            listDataHeader.add("Recent chats");
            listDataHeader.add("Others");

            List<ForwardItem> frequentItems =  new ArrayList<>();
            List<ForwardItem> recentItems =  new ArrayList<>();
            List<ForwardItem> otherItems =  new ArrayList<>();


            for (int i=0; i<itemList.size(); i++)
            {
                if(i<3)
                {
                    frequentItems.add(itemList.get(i));
                }
                else if(i<8)
                {
                    recentItems.add(itemList.get(i));
                }
                else
                {
                    otherItems.add(itemList.get(i));
                }

            }

            listDataChild.put(listDataHeader.get(0), frequentItems);
            listDataChild.put(listDataHeader.get(1), recentItems);
            listDataChild.put(listDataHeader.get(2), otherItems);


            // Walks backwards so that removing a header by index never shifts a header not yet
            // checked; each empty section leaves both the map and the header list.
            for(int i=2; i>=0; i--)
            {
                if(listDataChild.get(listDataHeader.get(i)).size()==0)
                {
                    listDataChild.remove(listDataHeader.get(i));
                    listDataHeader.remove(i);
                }
            }


        }
        else
        {
            // get only items by the key text


            listDataHeader = new ArrayList<String>();
            listDataChild = new HashMap<String, List<ForwardItem>>();

            listDataHeader.add("Frequently contacted");
            listDataHeader.add("Recent chats");
            listDataHeader.add("Others");

            List<ForwardItem> frequentItems =  new ArrayList<>();
            List<ForwardItem> recentItems =  new ArrayList<>();
            List<ForwardItem> otherItems =  new ArrayList<>();


            // Filtering keeps each item's section by its original index. A match at index 5 stays
            // under Recent chats even if every earlier item is filtered out.
            for (int i=0; i<itemList.size(); i++)
            {
                if(i<3)
                {
                    // Case-insensitive substring match on the name. For example, "an" matches
                    // "Ann" and "Diana".
                    if(itemList.get(i).getName().toLowerCase().contains(keyText.toLowerCase()))
                    {
                        frequentItems.add(itemList.get(i));
                    }
                }
                else if(i<8)
                {
                    if(itemList.get(i).getName().toLowerCase().contains(keyText.toLowerCase()))
                    {
                        recentItems.add(itemList.get(i));
                    }
                }
                else
                {
                    if(itemList.get(i).getName().toLowerCase().contains(keyText.toLowerCase()))
                    {
                        otherItems.add(itemList.get(i));
                    }
                }

            }

            listDataChild.put(listDataHeader.get(0), frequentItems);
            listDataChild.put(listDataHeader.get(1), recentItems);
            listDataChild.put(listDataHeader.get(2), otherItems);


            for(int i=2; i>=0; i--)
            {
                if(listDataChild.get(listDataHeader.get(i)).size()==0)
                {
                    listDataChild.remove(listDataHeader.get(i));
                    listDataHeader.remove(i);
                }
            }
        }

        // A new adapter is made on every call, with this activity as the selection callback.
        // Expanding every group shows the items without a tap on each header.
        adapter = new SelectContactExpandableAdapter(this, context, listDataHeader, listDataChild, this);
        contact_list_view.setAdapter(adapter);

        for(int i=0; i<listDataHeader.size(); i++)
        {
            contact_list_view.expandGroup(i);
        }

    }



    /**
     * Reads only the single EXTRA_STREAM URI; a null URI adds nothing.
     */
    void handleSendImage(Intent intent)
    {
        Log.e(TAG, "handleSendImage: " + intent.getExtras().keySet().size() );

        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            uriStrings.add(imageUri.toString());
        }
    }



    public void receiveImage()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Log.e(TAG, "receiveImage: " + intent + "  " + action + "   " + type);

        // A single share is taken only for image types, while a multiple share accepts any
        // non-null type. That is why sending also routes non-image extensions to the video sender.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            Log.e(TAG, "receiveImage: multiple");

            for(int i=0; i<imageUris.size(); i++)
            {
                Uri imageUri = imageUris.get(i);
                // Null entries in the shared list are skipped, so uriStrings holds only real URIs.
                if (imageUri != null)
                {
                    Log.e(TAG, "receiveImage: " + imageUri.toString());
                    uriStrings.add(imageUri.toString());
                }
            }



        }
    }

    public void setDataToView()
    {

    }

    /**
     * Each URI's extension comes from its content-resolver MIME type, else from its name. jpg, jpeg and png go to
     * PhotoSenderUtil, and anything else goes to VideoSenderUtil. An exception skips the remaining
     * URIs and the navigation, so this screen stays open.
     */
    public void sendImageToSpecificUser(ForwardItem item)
    {
        try
        {
            ContentResolver cR = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();

            for(int i=0; i<uriStrings.size(); i++)
            {
                // Turns the resolver's MIME type into an extension, for example image/jpeg into
                // "jpg".
                String extension = mime.getExtensionFromMimeType(cR.getType(Uri.parse(uriStrings.get(i))));
                // A file URI has no resolver type: its name's extension tells instead.
                if (extension == null) {
                    extension = MimeTypeMap.getFileExtensionFromUrl(uriStrings.get(i));
                }

                // Only these three extensions count as photos; every other extension, such as
                // "mp4", goes to the video branch.
                if(extension.equals("jpg") || extension.equals("jpeg")|| extension.equals("png"))
                {
                    PhotoSenderUtil photoSenderUtil = new PhotoSenderUtil();
                    photoSenderUtil.initPhoto(item.getMsisdnOrGroupId(), item.getTarget(), "0", uriStrings.get(i), false);

                }
                else
                {
                    VideoSenderUtil videoSenderUtil = new VideoSenderUtil();
                    // Unlike the photo branch, which passes the URI string, this branch resolves
                    // the URI to a File through FileUtil.from and passes that file's path.
                    videoSenderUtil.initVideo(item.getMsisdnOrGroupId(), item.getTarget(), "0", FileUtil.from(context, Uri.parse(uriStrings.get(i))).getPath());
                }
            }

            // Runs only after every URI has been handed to a sender, so the chat opens once, not
            // once per file.
            openNewActivity(item);

        }
        catch (Exception e)
        {

        }
    }

    /**
     * A target of "direct" opens ChatActivity keyed by msisdn; any other target opens
     * GroupChatActivity keyed by group_id. Both carry fromForward.
     */
    private void openNewActivity(ForwardItem selectedItem)
    {
        Intent intent;
        if (selectedItem.getTarget().equals("direct"))
        {
            intent = new Intent(SelectContactToSendImage.this, ChatActivity.class);
            intent.putExtra("msisdn", selectedItem.getMsisdnOrGroupId());
            intent.putExtra("fromForward", true);
            // With CLEAR_TOP, if this chat screen is already in the task, the activities above it
            // are removed instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else
        {
            intent = new Intent(SelectContactToSendImage.this, GroupChatActivity.class);
            intent.putExtra("group_id", selectedItem.getMsisdnOrGroupId());
            intent.putExtra("fromForward", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        startActivity(intent);
        // Finishing means Back from the chat does not return to this picker.
        finish();
    }


    /**
     * Compresses actualImage on an IO thread and delivers the result on the main thread.
     * compressedImage is set before prepareBase64Photo runs, which that method needs. A failure
     * shows a toast and leaves compressedImage unchanged.
     */
    public void compressImage()
    {
        Compressor.getDefault(this)
                .compressToFileAsObservable(actualImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        compressedImage = file;
                        prepareBase64Photo();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Toast.makeText(context, R.string.compressImageError, Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Decodes compressedImage, re-encodes it as JPEG at quality 50 and stores it as a single-line
     * Base64 data URI in photoBase64. Any failure only prints the stack trace and leaves
     * photoBase64 as it was.
     */
    public void prepareBase64Photo()
    {
        try
        {
            BitmapFactory.Options options
                    = null;
            ContentResolver cr = getApplicationContext().getContentResolver();
            ByteArrayOutputStream baos
                    = null;
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            baos = new ByteArrayOutputStream();
            Bitmap temp = BitmapFactory.decodeStream(new FileInputStream(compressedImage), null, options);
            temp.compress(Bitmap.CompressFormat.JPEG, 50, baos);

            byte[] b = baos.toByteArray();
            // NO_WRAP keeps the encoded text on one line, so the prefix and the payload form one
            // continuous string.
            photoBase64 = Base64.encodeToString(b, Base64.NO_WRAP);
            photoBase64 = "data:image/png;base64," + photoBase64 ;

            Log.d("SelectContactSendImage", "onCreate: photo is : " + photoBase64);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * The adapter calls this for the chosen contact or group; sending and navigation happen
     * directly from here.
     */
    @Override
    public void onSelected(ForwardItem item)
    {
        sendImageToSpecificUser(item);
    }
}
