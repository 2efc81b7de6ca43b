/*
 * Shows the details screen for one chat group. The group and its members are read from the local
 * SQLite handler and drawn as the name, avatar, member rows, mute state and pause state. The
 * screen then asks the server for fresh details and redraws from SQLite when that request
 * succeeds. User actions such as mute, pause, leave, role changes and removal go through
 * ChatVolleyRequest listeners. Each shows a progress or confirmation dialog, then either reloads
 * the data or shows an error dialog. Deleting the conversation is sent as a socket event, while
 * clearing history only touches the local database.
 */
package com.calvivia.messenger.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.DialogUtils;
import com.calvivia.messenger.util.NetworkUtil;
import com.calvivia.messenger.util.StringUtils;
import com.calvivia.messenger.view.CircleTransform;
import com.calvivia.messenger.view.CustomBottomSheetDialogFragment;
import com.calvivia.messenger.view.CustomDialogClass;
import com.calvivia.messenger.view.CustomDialogTwoButtonClass;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.Socket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the group state that is rebuilt from SQLite on every refresh. getGroupDetailsFromSqlite
 * fills group, the role flags, groupAvatarPath and group_members_list. setGroupDetailsDataToLabel
 * then draws from them, so the two are always called in that order.
 */
public class GroupDetailsActivity extends AppCompatActivity {
    private static final String TAG = "GroupDetailsActivity";
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Separate from volleyRequest, although init builds both the same way; the role-change and
     * removal actions use this instance, and the other requests use volleyRequest.
     */
    ChatVolleyRequest chatVolleyRequest;
    public File compressedImage;
    Context context;
    SessionManager sessionManager;
    User currentUser;
    /**
     * Replaced with a fresh db.getGroup result on every refresh; click handlers read it and assume
     * onCreate has already loaded it.
     */
    Group group;
    public String uuid;
    @BindView(R.id.group_image)
    CircleImageView groupImage;
    @BindView(R.id.groupNameLabel)
    TextView groupNameLabel;
    @BindView(R.id.statusLabel)
    TextView statusLabel;
    @BindView(R.id.memberList)
    LinearLayout memberList;
    @BindView(R.id.photoAndNameHolder)
    ConstraintLayout photoAndNameHolder;
    @BindView(R.id.constraintLayout)
    ConstraintLayout constraintLayout;
    @BindView(R.id.deleteConversationHolder)
    RelativeLayout deleteConversationHolder;
    @BindView(R.id.clearHistoryTxt)
    TextView clearHistoryTxt;
    @BindView(R.id.deleteConversationTxt)
    TextView deleteConversationTxt;
    /**
     * Built in getGroupDetailsFromSqlite and read by viewGroupPhoto; setGroupDetailsDataToLabel
     * builds its own local copy with the same formula.
     */
    String groupAvatarPath;
    DialogUtils dialogUtils;
    @BindView(R.id.membersCountTxt)
    TextView membersCountTxt;
    @BindView(R.id.sharedMediaCount)
    TextView sharedMediaCount;
    @BindView(R.id.sharedMediaIcon)
    ImageView sharedMediaIcon;
    @BindView(R.id.sharedMediaTxt)
    TextView sharedMediaTxt;
    @BindView(R.id.sharedMediaHolder)
    RelativeLayout sharedMediaHolder;
    @BindView(R.id.muteNotificationTxt)
    TextView muteNotificationTxt;
    @BindView(R.id.muteNotificationCheckBox)
    CheckBox muteNotificationCheckBox;
    @BindView(R.id.muteNotificationHolder)
    RelativeLayout muteNotificationHolder;
    @BindView(R.id.pauseGroupTxt)
    TextView pauseGroupTxt;
    @BindView(R.id.pauseGroupHolder)
    RelativeLayout pauseGroupHolder;
    @BindView(R.id.clearHistoryHolder)
    RelativeLayout clearHistoryHolder;
    @BindView(R.id.membersViewHolder)
    RelativeLayout membersViewHolder;
    @BindView(R.id.leaveIcon)
    ImageView leaveIcon;
    @BindView(R.id.leaveTxt)
    TextView leaveTxt;
    @BindView(R.id.leaveGroupHolder)
    RelativeLayout leaveGroupHolder;
    @BindView(R.id.editGroup)
    FloatingActionButton editGroup;
    @BindView(R.id.writeMessage)
    FloatingActionButton writeMessage;
    /**
     * Filled only by getGroupDetailsFromSqlite; setGroupDetailsDataToLabel iterates it to build
     * the member rows.
     */
    List<GroupMember> group_members_list;
    CustomBottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Set to true only when the group has an avatar that is neither null nor "0".
     */
    Boolean isPhoto = false ;
    /**
     * Derived from the current user's status in the group: 2 makes both flags true, 1 sets only
     * isAdmin, and any other value clears both.
     */
    Boolean isOwner = false ;
    Boolean isAdmin =false;
    Boolean isOpenedEditText = false;
    /**
     * Taken from the "group_id" intent extra; it is the key for every database lookup and server
     * call on this screen.
     */
    String chatGroupId;
    Integer chatGroupStatus;
    SQLiteHandler db;
    Socket socket;
    private boolean isFirst = true;
    static String base64Image = "";
    NetworkUtil networkUtil;


    /**
     * Connects the socket from SocketManager when the activity object is constructed, before any
     * lifecycle callback, so socket is ready for the deleteCon emit in createDialog.
     */
    public GroupDetailsActivity() {
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();
    }

    /**
     * The order matters. Views must be bound first because getGroupDetailsFromSqlite toggles
     * editGroup. init must run before any load because it creates db and reads chatGroupId. Local
     * data is drawn right away, and the server fetch redraws only if it succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);
        ButterKnife.bind(this);
        init();
        setupToolbar();
        getGroupDetailsFromSqlite();
        setGroupDetailsDataToLabel();
        getGroupDetailsFromServer();
    }

    /**
     * Creates the helpers used by every other method. The launching intent must carry extras
     * containing "group_id"; getExtras() returns null when there are none, and the getString call
     * would then throw.
     */
    public void init() {
        db = new SQLiteHandler(this);
        volleyRequest = new ChatVolleyRequest(getApplicationContext());
        sessionManager = new SessionManager(getApplicationContext());
        chatVolleyRequest = new ChatVolleyRequest(getApplicationContext());
        context = getApplicationContext();
        chatGroupId = getIntent().getExtras().getString("group_id");
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        dialogUtils = new DialogUtils();
        networkUtil.init(getApplicationContext());


    }


    /**
     * Opens the group chat for this group; the View parameter only matches the click-handler
     * signature and is not read.
     */
    public void writeMessage(View view) {
        Intent intent = new Intent(this, GroupChatActivity.class);
        intent.putExtra("group_id", group.getId());
        this.startActivity(intent);

    }

    /**
     * Starts EditGroupActivity with the group id and also shows a short toast. The button is
     * hidden for non-admins by getGroupDetailsFromSqlite.
     */
    public void editGroup(View view) {
        Intent intent = new Intent(this, EditGroupActivity .class);
        intent.putExtra("group_id", group.getId());
        this.startActivity(intent);
        Toast.makeText(context, "Coming soon", Toast.LENGTH_SHORT).show();
    }


    /**
     * Does not delete anything itself; the delete only happens through the confirmation dialog's
     * positive button.
     */
    public void onDeleteConversationClicked(View view) {
        createDialog();
    }

    /**
     * Sends the opposite of the current status: a group with status 1 sends "0", and any other
     * status sends "1". Example: status 0 sends "1", and on success the groupPaused toast appears.
     * The string is assigned exactly once per branch, so it is effectively final and the anonymous
     * listener can capture it.
     */
    public void pauseGroupClicked(View view) {
        String groupStatus;
        if(group.getGroupStatus() == 1){
            groupStatus = "0";
        }else{
            groupStatus = "1";
        }
        // When offline, no request is made and only the no-connection dialog is shown.
        if(networkUtil.isConnected()){
            dialogUtils.showProgressDialog(GroupDetailsActivity.this);
            volleyRequest.pauseGroup(chatGroupId , groupStatus, new ChatVolleyRequest.PauseGroupListener() {
                @Override
                public void onSuccess() {
                    invalidateOptionsMenu();
                    if(groupStatus.equals("1")){
                        Toast.makeText(getApplicationContext() ,R.string.groupPaused , Toast.LENGTH_LONG) .show();
                    }else{
                        Toast.makeText(getApplicationContext() ,R.string.groupResumed , Toast.LENGTH_LONG) .show();
                    }
                    // Reloads from SQLite and redraws so the pause label changes from pause to
                    // resume or back. The progress dialog is hidden afterwards.
                    getGroupDetailsFromSqlite();
                    setGroupDetailsDataToLabel();
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onError() {
                    // In every failure path the error dialog is shown first and then the progress
                    // dialog is dismissed, so the screen is not left blocked.
                    showErrorDialog(R.string.somethingWentWrong);
                   dialogUtils.hideProgressDialog();
                }

                @Override
                public void onVolleyNetworkError() {
                    showErrorDialog(R.string.serverError);
                   dialogUtils.hideProgressDialog();
                }
            });
        }else{
            showErrorDialog(R.string.noInternetConnection);
        }
    }

    public void onClearHistoryClicked(View view) {
        alertToConfirmClearHistory();
    }

    /**
     * The confirmation emits a "deleteCon" socket event. Its fields are the user's msisdn, the
     * group id under "Omsisdn", the session uuid and target "group". Nothing is removed locally
     * here. A failure while building the JSON is only printed, and no event is sent.
     */
    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myDialog);
        builder.setTitle("Are you sure you want to delete this chat ?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("msisdn", currentUser.getMsisdn());
                    json.put("Omsisdn", group.getId());
                    json.put("uuid", uuid);
                    json.put("target", "group");
                    socket.emit("deleteCon", json);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancelling only closes the dialog; no event is emitted.
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back because of
     * setCancelable(false), so the user must choose yes or no. Only yes clears the history.
     */
    private void alertToConfirmClearHistory() {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle(R.string.clearHistory)
                .setMessage(R.string.areYouSureToClearChatHistory)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearChatHistory();
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Works only on local data and sends no server request. The group's messages are first deleted
     * temporarily. The last message id is then looked up and that message is marked as
     * history-cleared.
     */
    private void clearChatHistory() {
        db.deleteGroupMessagesTemporarily(group.getId());
        String last_message_id = db.getLastMessageID(String.valueOf(group.getId()));
        db.updateMessageToHistoryCleared(last_message_id);
    }


    /**
     * Looks up the toolbar again instead of using the bound field, then hides the title and turns
     * on the up arrow.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // setTextAlignment exists only from API 17, so older devices skip the centring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            toolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        // getNavigationIcon returns the up arrow only because setDisplayHomeAsUpEnabled(true) ran
        // first; moving this above that call would return no icon to tint.
        Drawable drawable = toolbar.getNavigationIcon();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // The up arrow runs the normal back handling and then also calls finish to close the
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupDetailsActivity.this.onBackPressed();
                GroupDetailsActivity.this.finish();
            }
        });


    }

    /**
     * Asks the server for the group's details. On success it reloads from SQLite and redraws, so
     * the handler is expected to have stored the response locally. On error or network failure
     * nothing happens, and the locally loaded details stay on screen.
     */
    private void getGroupDetailsFromServer(){
        volleyRequest.getGroupDetails(chatGroupId , new ChatVolleyRequest.VolleyCallBackGetGroupDetailsResponse() {
            @Override
            public void onSuccess() {
               getGroupDetailsFromSqlite();
               setGroupDetailsDataToLabel();
            }

            @Override
            public void onError() {

            }

            @Override
            public void onVolleyNetworkError() {

            }
        });
    }

    /**
     * Toggles the mute flag the same way pause is toggled: a mute value of 1 sends "0", and
     * anything else sends "1". On success the checkbox is set directly from the sent value and the
     * group is reloaded from SQLite. The member rows are not redrawn.
     */
    public void muteGroup(View view){
        String muteStatus;
        if(group.getMute() == 1){
            muteStatus = "0";
        }else {
            muteStatus = "1";
        }
        if(networkUtil.isConnected()){
           dialogUtils.showProgressDialog(GroupDetailsActivity.this);
            volleyRequest.muteGroup(chatGroupId, muteStatus, new ChatVolleyRequest.MuteGroupListener() {
                @Override
                public void onSuccess() {
                    invalidateOptionsMenu();
                    if(muteStatus.equals("1")){
                        Toast.makeText(getApplicationContext() ,R.string.groupMuted , Toast.LENGTH_LONG) .show();
                        muteNotificationCheckBox.setChecked(true);
                    }else{
                        Toast.makeText(getApplicationContext() ,R.string.groupUnMuted , Toast.LENGTH_LONG) .show();
                        muteNotificationCheckBox.setChecked(false);
                    }
                    getGroupDetailsFromSqlite();
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onError() {
                    showErrorDialog(R.string.somethingWentWrong);
                    dialogUtils.hideProgressDialog();

                }

                @Override
                public void onVolleyNetworkError() {
                    showErrorDialog(R.string.serverError);
                    dialogUtils.hideProgressDialog();
                }
            });
        }else {
            showErrorDialog(R.string.noInternetConnection);

        }
    }

    /**
     * Passes the id under the key "groupId", which is not the "group_id" key the other screens
     * receive.
     */
    public void showSharedMedia(View view){
        Intent intent = new Intent(this, GroupSharedMediaViewActivity.class);
        intent.putExtra("groupId", chatGroupId);
        startActivity(intent);
    }

    /**
     * The new Group() is replaced at once by the database result, so the rest of this method needs
     * db.getGroup to return a non-null group. The role flags set here drive the add-member row and
     * the edit button.
     */
    public void getGroupDetailsFromSqlite(){
        group = new Group();
        group = db.getGroup(chatGroupId);
        // This first assignment is overwritten by the branches below, which set both flags for
        // every status value.
        isOwner = group.getGroupMyStatus() == 2;
        if(group.getGroupMyStatus() == 2){
            isOwner = true ;
            isAdmin = true ;
        }else if(group.getGroupMyStatus() == 1){
            isOwner = false;
            isAdmin = true;
        }else{
            isOwner = false;
            isAdmin = false;
        }
        // Builds the avatar URL from the base, the user's own msisdn, the session uuid, the group
        // id and the avatar name plus ".png". Example: group id 42 with avatar "abc" gives base +
        // msisdn/uuid/42/abc.png.
        groupAvatarPath = AppConfig.URL_CHAT_GROUP_PHOTO_BASE + sessionManager.getMyData().getMsisdn() + "/" + sessionManager.getUuid() + "/" + group.getId() + "/" + group.getAvatar() + ".png";
        group_members_list = new ArrayList<>();
        group_members_list = db.getGroupMembers(chatGroupId);
        // Only owners and admins (status 2 or 1) can see the edit button.
        if(!isAdmin){
            editGroup.setVisibility(View.GONE);
        }else{
            editGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the screen from the group it re-reads here. It also uses the isAdmin flag and member
     * list left by the last getGroupDetailsFromSqlite call, so those must be loaded before this
     * runs.
     */
    public void setGroupDetailsDataToLabel() {
        group = db.getGroup(chatGroupId);
        groupNameLabel.setText(group.getName());

        String groupAvatarPath = AppConfig.URL_CHAT_GROUP_PHOTO_BASE + sessionManager.getMyData().getMsisdn() + "/" + sessionManager.getUuid() + "/" + group.getId() + "/" + group.getAvatar() + ".png";
        Log.e(TAG, "setGroupDetailsDataToLabel: " + group.getAvatar());
        if (group != null) {
            // A null or "0" avatar means no photo, so the placeholder image stays while the URL is
            // tried. A real avatar loads with no placeholder and sets isPhoto.
            if (group.getAvatar() == null || group.getAvatar().equals("0")) {
                isPhoto = false;
                Glide.with(getApplicationContext()).load(groupAvatarPath).
                        transform(new CircleTransform(getApplicationContext())).
                        placeholder(R.drawable.ic_user_photo).
                        into(groupImage);
            } else {
                Glide.with(getApplicationContext()).load(groupAvatarPath).
                        transform(new CircleTransform(getApplicationContext())).
                        into(groupImage);
                isPhoto = true;
            }
            Log.e(TAG, "setGroupDetailsDataToLabel: " + group.getGroupMyStatus());
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().
                    getSystemService(LAYOUT_INFLATER_SERVICE);
            // Clears the old rows first, because this method runs again after every refresh and
            // would otherwise add the members a second time.
            memberList.removeAllViews();
            // Admins and owners get an extra first row that opens AddNewUserToGroupActivity for
            // this group.
            if(isAdmin){
                final View view = inflater.inflate(R.layout.add_member_view , null);
                memberList.addView(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GroupDetailsActivity.this , AddNewUserToGroupActivity.class);
                        intent.putExtra("group_id" , chatGroupId);
                        startActivity(intent);
                    }
                });
            }
            // Each member's name is chosen from their data. A null, empty or "null" name shows "+"
            // plus their msisdn. A name starting with "9" gets a "+" prefix, so "9123" shows
            // "+9123". Any other name is shown as it is. The user's own row is then relabelled
            // with the "you" string.
            for (final GroupMember member : group_members_list) {
                final View vi = inflater.inflate(R.layout.group_member_item, null);
                if (member.getUser().getName() == null || member.getUser().getName().length() == 0 || member.getUser().getName().equals("null")) {
                    ((TextView) vi.findViewById(R.id.txt_audio_name)).setText("+" + member.getUser().getMsisdn());
                } else if(member.getUser().getName().startsWith("9")){
                    ((TextView) vi.findViewById(R.id.txt_audio_name)).setText("+" + member.getUser().getName());
                }else
                ((TextView) vi.findViewById(R.id.txt_audio_name)).setText( member.getUser().getName());
                if(member.getUser().getMsisdn().equals(currentUser.getMsisdn())){
                    ((TextView) vi.findViewById(R.id.txt_audio_name)).setText(getString(R.string.you));
                }
                // The member photo URL uses the user's own msisdn and uuid as path parts, followed
                // by the member's avatar value with no extension added.
                String photoPath = AppConfig.URL_PHOTO_PATH_BASE + sessionManager.getMyData().getMsisdn() + "/" +  sessionManager.getUuid() + "/" + member.getUser().getAvatar();
                Log.d(TAG, "setGroupDetailsDataToLabel: photo is :"+member.getUser().getAvatar());
                Glide.with(context).load(photoPath).
                transform(new CircleTransform(context)).
                placeholder(R.drawable.ic_user_photo).
                into((ImageView) vi.findViewById(R.id.profile_photo));

                // Member status 0 is labelled member, 1 admin and 2 owner; any other value keeps
                // the layout's default text.
                if (member.getStatus() == 0) {
                    ((TextView) vi.findViewById(R.id.member_type)).setText(getResources().getString(R.string.member));
                } else if (member.getStatus() == 1) {
                    ((TextView) vi.findViewById(R.id.member_type)).setText(getResources().getString(R.string.admin));
                }if (member.getStatus() == 2) {
                    ((TextView) vi.findViewById(R.id.member_type)).setText(getResources().getString(R.string.owner));
                }
                // Decides whether the action button is shown. It is hidden on the user's own row
                // and when the user's status is 0. When the user is admin (1) or owner (2), a
                // member row opens the member menu, an admin row opens the admin menu, and an
                // owner row hides it. For any other own status, the layout's default visibility is
                // kept.
                if(!member.getUser().getMsisdn().equals(currentUser.getMsisdn())){
                    if(group.getGroupMyStatus() == 0) {
                        vi.findViewById(R.id.btn_user_actions).setVisibility(View.GONE);
                    }else if(group.getGroupMyStatus() == 1){
                        if (member.getStatus() == 0) {
                            vi.findViewById(R.id.btn_user_actions).setVisibility(View.VISIBLE);
                            vi.findViewById(R.id.btn_user_actions).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "onClick: my status is 1 ; member is 0");
                                    alert_menu_for_member(member.getUser().getMsisdn());
                                }
                            });
                        }else if(member.getStatus() == 1){
                            vi.findViewById(R.id.btn_user_actions).setVisibility(View.VISIBLE);
                            vi.findViewById(R.id.btn_user_actions).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "onClick: my status is 1 ; member is 1");
                                    alert_menu_for_admin(member.getUser().getMsisdn());
                                }
                            });
                        }else if(member.getStatus() == 2){
                            vi.findViewById(R.id.btn_user_actions).setVisibility(View.GONE);
                        }
                    }else if(group.getGroupMyStatus() == 2){
                        if (member.getStatus() == 0) {
                            vi.findViewById(R.id.btn_user_actions).setVisibility(View.VISIBLE);
                            vi.findViewById(R.id.btn_user_actions).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "onClick: my status is 2 ; member is 0");
                                    alert_menu_for_member(member.getUser().getMsisdn());
                                }
                            });
                        }else if(member.getStatus() == 1){
                            vi.findViewById(R.id.btn_user_actions).setVisibility(View.VISIBLE);
                            vi.findViewById(R.id.btn_user_actions).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "onClick: my status is 2 ; member is 1");
                                    alert_menu_for_admin(member.getUser().getMsisdn());
                                }
                            });
                        }else if(member.getStatus() == 2){
                            vi.findViewById(R.id.btn_user_actions).setVisibility(View.GONE);
                        }
                    }
                }else{
                    vi.findViewById(R.id.btn_user_actions).setVisibility(View.GONE);
                }
                // Tapping a row opens MyProfileActivity for the user's own row, or ProfileActivity
                // with the member's msisdn for anyone else.
                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(member.getUser().getMsisdn().equals(currentUser.getMsisdn())){
                            Intent intent = new Intent(GroupDetailsActivity.this , MyProfileActivity.class);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent(GroupDetailsActivity.this , ProfileActivity.class);
                            intent.putExtra("msisdn" , member.getUser().getMsisdn());
                            startActivity(intent);
                        }
                    }
                });
                memberList.addView(vi);

            }
            // Counts the media messages stored under the conversation id built from "group", the
            // user's msisdn and the group id.
            sharedMediaCount.setText(String.valueOf(db.getMediaMessagesCountByConversationIdForGroup(StringUtils.getConversationId("group", currentUser.getMsisdn(), group.getId()))));
            if(group.getMute() == 1){
                muteNotificationCheckBox.setChecked(true);
            }else {
                muteNotificationCheckBox.setChecked(false);
            }
            // Only the owner sees the pause row. It reads "resume" when the group status is 1 and
            // "pause" otherwise, matching the value pauseGroupClicked would send.
            if(group.getGroupMyStatus() == 2){
                pauseGroupHolder.setVisibility(View.VISIBLE);
                if(group.getGroupStatus() == 1){
                    pauseGroupTxt.setText(getString(R.string.resumeGroup));
                }else{
                    pauseGroupTxt.setText(getString(R.string.pauseGroup));
                }
            }else{
                pauseGroupHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the server fetch and redraws at once from the data already in memory. When the fetch
     * succeeds, it reloads from SQLite and redraws a second time.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getGroupDetailsFromServer();
        setGroupDetailsDataToLabel();
    }

    /**
     * Does nothing for groups without a photo (null or "0" avatar). Otherwise it passes the URL
     * from groupAvatarPath to ImageViewerActivity.
     */
    public void viewGroupPhoto(View view) {
        Log.e(TAG, "viewGroupPhoto: View" + group.getAvatar());
        if (group.getAvatar() != null && !group.getAvatar().equals("0")) {
            Intent intent1 = new Intent(GroupDetailsActivity.this, ImageViewerActivity.class);
            intent1.putExtra("imagePath", groupAvatarPath);
            intent1.putExtra("isMessage", false);
            intent1.putExtra("isMe", false);
            intent1.putExtra("name", group.getName());
            intent1.putExtra("date", "");
            // The activity is started from the application context, not the activity, and Android
            // requires FLAG_ACTIVITY_NEW_TASK for that.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent1);
        }
    }



    /**
     * Connectivity is checked before the confirmation dialog appears. The buttons are looked up
     * after show(), once the custom dialog's layout exists. The leave request is sent only from
     * the yes button.
     */
    public void leaveGroup(View view){
        if(networkUtil.isConnected()) {
            final CustomDialogTwoButtonClass cdd2 = new CustomDialogTwoButtonClass(GroupDetailsActivity.this);
            cdd2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cdd2.setText(getResources().getString(R.string.doYouWantToLeaveGroup));
            cdd2.show();
            Button yesButton = (Button) cdd2.findViewById(R.id.yes_button);
            yesButton.setText(R.string.yes);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    volleyRequest.leaveGroup(chatGroupId, new ChatVolleyRequest.LeaveGroupListener() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(getApplicationContext(), R.string.youLeftGroup, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(GroupDetailsActivity.this, MainActivity.class);
                            startActivity(intent);
                            // Marks the group locally with status -1, which
                            // getGroupDetailsFromSqlite maps to neither owner nor admin. This
                            // happens before the screen finishes and the main screen takes over.
                            Group group = new Group();
                            group = db.getGroup(chatGroupId);
                            group.setGroupMyStatus(-1);db.updateGroup(group);
                            finish();
                            cdd2.hide();
                        }

                        @Override
                        public void onError(int error) {
                            // Error code 570 shows the last-member message, and every other code
                            // shows the generic already-left message. The dialog is hidden in
                            // every outcome.
                            if(error == 570){
                                showErrorDialog(R.string.youAreLastMember);
                            }else {
                                showErrorDialog(R.string.beforeLeftGroup);
                            }
                            cdd2.hide();
                        }

                        @Override
                        public void onVolleyNetworkError() {
                            showErrorDialog(R.string.serverError);
                            cdd2.hide();
                        }
                    });
                }
            });
            Button noButton = (Button) cdd2.findViewById(R.id.no_button);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // No only hides the dialog; nothing is sent.
                        cdd2.hide();
                }
            });
            noButton.setText(R.string.no);
        }else{
            showErrorDialog(R.string.noInternetConnection);
        }
    }

    /**
     * Shows a one-message custom dialog whose window background is made transparent so only the
     * dialog's own layout is visible.
     */
    public void showErrorDialog(Integer message) {
        final CustomDialogClass cdd = new CustomDialogClass(GroupDetailsActivity.this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(message));
        cdd.show();
    }
    /**
     * Created in init and used for the group details, mute, pause and leave requests.
     */
    ChatVolleyRequest volleyRequest;
    /**
     * Builds the action menu for a plain member. Owners get a third item, "Make Owner". The click
     * index maps to the action, so case 2 can only be reached when the owner's three-item list is
     * shown.
     */
    public void alert_menu_for_member(final String Omsisdn){
        Log.d(TAG, "alert_menu_for_member: 1 "+Omsisdn);
        CharSequence[] items = null ;
        if(group.getGroupMyStatus() == 2){
            items = new CharSequence[]{"Make admin", "Remove user from group", "Make Owner"};
        }else{
            items = new CharSequence[]{"Make admin", "Remove user from group"};
        }
        Log.d(TAG, "alert_menu_for_member: 2 "+Omsisdn);
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetailsActivity.this);
        builder.setItems(items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int item) {
                Log.d(TAG, "onClick: clicked "+item);
                switch(item){
                    case 0:
                        onMakeAdmin(Omsisdn);
                        break;
                    case 1:
                        onRemoveUserFromGroup(Omsisdn);
                        break;
                    case 2:
                        onTransferOwnership(Omsisdn);break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same pattern as the member menu, but item 0 removes the admin role instead of granting it,
     * and "Make Owner" again appears only for owners.
     */
    public void alert_menu_for_admin(final String Omsisdn){
        CharSequence[] items = null;
        Log.d(TAG, "alert_menu_for_admin: "+Omsisdn);
        if(group.getGroupMyStatus() == 2){
            items = new CharSequence[]{"Remove admin", "Remove user from group", "Make Owner"};
        }else{
            items = new CharSequence[]{"Remove admin", "Remove user from group"};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetailsActivity.this);
        builder.setItems(items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int item) {
                Log.d(TAG, "onClick: clicked "+item);
                switch(item){
                    case 0:
                        onRemoveAdmin(Omsisdn);
                        break;
                    case 1:
                        onRemoveUserFromGroup(Omsisdn);
                        break;
                    case 2:
                        onTransferOwnership(Omsisdn);
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * On success the progress dialog closes as soon as the removal responds. The refresh runs
     * afterwards, and the removed row disappears only when that server fetch succeeds.
     */
    public void onRemoveUserFromGroup(String Omsisdn){
        if(networkUtil.isConnected()){
            dialogUtils.showProgressDialog(GroupDetailsActivity.this);
            chatVolleyRequest.removeUserFromGroup(chatGroupId, Omsisdn, new ChatVolleyRequest.RemoveUserFromGroupListener() {
                @Override
                public void onSuccess() {
                    getGroupDetailsFromServer();
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onError() {
                    showErrorDialog(R.string.somethingWentWrong);
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onVolleyNetworkError() {
                    showErrorDialog(R.string.serverError);
                    dialogUtils.hideProgressDialog();
                }
            });
        }else{
            showErrorDialog(R.string.noInternetConnection);
        }
    }

    /**
     * Uses the makeAdmin request with role value 0, matching the member status code 0 used when
     * labelling rows.
     */
    public void onRemoveAdmin(String Omsisdn){
        if(networkUtil.isConnected()){
            dialogUtils.showProgressDialog(GroupDetailsActivity.this);
            chatVolleyRequest.makeAdmin(chatGroupId,Omsisdn , 0 , new ChatVolleyRequest.MakeAdminListener() {
                @Override
                public void onSuccess() {
                    getGroupDetailsFromServer();
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onError() {
                    showErrorDialog(R.string.somethingWentWrong);
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onVolleyNetworkError() {
                    showErrorDialog(R.string.serverError);
                    dialogUtils.hideProgressDialog();
                }
            });
        }else{
            showErrorDialog(R.string.noInternetConnection);
        }
    }

    /**
     * Same request as onRemoveAdmin with role value 1, which is the admin status code; the list
     * updates after the following server refresh.
     */
    public void onMakeAdmin(String Omsisdn){
        if(networkUtil.isConnected()){
            dialogUtils.showProgressDialog(GroupDetailsActivity.this);
            chatVolleyRequest.makeAdmin(chatGroupId, Omsisdn, 1 , new ChatVolleyRequest.MakeAdminListener() {
                @Override
                public void onSuccess() {
                    getGroupDetailsFromServer();
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onError() {
                    showErrorDialog(R.string.somethingWentWrong);
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onVolleyNetworkError() {
                    showErrorDialog(R.string.serverError);
                    dialogUtils.hideProgressDialog();
                }
            });
        }else{
            showErrorDialog(R.string.noInternetConnection);
        }
    }

    /**
     * After a successful transfer, the options menu is invalidated and the details are fetched
     * again. The user's new status from that refresh then hides the pause row and changes which
     * action buttons appear.
     */
    public void onTransferOwnership(String Omsisdn){
        if(networkUtil.isConnected()){
            dialogUtils.showProgressDialog(GroupDetailsActivity.this);
            chatVolleyRequest.transferOwnership(chatGroupId, Omsisdn, new ChatVolleyRequest.TransferOwnershipListener() {
                @Override
                public void onSuccess() {
                    invalidateOptionsMenu();
                    getGroupDetailsFromServer();
                    dialogUtils.hideProgressDialog();

                }

                @Override
                public void onError() {
                    showErrorDialog(R.string.somethingWentWrong);
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onVolleyNetworkError() {
                    showErrorDialog(R.string.serverError);
                    dialogUtils.hideProgressDialog();

                }
            });
        }else{
            showErrorDialog(R.string.noInternetConnection);
        }
    }

}
