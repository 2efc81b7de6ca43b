/*
 * Shows another user's profile, identified by the "msisdn" intent extra, and lets the viewer act
 * on that contact. onCreate fills the screen from the local SQLiteHandler at once, then fills it
 * again when the server request for the user's data succeeds; onResume first copies the phone's
 * contact name into the database and then reloads it. Block and unblock requests go through
 * ChatVolleyRequest, and the shared isBlocked flag picks which request to send. Deleting the
 * conversation is sent as a socket event. Clearing history works only on local tables.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.DialogUtils;
import com.calvivia.messenger.util.StringUtils;
import com.calvivia.messenger.view.CircleTransform;
import com.calvivia.messenger.view.CustomDialogClass;
import com.calvivia.messenger.view.CustomDialogTwoButtonClass;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = "ProfileActivity";

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.userNameLabel)
    TextView userNameLabel;

    @BindView(R.id.msisdnHolder)
    RelativeLayout msisdnHolder;

    @BindView(R.id.msisdnLabel)
    TextView msisdnLabel;

    @BindView(R.id.msisdnTxt)
    TextView msisdnTxt;

    @BindView(R.id.mobilePhoneIcon)
    ImageView mobilePhoneIcon;

    @BindView(R.id.constraintLayout)
    ConstraintLayout constraintLayout;

    @BindView(R.id.relativeLayout6)
    RelativeLayout relativeLayout6;

    @BindView(R.id.muteNotificationHolder)
    RelativeLayout muteNotificationHolder;

    @BindView(R.id.muteNotificationTxt)
    TextView muteNotificationTxt;

    @BindView(R.id.muteNotificationCheckBox)
    CheckBox muteNotificationCheckBox;

    @BindView(R.id.deleteConversationHolder)
    RelativeLayout deleteConversationHolder;

    @BindView(R.id.deleteConversationTxt)
    TextView deleteConversationTxt;

    @BindView(R.id.photoAndNameHolder)
    ConstraintLayout photoAndNameHolder;

    @BindView(R.id.profile_image_avatar)
    CircleImageView profileImageAvatar;

    @BindView(R.id.clearHistoryHolder)
    RelativeLayout clearHistoryHolder;

    @BindView(R.id.sharedMediaHolder)
    RelativeLayout sharedMediaHolder;

    @BindView(R.id.blockHolder)
    RelativeLayout blockHolder;

    @BindView(R.id.unblockHolder)
    RelativeLayout unblockHolder;

    @BindView(R.id.commonGroupsCount)
    TextView commonGroupsCount;

    @BindView(R.id.sharedMediaCount)
    TextView sharedMediaCount;

    @BindView(R.id.blockTxt)
    TextView blockTxt;

    @BindView(R.id.unblockTxt)
    TextView unblockTxt;

    @BindView(R.id.blockIcon)
    ImageView blockIcon;

    @BindView(R.id.unblockIcon)
    ImageView unblockIcon;

    @BindView(R.id.sharedMediaIcon)
    ImageView sharedMediaIcon;

    @BindView(R.id.sharedMediaTxt)
    TextView sharedMediaTxt;

    @BindView(R.id.clearHistoryTxt)
    TextView clearHistoryTxt;

    @BindView(R.id.groupsViewHolder)
    RelativeLayout groupsViewHolder;

    @BindView(R.id.groupsList)
    LinearLayout groupsList;

    @BindView(R.id.commonGroupsTxt)
    TextView commonGroupsTxt;
    
    /**
     * Default value that init() always replaces with the intent's "msisdn" extra before any other
     * method reads it.
     */
    String msisdn = "15550100000";
    private ChatVolleyRequest chatVolleyRequest;
    SQLiteHandler db;
    SessionManager sessionManager;
    User currentUser;
    User user;
    /**
     * Matches the block state that setUserDataToLabel last drew; BlockUser reads it to choose
     * between blocking and unblocking.
     */
    Boolean isBlocked = false;
    String uuid;
    /**
     * Set only when the user has an avatar, and passed to ImageViewerActivity when the avatar is
     * tapped; it stays empty otherwise.
     */
    String imagePath = "";
    Socket socket;
    List<Group> commonGroups;

    {
        // Runs when the instance is built, before onCreate, so the socket is connected and stored
        // before createDialog can emit on it.
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ButterKnife.bind(this);

        // The order matters: init sets msisdn, db and the session data that every later step
        // reads. getUserData must run before setUserDataToLabel because setUserDataToLabel
        // dereferences user. The server request is asynchronous, so the local copy is drawn first
        // and drawn again in its success callback.
        init();
        setupToolbar();
        getUserDataFromServer();
        getUserData();
        setUserDataToLabel();
        getCommonGroups();
    }

    public void init() {
        db = new SQLiteHandler(this);
        chatVolleyRequest = new ChatVolleyRequest(getApplicationContext());
        sessionManager = new SessionManager(getApplicationContext());
        // getExtras() is used without a null check, so the activity needs an "msisdn" extra when
        // it starts.
        msisdn = getIntent().getExtras().getString("msisdn");
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
    }

    public void getCommonGroups(){
        commonGroups = new ArrayList<>();
        // Replaces the empty list made on the line above with the database result;
        // showCommonGroups calls size() on it.
        commonGroups = db.getCommonGroupsWithUser(msisdn);
        showCommonGroups();
    }

    public void showCommonGroups(){
        // With no shared groups, the whole groups section is hidden and the count label keeps its
        // layout value.
        if(commonGroups.size() > 0){
            commonGroupsCount.setText(String.valueOf(commonGroups.size()));

            // Clears rows that are already there, so a repeat call rebuilds the list instead of
            // appending duplicates.
            groupsList.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (final  Group group : commonGroups) {
                // Each group costs one extra database query to fill in its member count before its
                // row is drawn.
                group.setMembersCount(db.getGroupMembersCount(group.getId()));

                final View view = inflater.inflate(R.layout.group_item, null);

                // The URL is built from the viewer's own msisdn and uuid, then the group id and
                // avatar name with ".png". Example: avatar "7" for group 12 gives base + me + "/"
                // + uuid + "/12/7.png".
                String groupAvatarPath = AppConfig.URL_CHAT_GROUP_PHOTO_BASE+ sessionManager.getMyData().getMsisdn() + "/" + sessionManager.getUuid()+"/"+ group.getId()+"/" + group.getAvatar()+".png";

                // Only an avatar value of "0" gets the placeholder icon, which shows while
                // loading. Any other value loads the URL with no placeholder.
                if (group.getAvatar().equals("0")) {
                    Glide.with(getApplicationContext())
                            .load(groupAvatarPath)
                            .transform(new CircleTransform(getApplicationContext()))
                            .placeholder(R.drawable.ic_user_photo)
                            .into((ImageView)view.findViewById(R.id.groupImage) );
                }else{
                    Glide.with(getApplicationContext())
                            .load(groupAvatarPath)
                            .transform(new CircleTransform(getApplicationContext()))
                            .into((ImageView)view.findViewById(R.id.groupImage) );
                }

                ((TextView)view.findViewById(R.id.groupName)).setText(group.getName());
                ((TextView)view.findViewById(R.id.membersCountView)).setText(group.getMembersCount() + " members" );
                
                // Each row captures its own final group, so a tap opens that group's chat, flagged
                // as launched from a user profile.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ProfileActivity.this, GroupChatActivity.class);
                        intent.putExtra("group_id", group.getId());
                        intent.putExtra("fromUserProfile", true);
                        startActivity(intent);
                    }
                });

                groupsList.addView(view);
            }

        }else{
            groupsViewHolder.setVisibility(View.GONE);
        }

    }

    public void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Turning on the up button makes sure the toolbar has a navigation icon, which the tint
        // below reads and uses.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            toolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        Drawable drawable = toolbar.getNavigationIcon();
        // Tints the navigation arrow white with SRC_ATOP, which keeps the icon's shape and
        // replaces its colour.
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);

        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() after onBackPressed makes sure the activity closes even if back
                // handling is changed.
                onBackPressed();
                finish();
            }
        });
    }

    private void getUserDataFromServer(){
        // Asynchronous fetch. On success the callback reloads the user from the local database and
        // redraws, which implies the request stores the response there. Errors and network
        // failures leave the locally loaded data on screen.
        chatVolleyRequest.opponentData(msisdn,new ChatVolleyRequest.VolleyCallBackOpponentDataResponse() {
            @Override
            public void onSuccess(Boolean isSuccess, Integer code) {
                getUserData();
                setUserDataToLabel();
            }

            @Override
            public void onError(String message, Integer code) {

            }

            @Override
            public void onVolleyNetworkError() {

            }
        });
    }

    public void getUserData(){
        // Builds a new SQLiteHandler each call and replaces the one from init; the user is always
        // read from the local database, never from the response.
        db = new SQLiteHandler(this);
        user = db.getUser(msisdn);
    }

    public void setUserDataToLabel(){
        // msisdn is stored without a leading plus, so one is added for display.
        msisdnLabel.setText("+"+msisdn);

        msisdnTxt.setText("+"+msisdn);

        // Falls back to '@' plus the defined name when the stored name is missing, empty, the
        // literal text "null", or starts with '9'. Example: a name of null and a defined name
        // "sam" shows "@sam"; the char concatenates as text.
        if (user.getName() == null || user.getName().length() == 0 || user.getName().equals("null") || user.getName().startsWith("9")) {
            userNameLabel.setText('@' + user.getDefinedName());
        } else {
            userNameLabel.setText(user.getName());
        }
        Log.e(TAG, "setUserDataToLabel: "+user.getBlockStatus() );
        // A status of 0 or -1 means not blocked, and any other value means blocked. The block
        // callbacks set 1 for blocked and -1 for unblocked, so both reach this branch. Exactly one
        // of the block and unblock rows is shown at a time.
        if (user.getBlockStatus() != 0 && user.getBlockStatus() != -1) {
            blockHolder.setVisibility(View.GONE);
            unblockHolder.setVisibility(View.VISIBLE);
            isBlocked = true;
        } else {
            blockHolder.setVisibility(View.VISIBLE);
            unblockHolder.setVisibility(View.GONE);
            isBlocked = false;
        }

        if ((user.getAvatar() != null && user.getAvatar().length() != 0) && !user.getAvatar().equals("null")) {
            // Avatar URL: base path, the viewer's msisdn, the viewer's uuid, then the avatar file
            // name stored for the user.
            String photoPath = AppConfig.URL_PHOTO_PATH_BASE+ sessionManager.getMyData().getMsisdn() + "/" + sessionManager.getUuid() + "/" + user.getAvatar();
            imagePath = photoPath;
            Log.e(TAG, "setUserDataToLabel: "+user.getAvatar() );
            Glide.with(getApplicationContext())
                    .load(photoPath)
                    .transform(new CircleTransform(getApplicationContext()))
                    .into(profileImageAvatar);
        }else{
            Glide.with(getApplicationContext())
                    .load(R.drawable.ic_user_photo)
                    .transform(new CircleTransform(getApplicationContext()))
                    .placeholder(R.drawable.ic_user_photo)
                    .into(profileImageAvatar);
        }
        // The listener is set again on every redraw and reads user at tap time, so it uses the
        // latest loaded record. Avatars that are empty, exactly "null", or ending in "null" open
        // nothing.
        profileImageAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((user.getAvatar() != null && user.getAvatar().length() != 0) && !user.getAvatar().equals("null")){
                    Log.e(TAG, "viewImage: " + user.getAvatar());
                    if (!user.getAvatar().endsWith("null")) {
                        Intent intent = new Intent(ProfileActivity.this, ImageViewerActivity.class);
                        intent.putExtra("imagePath", imagePath);
                        intent.putExtra("isMessage", false);
                        intent.putExtra("isMe", false);
                        // The viewer gets the contact's name or, if the name is empty, "+" plus
                        // the msisdn; unlike the label, this does not test for "null" or a leading
                        // '9'.
                        intent.putExtra("name", user.getName() == null || user.getName().length() == 0 ? "+" + user.getMsisdn() : user.getName());
                        intent.putExtra("date", "");
                        // NEW_TASK is needed because the viewer is started from the application
                        // context, not from this activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                    }
                }
            }
        });


        // Counts media messages in the direct conversation between the viewer and this user; the
        // conversation id comes from StringUtils using the "direct" type and both msisdns.
        sharedMediaCount.setText(String.valueOf(db.getMediaMessagesCountByConversationId(StringUtils.getConversationId("direct", currentUser.getMsisdn(), msisdn))));
    }

    public void SendMessage(View view) {

        // When the profile was opened from a chat, going back returns to that chat instead of
        // stacking a second ChatActivity.
        if (getIntent().getExtras().containsKey("fromChat") && getIntent().getExtras().getBoolean("fromChat")) {
            onBackPressed();
        } else {
            Intent intent = new Intent(ProfileActivity.this, ChatActivity.class);
            intent.putExtra("msisdn", msisdn);
            intent.putExtra("fromProfile", true);
            startActivity(intent);
        }

    }

    /**
     * The values sent to the server are 2 for unblock and 1 for block. These differ from the
     * status values stored locally after the response.
     */
    public void BlockUser(View view) {
        if(isBlocked){
            blockAndUnblockUser(R.string.unblockUser,2);
        }else{
            blockAndUnblockUser(R.string.blockUser,1);
        }
    }

    public void showSharedMedia(View view) {
        Intent intent = new Intent(ProfileActivity.this, SharedMediaViewActivity.class);
        intent.putExtra("msisdn", msisdn);
        startActivity(intent);
    }

    public void blockAndUnblockUser(final int messageId, final int block){
        final CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(this);
        // The transparent window background lets the custom layout's own shape show without the
        // default dialog frame.
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(messageId));
        cdd.show();

        // The buttons are found after show(), since the custom dialog's views exist only once it
        // has been shown.
        Button yesButton = (Button) cdd.findViewById(R.id.yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cdd.hide();

                final DialogUtils dialogUtils = new DialogUtils();

                DialogUtils.showProgressDialog(ProfileActivity.this);

                chatVolleyRequest.blockUser(msisdn, block, new ChatVolleyRequest.VolleyCallBackUserBlockResponse() {
                    @Override
                    public void onSuccess(Boolean isSuccess, String message, Integer code) {
                        DialogUtils.hideProgressDialog();
                        // Server result codes: 120 means the user was already blocked and 121
                        // means the block succeeded, both stored as 1. 122 means unblocked and is
                        // stored as -1. Each of these redraws the screen, which also flips
                        // isBlocked. Any other code changes nothing locally, but the user is still
                        // written back below.
                        switch (code) {
                            case 120:
                                showErrorDialog(R.string.userAlreadyBlocked);
                                user.setBlockStatus(1);
                                setUserDataToLabel();
                                Log.e(TAG, "onSuccess: "+user.getMsisdn().toString() );
                                break;
                            case 121:
                                showErrorDialog(R.string.userBlocked);
                                user.setBlockStatus(1);
                                setUserDataToLabel();
                                break;
                            case 122:
                                showErrorDialog(R.string.userUnblocked);
                                user.setBlockStatus(-1);
                                setUserDataToLabel();
                                break;
                        }
                        Log.e(TAG, "onSuccess: "+user.getDefinedName());
                        // Saves the updated block status so later reads from the database, such as
                        // in onResume, show the same state.
                        db.updateUser(user);
                    }

                    @Override
                    public void onError(String message, Integer code) {
                        // Failures only close the progress indicator and show a message; the block
                        // state and the database stay as they were.
                        DialogUtils.hideProgressDialog();

                        showErrorDialog(R.string.somethingWentWrong);
                    }

                    @Override
                    public void onVolleyNetworkError() {
                        DialogUtils.hideProgressDialog();

                        showErrorDialog(R.string.serverError);
                    }
                });
            }
        });
        Button noButton = (Button) cdd.findViewById(R.id.no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cdd.hide();
            }
        });
    }

    /**
     * Shows a one-button message dialog, used for both success and failure results despite the
     * name.
     */
    public void showErrorDialog(Integer messageId){
        final CustomDialogClass cdd = new CustomDialogClass(this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(messageId));
        cdd.show();
    }

    public void callPhoneNumber(View view) {
        // Uses the shown number, which already has its plus sign. ACTION_DIAL only fills in the
        // dialer, and the user must press call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", msisdnTxt.getText().toString(), null));
        startActivity(intent);
    }

    public void addContact(View view) {
            addContactToMyPhoneDialog();
    }

    public void addContactToMyPhoneDialog(){
        final CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getResources().getString(R.string.youGiveAccessToWriteNumber));
        cdd.show();

        // The yes button becomes "existing": it needs both read and write contact permissions so
        // the system editor can look up and change an existing contact.
        Button existingButton = (Button) cdd.findViewById(R.id.yes_button);
        existingButton.setText(R.string.existing);
        existingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dexter.withActivity(ProfileActivity.this)
                        .withPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // Proceeds only when both requested permissions are granted; a
                                // report with one grant counts as denied.
                                if (report.getGrantedPermissionResponses().size() == 2) {
                                    Intent editIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                    editIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                    editIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "+"+msisdn);
                                    startActivity(editIntent);
                                    cdd.hide();
                                }else{
                                    cdd.hide();
                                    // This local dialog shadows the outer cdd; the hide() call
                                    // just before it still closes the outer prompt.
                                    final CustomDialogClass cdd = new CustomDialogClass(ProfileActivity.this);
                                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    cdd.setText(getString(R.string.contactPermissionDenied));
                                    cdd.show();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues straight to the system request without any custom
                                // explanation.
                                token.continuePermissionRequest();
                                Log.e(TAG, "onPermissionsChecked: okee");
                            }
                        })
                        .check();

                // Runs as soon as the permission check has started, so the prompt is hidden
                // whatever the user chooses later.
                cdd.hide();
            }
        });

        // The no button becomes "new contact" and needs only write permission, since ACTION_INSERT
        // creates a contact without reading existing ones.
        Button newButton = (Button) cdd.findViewById(R.id.no_button);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dexter.withActivity(ProfileActivity.this)
                        .withPermission(Manifest.permission.WRITE_CONTACTS)
                        .withListener(new PermissionListener() {
                            @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                // Opens the system contact editor with the number, prefixed by a
                                // plus, already filled in.
                                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+"+msisdn);
                                startActivity(intent);
                                cdd.hide();
                            }

                            @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                cdd.hide();
                                final CustomDialogClass cdd = new CustomDialogClass(ProfileActivity.this);
                                cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                cdd.setText(getString(R.string.contactPermissionDenied));
                                cdd.show();
                            }

                            @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                                     PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).check();


                cdd.hide();
            }
        });
        newButton.setText(R.string.newContact);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the reload so that a name the user just saved in the phone's contacts is in
        // the database when the labels are redrawn.
        refreshUserName(msisdn, getApplicationContext());
        user = db.getUser(msisdn);
        setUserDataToLabel();
    }

    public void refreshUserName(String phoneNumber, Context context) {
        // PhoneLookup matches the number against the phone's contacts. The number is encoded so
        // characters such as '+' are safe in the URI path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};


        String contactName = "";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            // Only the first match is used; with no match the name stays empty.
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }

        // An empty result leaves the stored name unchanged, so a number missing from the contacts
        // never wipes an existing name.
        if (contactName.length() > 0) {
            db.updateUserName(phoneNumber, contactName);
        }

    }

    public void onDeleteConversationClicked(View view) {

        createDialog();

    }

    public void onClearHistoryClicked(View view) {
        alertToConfirmClearHistory();
    }

    private void alertToConfirmClearHistory() {
        // The themed wrapper applies the app's dialog style. Because the dialog cannot be
        // cancelled, only Yes or No closes it.
        new AlertDialog.Builder(new ContextThemeWrapper(ProfileActivity.this, R.style.myDialog))
                .setTitle(R.string.clearHistory)
                .setMessage(R.string.areYouSureToClearChatHistory)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        clearChatHistoryForDirect();

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    private void clearChatHistoryForDirect() {
        // Messages are removed first; then the conversation's last message id is looked up and
        // that message is marked as history cleared.
        db.deleteDirectMessagesTemporarily(msisdn);
        String conv_id = StringUtils.getConversationId("direct", currentUser.getMsisdn(), msisdn);
        Log.e(TAG, "clearChatHistoryForDirect: "+conv_id);
        String last_message_id = db.getLastMessageID(conv_id);
        db.updateMessageToHistoryCleared(last_message_id);
    }

    public void createDialog() {

        // Unlike clear history, this dialog uses fixed English strings and can be cancelled.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myDialog);
        builder.setTitle("Are you sure you want to delete this chat ?");

        builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // Payload for the "deleteCon" event: the viewer's msisdn, the other
                            // user's msisdn as "Omsisdn", the session uuid, and the "direct"
                            // target. Nothing local is deleted here.
                            JSONObject json = new JSONObject();
                            json.put("msisdn", currentUser.getMsisdn());
                            json.put("Omsisdn", msisdn);
                            json.put("uuid", uuid);
                            json.put("target", "direct");
                            socket.emit("deleteCon", json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
