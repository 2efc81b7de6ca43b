/*
 * Runs the screen for one group conversation on top of the local SQLite store and a shared socket
 * connection. Typed text and picked contacts are saved locally under a millisecond-based temporary
 * id and queued as resend events. They are then emitted over the socket when it is connected.
 * Photos, videos, locations and picked audio go to other activities, which receive the group id
 * and the current reply id. createMessagesView rebuilds the list from the database, optionally
 * filtered by searched_text, and runs after lifecycle callbacks and EventBus events. Held-button
 * voice messages go through onTouchHandler, startrecord, stoprecord and a MediaRecorder that
 * writes to fileName, with a one-second timer driving the clock label.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.calvivia.messenger.R;
import com.calvivia.messenger.adapter.GroupMessageAdapter;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppViewController;
import com.calvivia.messenger.helper.ActivityHelper;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.listener.MessagesInteractionListener;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.ArbitaryEvent;
import com.calvivia.messenger.util.AudioDownloaderUtil;
import com.calvivia.messenger.util.AudioSenderUtil;
import com.calvivia.messenger.util.SocketUtils;
import com.calvivia.messenger.util.VideoDownloaderUtil;
import com.calvivia.messenger.util.VideoSenderUtil;
import com.calvivia.messenger.view.CircleTransform;
import com.calvivia.messenger.view.CustomDialogClass;
import com.calvivia.messenger.view.ViewProxy;

import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class GroupChatActivity extends AppViewController implements MessagesInteractionListener {

    private static final String TAG = "GroupChatActivity";
    final int MY_PERMISSION_REQUEST_CAMERA = 100;
    final int MY_PERMISSION_READ_AND_WRITE_EXTERNAL_DATA = 101;

    /**
     * Request code passed to MediaPickerActivity.open. onActivityResult checks it second, after
     * PICK_CONTACT_REQUEST; any request code that matches neither is handed to EasyImage.
     */
    private static final int REQUEST_MEDIA = 100;
    /**
     * The two extensions are indexed by currentFormat through file_exts, so they must stay in the
     * same order as output_formats further down.
     */
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    /**
     * Subfolder name that defineFilename appends under the audios directory before it creates the
     * recording path.
     */
    private static final String AUDIO_RECORDER_FOLDER = "recorder";

    /**
     * Filter text read by createMessagesView. An empty string means no filtering, and both
     * openSearchView and openNormalView reset it to empty.
     */
    String searched_text = "";

    String LOG_TAG = "GroupChatActivity";

    /**
     * Session value placed in every socket payload and in the avatar and reply photo URL paths.
     */
    String uuid;

    TimerTask timerTask;

    //for chat view
    ImageView settings_btn, backButton, profile_image_view;
    TextView group_name_view, status_view;
    ImageView send_btn;
    TextView pausedGroupTextView;
    TextView pausedgroupText;
    RelativeLayout pausedTextLayout;
    EditText newMessage;
    ListView messages_view;
    TextView error_message_view;

    //for search bar view
    RelativeLayout toolbar_normal_view, toolbar_search_view;
    ImageView search_back_btn;
    EditText search_field;

    //attachment holder
    ImageView show_attachment_btn;
    RelativeLayout message_input_view;
    ConstraintLayout attachment_view;
    ImageView choose_photo_btn, take_photo_btn, send_location_btn, send_contact_btn, send_voice_btn;
    ImageView send_video_btn;
    Button add_user_btn;



    LayoutInflater inflater;

    //media section

    private int REQUEST_MICROPHONE = 10001;
    /**
     * Cached result of the microphone check, so the touch listener can skip the check once access
     * is known. It becomes true either when checkAudioRecordPermission finds the permission
     * already granted or when onRequestPermissionsResult sees a grant for code 10001.
     */
    private boolean MICROPHONE_ACCESS_GRANTED = false;
    int PICK_IMAGE_REQUEST = 1;
    int TAKE_PHOTO_REQUEST = 2;
    int PICK_VIDEO_REQUEST = 3;
    /**
     * Set by deleteAudioFile when a recording is discarded, either by dragging past the cancel
     * distance or by releasing too early. startrecord clears it at the start of each recording,
     * and on release it forces the cancel path.
     */
    private boolean isFileDeleted = false;
    private int INTENT_FIGHT = 3;
    /**
     * Request code for the contact picker. onActivityResult tests for it first.
     */
    int PICK_CONTACT_REQUEST = 4;

    /**
     * Registered in onCreate and unregistered in onDestroy, so eventHandler keeps receiving events
     * while the activity is paused or stopped.
     */
    private EventBus _eventBus;


    Timer timer;
    /**
     * Rebuilt by startrecord for each recording and cancelled in stoprecord. A java.util.Timer
     * cannot schedule tasks after cancel, so each recording needs a new one.
     */
    private Timer timer1;



    //variables
    SessionManager sessionManager;
    ActivityHelper activityHelper;
    /**
     * group_members supplies the count shown in the header. all_group_members is what each
     * GroupMessageAdapter is built with. Both are reloaded from the database by setGroupDetails
     * and createMessagesView.
     */
    List<GroupMember> group_members, all_group_members;
    User currentUser;
    Group group;
    private List<MediaItem> mMediaSelectedList;

    Gson gson;



    String group_id;

    GroupMessageAdapter adapter;

    Context context;
    SQLiteHandler db;


    //adapterdan gelen bu message obyektinin reply_message değişkenine olunanmasından ötrü
    public Message reply_message;

    boolean isIamTyping, istyping, isfinished;
    RelativeLayout replyMessageHolder;
    boolean is_attachment_open = false, is_keyboard_open = false, is_replying = false;

    /**
     * "0" means no reply is active. The value goes out as "reply" in every text or contact payload
     * and as an extra to the photo, video, location and audio activities. hideReplyMessage puts it
     * back to "0".
     */
    public String reply__message_id = "0";

    ChatVolleyRequest chatVR;

    MediaPlayer mediaPlayer;
    Socket socket;

    {
        // Instance initializer that runs during construction, before onCreate. It connects the
        // singleton socket and caches it in socket, which every emit in this class uses.
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();
    }

    /**
     * Cleared and refilled in place by setGroupDetails and createMessagesView. It is the same
     * instance that was passed to the current GroupMessageAdapter, which is why
     * notifyDataSetChanged alone shows the new contents.
     */
    ArrayList<Message> messages;

    RelativeLayout textMessageHolder;
    RelativeLayout voiceRecordingView;
    private View recordPanel;
    private View slideText;
    private TextView recordTimeText;
    private ImageButton audioSendButton;


    /**
     * Inflates the layout, creates the helpers and wires every listener. It reads group_id from
     * the intent extras, so the activity must be started with extras that contain that key;
     * getExtras() returning null would throw here. The group row and its members are read before
     * the first setGroupDetails, which only runs when db.checkGroup confirms the group exists
     * locally.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);

        // A single MediaPlayer shared by every adapter built in this activity; createMessagesView
        // recreates it if the field is ever null.
        mediaPlayer = new MediaPlayer();

        _eventBus = EventBus.getDefault();
        // Registration happens before the rest of setup so that events posted while the screen is
        // still being built reach eventHandler.
        _eventBus.register(this);

        // The application context is used for the helpers, Glide and the adapter. Dialogs and
        // permission requests use GroupChatActivity.this instead, because they need an activity.
        context = getApplicationContext();
        activityHelper = new ActivityHelper(context);
        sessionManager = new SessionManager(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        chatVR = new ChatVolleyRequest(context);

        db = new SQLiteHandler(context);

        timer = new Timer();

        currentUser = sessionManager.getMyData();

        // Starts with the soft keyboard hidden, which matches is_keyboard_open starting as false.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        gson = new Gson();
        uuid = sessionManager.getUuid();
        Log.d(LOG_TAG, "uuid in profile activity: " + (uuid != null));

        group_id = getIntent().getExtras().getString("group_id");

        //chat activity
        group_name_view = findViewById(R.id.group_name);
        settings_btn = findViewById(R.id.settingBtn);
        profile_image_view = findViewById(R.id.profile_photo);
        messages_view = findViewById(R.id.listMessages);
        status_view = findViewById(R.id.group_status);
        send_btn = findViewById(R.id.send);


        pausedGroupTextView = findViewById(R.id.pausedGroupTextView);
        pausedTextLayout = findViewById(R.id.pauseGroupLayout);


        newMessage = findViewById(R.id.newMessage);
        show_attachment_btn = findViewById(R.id.show_attachment);
        message_input_view = findViewById(R.id.messageInput);
        attachment_view = findViewById(R.id.attachment_holder);
        choose_photo_btn = findViewById(R.id.choose_photo_btn);
        take_photo_btn = findViewById(R.id.take_photo_btn);
        send_location_btn = findViewById(R.id.send_location_btn);
        send_contact_btn = findViewById(R.id.send_contact_btn);
        backButton = findViewById(R.id.backBtn);
        error_message_view = findViewById(R.id.errorMessage);

        //search bar view
        toolbar_normal_view = findViewById(R.id.toolbar_normal_view);
        toolbar_search_view = findViewById(R.id.toolbar_search_view);
        search_back_btn = findViewById(R.id.search_back_btn);
        search_field = findViewById(R.id.search_field);
        replyMessageHolder = findViewById(R.id.replyMessageHolder);
        send_video_btn = findViewById(R.id.send_video_btn);
        send_voice_btn = findViewById(R.id.send_voice_sms_btn);
        textMessageHolder = findViewById(R.id.text_msg_holder);
        voiceRecordingView = findViewById(R.id.voice_recording);

        recordPanel = findViewById(R.id.record_panel);
        recordTimeText = findViewById(R.id.recording_time_text);
        slideText = findViewById(R.id.slideText);
        audioSendButton = findViewById(R.id.chat_voice_record_and_send_btn);
        TextView text =  findViewById(R.id.slideToCancelTextView);
        // The label is a fixed literal rather than a string resource.
        text.setText("SlideToCancel");

        // group and group_members are loaded here, and setGroupDetails reloads both. The list
        // starts empty and is filled by setGroupDetails or by the createMessagesView call in
        // onResume.
        group = db.getGroup(group_id);
        group_members = db.getGroupMembers(group_id);
        messages = new ArrayList<>();


        // Marks this group chat as the current screen in ActivityHelper. onPause removes the
        // marker and onRestart sets it again.
        activityHelper.setCurrentActivity("chat/group/" + group_id);

        // setGroupDetails dereferences the group row, so it only runs when the group exists
        // locally.
        if (db.checkGroup(group_id)) {
            setGroupDetails();
        }

        // The listener receives both the down and the up event for Enter. Example: with "hi"
        // typed, the down event sends "hi" and clears the field, and the up event then finds an
        // empty trimmed string and sends nothing.
        newMessage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {

                String messageText = newMessage.getText().toString().trim();
                Log.e(TAG, "onKey: "+keyEvent.getKeyCode());
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && messageText.length()>0){
                    // Perform action on key press
                    sendMessage(messageText);
                    newMessage.setText("");
                }
                // Returning false leaves every key, Enter included, to the EditText's normal
                // handling.
                return false;
            }
        });

        // Tapping the input closes the attachment panel. Because is_keyboard_open is false at that
        // point, switchKeyboard only records the keyboard as open.
        newMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "onClick: NEW MESSAGE CLICKED");

                Log.e(TAG, "onClick: " + is_attachment_open + "" + is_keyboard_open);

                if(is_attachment_open){
                    is_attachment_open = false;
                    attachment_view.setVisibility(View.GONE);
                }

                if(is_keyboard_open == false) {
                    switchKeyboard();
                }

            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The field is cleared even when nothing is sent. Whitespace-only input trims to an empty
        // string, so nothing is sent but the field is still emptied.
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String messageText = newMessage.getText().toString().trim();
                if(messageText.length() > 0){
                    sendMessage(messageText);
                }

                newMessage.setText("");

            }
        });

        // Toggles the attachment panel and closes the keyboard in both directions, so the panel
        // and the keyboard are never both marked open after a tap.
        show_attachment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (is_attachment_open) {
                    Log.d(TAG, "onClick: attachment aciqdir baglamaq isteyirik");
                    attachment_view.setVisibility(View.GONE);
                    is_attachment_open = false;
                    closeKeyboard();
                } else {
                    Log.d(TAG, "onClick: attachment baglidir acmaq isteyirik");
                    attachment_view.setVisibility(View.VISIBLE);
                    is_attachment_open = true;
                    closeKeyboard();
                }
            }
        });

        // Every change to the text switches between the voice record button and the send button
        // through showOrHideTextAndRecordingView.
        newMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                showOrHideTextAndRecordingView();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        send_location_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Fine location permission is requested first. Only after it is granted does
                // SendLocationToGroupActivity start, carrying the group id and the current reply
                // id. The reply state is not cleared here.
                Dexter.withActivity(GroupChatActivity.this)
                        .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                Intent intent = new Intent(GroupChatActivity.this, SendLocationToGroupActivity.class);
                                intent.putExtra("group_id", group_id);
                                intent.putExtra("from", "chat");
                                intent.putExtra("reply_message_id", reply__message_id);
                                startActivity(intent);

                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                Toast.makeText(getApplicationContext(), R.string.youShouldAccess, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Continuing the token lets the system permission dialog appear,
                                // and the toast is shown next to it.
                                token.continuePermissionRequest();
                                Toast.makeText(getApplicationContext(), R.string.youShouldAccess, Toast.LENGTH_LONG).show();
                            }
                        }).check();

            }
        });

        send_contact_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dexter.withActivity(GroupChatActivity.this)
                        .withPermission(Manifest.permission.READ_CONTACTS)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {

                                // Opens the picker on phone-number rows. The chosen row returns to
                                // onActivityResult under PICK_CONTACT_REQUEST, where its number
                                // and display name are read.
                                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                startActivityForResult(intent, PICK_CONTACT_REQUEST);

                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                Toast.makeText(getApplicationContext(), R.string.youShouldAccess, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                token.continuePermissionRequest();
                                Toast.makeText(getApplicationContext(), R.string.youShouldAccess, Toast.LENGTH_LONG).show();
                            }
                        }).check();


            }
        });

        choose_photo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhotoPremissionGranted();
            }
        });

        take_photo_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Camera permission is checked first. On a grant, checkStoragePermission asks for
                // the two storage permissions and then opens the camera, so the camera opens only
                // after both steps.
                Dexter.withActivity(GroupChatActivity.this)
                        .withPermission(Manifest.permission.CAMERA)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                checkStoragePermission();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                Log.d(LOG_TAG, "onPermissionDenied: Camera permission not granted");
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                token.continuePermissionRequest();
                                Log.d(LOG_TAG, "onPermissionDenied: Camera permission should be shown");
                            }
                        })
                        .withErrorListener(new PermissionRequestErrorListener() {
                            // If Dexter reports an error, the app's system settings page opens and
                            // CAMERA plus WRITE_EXTERNAL_STORAGE are requested directly with code
                            // 11111. onRequestPermissionsResult acts only on code 10001.
                            @Override
                            public void onError(DexterError error) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                checkRunTimePermission();
                                Log.e("Dexter", "There was an error: " + error.toString());
                            }
                        })
                        .check();

            }
        });

        send_video_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectVideoActivity();
            }
        });

        // Opens SendAudioActivity. The group id is passed under the key "oMsisdn" and the target
        // under "target" with the value "group".
        send_voice_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent audioIntent = new Intent(GroupChatActivity.this, SendAudioActivity.class);
                audioIntent.putExtra("oMsisdn", group_id);
                audioIntent.putExtra("from", "chat");
                audioIntent.putExtra("target", "group");
                audioIntent.putExtra("repliedMessageId",reply__message_id);
                startActivity(audioIntent);
            }
        });

        settings_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu offers clearing history, deleting the conversation, or opening group
                // info. Group info is refused with youLeftGroup when getGroupMyStatus() is -1.
                PopupMenu popupMenu = new PopupMenu(GroupChatActivity.this, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.clear_chat_history:
                                alertToConfirmClearHistory();
                                break;

                            case R.id.delete_conversation:
                                createDialog();
                                break;

                            case R.id.group_info:
                                if(group.getGroupMyStatus() == -1) {
                                    showErrorDialog(R.string.youLeftGroup);
                                }
                                else {
                                    Intent groupDetailsIntent = new Intent(GroupChatActivity.this, GroupDetailsActivity.class);
                                    groupDetailsIntent.putExtra("group_id", group_id);
                                    groupDetailsIntent.putExtra("fromChat" , true);
                                    startActivity(groupDetailsIntent);
                                }
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.inflate(R.menu.group_chat_settings);
                popupMenu.show();
            }
        });

        toolbar_normal_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the toolbar follows the same rule as the group info menu entry: a
                // my-status of -1 shows the left-group dialog instead of opening details.
                if(group.getGroupMyStatus() == -1){
                    showErrorDialog(R.string.youLeftGroup);
                }
                else {
                    Intent groupDetailsIntent = new Intent(GroupChatActivity.this, GroupDetailsActivity.class);
                    groupDetailsIntent.putExtra("group_id", group_id);
                    groupDetailsIntent.putExtra("fromChat", true);
                    startActivity(groupDetailsIntent);
                }
            }
        });

        // Every touch event goes either to onTouchHandler or to the permission check. It is then
        // also forwarded to the button's own onTouchEvent so its pressed state still draws.
        // Returning true keeps the move and up events of the same gesture coming to this listener.
        audioSendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MICROPHONE_ACCESS_GRANTED)
                    onTouchHandler( v, event);
                else
                    checkAudioRecordPermission(v,event);
                audioSendButton.onTouchEvent(event);

                return true;
            }
        });
    }

    /**
     * Drives hold-to-record. A down event starts a recording and shows the panel. Up or cancel
     * decides whether to send or discard. Move events animate the slide-to-cancel label and
     * discard the file once the finger drags far enough left.
     */
    private void onTouchHandler(View v, MotionEvent event){

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // defineFilename must run before startrecord, because startRecording passes fileName
            // to the MediaRecorder as its output.
            defineFilename();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
            params.leftMargin = dp(30);
            slideText.setLayoutParams(params);
            ViewProxy.setAlpha(slideText, 1);
            startedDraggingX = -1;
            startrecord();
            // Stops parent views, such as the list, from taking the gesture as a scroll while the
            // button is held.
            audioSendButton.getParent().requestDisallowInterceptTouchEvent(true);
            recordPanel.setVisibility(View.VISIBLE);

        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            startedDraggingX = -1;
            Log.e(TAG , "onTouch: stoopno delete  ");
            // Three outcomes on release: a recording already discarded by dragging stops with code
            // 2; one held more than 1000 ms, for example 1500 ms, stops with code 1 and is sent;
            // one held less, for example 600 ms, stops with code 2 and its file is deleted.
            if(isFileDeleted == true)
                stoprecord(2);
            else if (SystemClock.uptimeMillis() - startTime > 1000) // 1sec
                stoprecord(1);
            else {
                stoprecord(2);
                deleteAudioFile();
            }
            recordPanel.setVisibility(View.GONE);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            // x is measured from the button's own left edge, so dragging left makes it negative.
            // With distCanMove at 80, an x of -81 deletes the file. Recording continues until
            // release, which then takes the cancel path because isFileDeleted is set.
            if (x < -distCanMove) {
                // Cancel record
                Log.e(TAG, "onTouch: stoop delete ");
                deleteAudioFile();
            }

            // Adding the button's x turns the position into the parent's coordinates, the same
            // space as slideText's position.
            x = x + ViewProxy.getX(audioSendButton);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
            if (startedDraggingX != -1) {
                // dist is negative when the finger moves left of the point where tracking began.
                // Example with distCanMove 80: a dist of -40 gives a left margin of 30 - 40 = -10
                // and an alpha of 1 + (-40/80) = 0.5, and the alpha is clamped to the range 0 to
                // 1.
                float dist = (x - startedDraggingX);
                params.leftMargin = dp(30) + (int) dist;
                slideText.setLayoutParams(params);
                float alpha = 1.0f + dist / distCanMove;
                if (alpha > 1) {
                    alpha = 1;
                } else if (alpha < 0) {
                    alpha = 0;
                }
                ViewProxy.setAlpha(slideText, alpha);
            }

            // Tracking starts once the finger comes within 30 of slideText's right edge. At that
            // moment the start point is recorded and distCanMove becomes half of the panel's
            // leftover width, capped at 80. Example: a panel of 400, a label of 200 and dp(48) =
            // 48 give (400 - 200 - 48) / 2 = 76. A zero or negative result, as with an unmeasured
            // panel, falls back to 80.
            if (x <= ViewProxy.getX(slideText) + slideText.getWidth()
                    + dp(30)) {
                if (startedDraggingX == -1) {
                    startedDraggingX = x;
                    distCanMove = (recordPanel.getMeasuredWidth()
                            - slideText.getMeasuredWidth() - dp(48)) / 2.0f;
                    if (distCanMove <= 0) {
                        distCanMove = dp(80);
                    } else if (distCanMove > dp(80)) {
                        distCanMove = dp(80);
                    }
                }
            }
            // Moving back right past the starting margin snaps the label home, restores full alpha
            // and stops tracking until the finger again reaches the label.
            if (params.leftMargin > dp(30)) {
                params.leftMargin = dp(30);
                slideText.setLayoutParams(params);
                ViewProxy.setAlpha(slideText, 1);
                startedDraggingX = -1;
            }
        }
    }

    /**
     * When the permission is already held, the flag is cached and the current event is handled at
     * once. Otherwise the permission is requested with REQUEST_MICROPHONE, and the event that
     * triggered the check starts nothing.
     */
    private void checkAudioRecordPermission(final View v , final MotionEvent event){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            MICROPHONE_ACCESS_GRANTED = false;
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO},
                    REQUEST_MICROPHONE);
        }
        else {
            MICROPHONE_ACCESS_GRANTED = true;
            onTouchHandler( v,event);
        }
    }

    /**
     * Only code 10001, the value of REQUEST_MICROPHONE, is acted on. The length check avoids
     * reading grantResults[0] when Android returns empty arrays because the request was
     * interrupted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(permissions.length > 0){
            switch (requestCode){
                case 10001:
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        MICROPHONE_ACCESS_GRANTED = true;
                    }
            }
        }
    }

    /**
     * Removes the file at fileName if it exists. The flag is set in either case, so the release
     * that follows takes the cancel path.
     */
    private void deleteAudioFile() {
        Log.e(TAG, "deleteAudioFile: " + fileName);
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        isFileDeleted = true;
    }

    /**
     * An empty field shows the record button and hides send, and any text does the reverse. Both
     * branches show the text holder and hide the recording view, so typing also leaves recording
     * mode visually.
     */
    private void showOrHideTextAndRecordingView() {
        Log.e(TAG, "showOrHideTextAndRecordingView: " + newMessage.getText().toString().length());
        if (newMessage.getText().toString().length() == 0){
            audioSendButton.setVisibility(View.VISIBLE);
            send_btn.setVisibility(View.GONE);
            textMessageHolder.setVisibility(View.VISIBLE);
            voiceRecordingView.setVisibility(View.GONE);
        }
        else{
            audioSendButton.setVisibility(View.GONE);
            send_btn.setVisibility(View.VISIBLE);
            textMessageHolder.setVisibility(View.VISIBLE);
            voiceRecordingView.setVisibility(View.GONE);
        }
    }


    /**
     * Sends the groupDetails and new-message requests over the socket and then rebuilds the list
     * from the database, scrolling to the newest message. setGroupDetails already rebuilds once
     * without scrolling, so the list is built twice on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadGroupDetails();
        setGroupDetails();
        createMessagesView(true);
        SocketUtils socketUtils = new SocketUtils(context);
        socketUtils.emitGetNewMessages(group_id, "group");
    }

    /**
     * Takes a string resource id and shows it in the transparent-background custom dialog.
     */
    public void showErrorDialog(Integer r){
        CustomDialogClass cdd = new CustomDialogClass(GroupChatActivity.this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(r));
        cdd.show();
    }

    /**
     * Closes any open attachment panel and records the keyboard as open. It then marks this chat
     * as current again, since onPause removed the marker. onResume runs after this and rebuilds
     * the list once more.
     */
    @Override
    protected void onRestart(){
        super.onRestart();

        setGroupDetails();
        if(is_attachment_open){
            attachment_view.setVisibility(View.GONE);
            is_attachment_open = false;
            if(!is_keyboard_open)
                switchKeyboard();
        }
        activityHelper.setCurrentActivity("chat/group/"+group_id);
        createMessagesView(true);
    }

    /**
     * Opens the media picker in video-only mode with multi-select turned off. The choice comes
     * back to onActivityResult under REQUEST_MEDIA.
     */
    public void openSelectVideoActivity() {

        MediaOptions options = new MediaOptions.Builder()
                .selectVideo()
                .canSelectMultiVideo(false)
                .build();

        MediaPickerActivity.open(GroupChatActivity.this, REQUEST_MEDIA, options);

    }

    /**
     * requestPermissions on Activity exists only from API 23, hence the version check. Below that,
     * nothing is requested.
     */
    private void checkRunTimePermission() {
        String[] permissionArrays = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // if need to or have requested permissions
            requestPermissions(permissionArrays, 11111);
        }
    }

    /**
     * Asks for read and write storage together. The camera opens from onPermissionsChecked, and
     * the captured photo returns through EasyImage in the last branch of onActivityResult.
     */
    public void checkStoragePermission(){
        Dexter.withActivity(GroupChatActivity.this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        EasyImage.openCamera(GroupChatActivity.this, 0);
                        Log.e(LOG_TAG, "onPermissionsChecked: ok"+report );
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                        Log.e(LOG_TAG, "onPermissionsChecked: okeerrr" );
                    }
                }).check();
    }

    /**
     * Confirming sends a deleteCon event for this group with the user's msisdn and uuid. Nothing
     * is removed from the local database in this method.
     */
    private void createDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(GroupChatActivity.this, R.style.myDialog);
        builder.setTitle("Are you sure you want to delete this chat ?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    JSONObject json = new JSONObject();
                    json.put("msisdn", currentUser.getMsisdn());
                    json.put("Omsisdn", group_id);
                    json.put("uuid", uuid);
                    json.put("target", "group");
                    socket.emit("deleteCon", json);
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
     * The boolean is returned before Dexter's callbacks run, so it is false on every call whatever
     * the permission state. The outcome shows only as the gallery opening or the denial dialog.
     */
    public boolean selectPhotoPremissionGranted() {

        Dexter.withActivity(GroupChatActivity.this)
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Log.d(LOG_TAG, "onPermissionGranted: Permission granted! openning gallery");
                        EasyImage.openGallery(GroupChatActivity.this, 0);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Log.d(LOG_TAG, "onPermissionDenied: Permission not granted! Dialog must be shown");
                        CustomDialogClass cdd = new CustomDialogClass(GroupChatActivity.this);
                        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        cdd.setText(getString(R.string.readExternalDataPermissionNotGrantedText));
                        cdd.show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();

        return false;
    }




    /**
     * Handles three kinds of result in order: a picked contact is turned into a contact message
     * and sent, a picked video is forwarded to SendVideoToGroupActivity, and everything else is
     * handed to EasyImage for gallery or camera photos.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT_REQUEST && resultCode == GroupChatActivity.this.RESULT_OK && data != null) {
            Uri contactUri = data.getData();

            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER ,ContactsContract.Contacts.DISPLAY_NAME};

            // The query asks only for the phone number and display name of the picked row, and
            // only the first row is read after moveToFirst.
            Cursor cursor = getContentResolver()
                    .query(contactUri, projection, null, null, null);
            cursor.moveToFirst();

            int msisdn_column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int name_column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            String number = cursor.getString(msisdn_column);
            String name = cursor.getString(name_column);

            Log.d(LOG_TAG, "onActivityResult: name = " + name + " msisdn = " + number);

            try {
                // The contact is stored as a small JSON object with name and msisdn keys.
                // getContactNameAndMsisdn parses that same shape back when the message is shown as
                // a reply.
                JSONObject txt = new JSONObject();
                txt.put("name", name);
                txt.put("msisdn", number);

                JSONObject jsonMessage = new JSONObject();
                // The current time in milliseconds, as a string, is both the "r" field of the
                // payload and the local message id, which ties the saved row to what was sent.
                String tempId = String.valueOf(new Date().getTime());
                jsonMessage.put("msisdn", currentUser.getMsisdn());
                jsonMessage.put("m_type", 6);
                jsonMessage.put("uuid", uuid);
                jsonMessage.put("Omsisdn", group_id);
                jsonMessage.put("r", tempId);
                jsonMessage.put("target", "group");
                jsonMessage.put("reply", reply__message_id);
                jsonMessage.put("message", txt);

                Log.d(LOG_TAG, "onActivityResult: json is " + jsonMessage);

                Message message = new Message();
                message.setText(txt.toString());
                message.setId(tempId);
                message.setFrom(currentUser.getMsisdn());
                message.setTo(group_id);
                message.setMessage_type(6);
                // "[-1]" is the status given to messages created on this device. The delete
                // dialogs use it to treat a message as local-only and to skip the server call.
                message.setStatus("[-1]");
                message.setDeleted("0");
                message.setTarget("group");
                message.setConv_id(String.valueOf(group_id));

                Date messageDate = new Date();
                // The pattern writes a literal Z, so the formatter's time zone is forced to UTC to
                // keep it accurate. Example: 14:00 on a device at UTC+4 is stored as 10:00.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                message.setTime(formatter.format(messageDate));
                message.setReply(reply__message_id);

                System.out.println(message);
                Log.v("SocketManager", "emit:   SEND_MESSAGE data: " + jsonMessage);


                if (socket.connected()) {
                    socket.emit("sendMessage", jsonMessage);
                    Log.d("GroupChatActivity", "sendMessage: socket is connected... emitting...");
                } else {
                    Log.d("GroupChatActivity", "sendMessage: socket is not connected");
                }

                // Here the emit comes before the row is saved, unlike sendMessage. In both paths a
                // resend event keyed by the temporary id is queued whether or not the socket was
                // connected.
                db.addMessage(message);
                Event event = new Event();
                event.setMessageId(message.getId());
                event.setEventType(AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                event.setDescription("");
                db.addEvent(event);
                createMessagesView(true);
                hideReplyMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (requestCode == REQUEST_MEDIA && resultCode == Activity.RESULT_OK) {
            mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);
            if (mMediaSelectedList != null) {
                for (MediaItem mediaItem : mMediaSelectedList) {

                    Toast.makeText(context, "Path is " + mediaItem.getPathOrigin(GroupChatActivity.this), Toast.LENGTH_SHORT).show();

                    Intent sendVideoIntent = new Intent(GroupChatActivity.this, SendVideoToGroupActivity.class);
                    sendVideoIntent.putExtra("uri", mediaItem.getPathOrigin(context));
                    sendVideoIntent.putExtra("group_id", group_id);
                    sendVideoIntent.putExtra("reply_message_id", reply__message_id);
                    startActivity(sendVideoIntent);
                }
            }
        } else {
            // A picked or captured image file becomes a file Uri and goes to
            // SendPhotoToGroupActivity together with the group id and the reply id.
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                    //Handle the image
                    Log.d(LOG_TAG, "onImagePicked: data is : " + data + " image is " + imageFile.toString());
                    Uri uri = Uri.fromFile(imageFile);

                    Intent sendPhotoIntent = new Intent(GroupChatActivity.this, SendPhotoToGroupActivity.class);
                    sendPhotoIntent.putExtra("group_id", group_id);
                    sendPhotoIntent.putExtra("uri", uri);
                    sendPhotoIntent.putExtra("reply_message_id", reply__message_id);
                    startActivity(sendPhotoIntent);
                }
            });
        }
    }

    /**
     * The subscription already runs on the main thread, so runOnUiThread runs the block at once.
     * Types 2, 3, 4, 5, 7, 12 and 19 refresh the list without scrolling. Type 10 closes the
     * screen, 11 reloads the header and then the list, and 18 re-sends the details and new-message
     * requests. Any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventHandler(final ArbitaryEvent event) {

        Log.d(LOG_TAG, "eventHandler: new event --- " + event.toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (event.getEventType()) {
                    case 2:
                        createMessagesView(false);
                        break;
                    case 3:
                        createMessagesView(false);
                        break;
                    case 4:
                        createMessagesView(false);
                        break;
                    case 5:
                        createMessagesView(false);
                        break;
                    case 7:
                        createMessagesView(false);
                        break;
                    case 10:
                        finish();
                        break;
                    case 11:
                        setGroupDetails();
                        createMessagesView(false);
                        break;
                    case 12:
                        createMessagesView(false);
                        break;
                    case 18:
                        loadGroupDetails();
                        SocketUtils socketUtils = new SocketUtils(context);
                        socketUtils.emitGetNewMessages(group_id, "group");
                        break;
                    case 19:
                        createMessagesView(false);
                        break;
                }

            }
        });

    }


    /**
     * Finds the message by id with a linear scan of the currently shown, possibly filtered, list.
     * If it is not found, position stays 0 and the list jumps to the top.
     */
    @Override
    public void onMessageSelected(Message message) {
        int position = 0;
        for(int i = 0; i<messages.size() ; i++){
            Message message1= messages.get(i);
            if(message1.getId().equals(message.getId())){
                position = i;
                break;
            }
        }
        messages_view.setSelection(position);
    }

    /**
     * Reloads the group, its member lists and the header, then sets the settings button and the
     * input or paused banner from the two status fields. It finishes by refilling messages with
     * every stored message and attaching a new adapter. The list therefore ends up unfiltered even
     * when searched_text is set, despite the filtered createMessagesView call made partway
     * through.
     */
    public void setGroupDetails() {

        group = db.getGroup(group_id);
        group_members = db.getGroupMembers(group_id);
        all_group_members = db.getAllGroupMembers(group_id);

        group_name_view.setText(group.getName());
        // The count comes from group_members, not all_group_members. Example: five rows give "5"
        // followed by the members string.
        status_view.setText(String.valueOf(group_members.size()) + " " + getResources().getString(R.string.members));

        Date dDate = new Date();

        // The avatar path is made of the photo base, the user's msisdn, uuid, the group id and the
        // avatar file name, separated by slashes.
        String photoPath = AppConfig.URL_CHAT_GROUP_PHOTO_BASE+currentUser.getMsisdn()+"/"+uuid+"/"+ group.getId() + "/" + group.getAvatar();
        Glide.with(context).load(photoPath).transform(new CircleTransform(context)).into(profile_image_view);
        Log.d(LOG_TAG, "onCreate: group avatar is " + group.getAvatar());
        Log.d(LOG_TAG, "setGroupDetails: " + group.toString());
        createMessagesView(false);

        // A group status of 1 disables the settings button. A status of 0 with a my-status of -1
        // shows the left-group banner, status 0 otherwise shows the input, and any non-zero status
        // shows the paused banner.
        if(group.getGroupStatus() == 1)
            settings_btn.setEnabled(false);
        else
            settings_btn.setEnabled(true);

        Log.e(TAG, "setGroupDetails: " + group.getGroupStatus());
        Log.e(TAG, "setGroupDetails: " + group.getGroupMyStatus());

        if (group.getGroupStatus() == 0){
            if(group.getGroupMyStatus() == -1) {
                message_input_view.setVisibility(View.GONE);
                pausedTextLayout.setVisibility(View.VISIBLE);
                pausedGroupTextView.setText(R.string.youLeftGroup);
            }
            else {
                message_input_view.setVisibility(View.VISIBLE);
                pausedTextLayout.setVisibility(View.GONE);
            }
        }
        else {
            message_input_view.setVisibility(View.GONE);
            pausedTextLayout.setVisibility(View.VISIBLE);
            pausedGroupTextView.setText(R.string.groupPaused);
        }
        List<Message> tempmessages = db.getGroupMessages(group_id);

        messages.clear();

        for (Message m : tempmessages) {
            messages.add(m);
        }

        adapter = new GroupMessageAdapter(context, messages, this, all_group_members, this, mediaPlayer);
        messages_view.setAdapter(adapter);

    }


    /**
     * The dialog cannot be dismissed by tapping outside it, and only the positive button clears
     * anything.
     */
    private void alertToConfirmClearHistory() {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle(R.string.clearHistory)
                .setMessage(R.string.areYouSureToClearChatHistory)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete
                        clearChatHistory();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The order matters: messages are marked deleted first, and then the last message id is looked
     * up and passed to updateMessageToHistoryCleared before the list refreshes.
     */
    private void clearChatHistory() {
        db.deleteGroupMessagesTemporarily(group_id);;
        String last_message_id = db.getLastMessageID(String.valueOf(group_id));
        db.updateMessageToHistoryCleared(last_message_id);
        createMessagesView(false);

    }


    /**
     * Builds a type-0 payload and a matching local Message under the same millisecond id. The row
     * and a resend event are saved before the socket emit, so the message is on record even when
     * the socket is disconnected. The list then refreshes, scrolls to the bottom, and the reply
     * state is cleared.
     */
    public void sendMessage(String messageText) {

        try {

            JSONObject jsonMessage = new JSONObject();
            String tempId = String.valueOf(new Date().getTime());
            jsonMessage.put("msisdn", currentUser.getMsisdn());
            jsonMessage.put("m_type", 0);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("Omsisdn", group_id);
            jsonMessage.put("message", messageText);
            jsonMessage.put("r", tempId);
            jsonMessage.put("target", "group");
            jsonMessage.put("reply", reply__message_id);

            System.out.println("json is " + jsonMessage);

            Message message = new Message();
            message.setText(messageText);
            message.setId(tempId);
            message.setFrom(currentUser.getMsisdn());
            message.setTo(group_id);
            message.setMessage_type(0);
            message.setStatus("[-1]");
            message.setDeleted("0");
            message.setTarget("group");
            // The reply id is set twice with the same value; the second call has no further
            // effect.
            message.setReply(reply__message_id);
            message.setConv_id(group_id);
            message.setReply(reply__message_id);


            Date messageDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            message.setTime(formatter.format(messageDate));

            db.addMessage(message);
            Event event = new Event();
            event.setMessageId(message.getId());
            event.setEventType(AppConfig.EVENT_TYPE_RESEND_MESSAGE);
            event.setDescription("");
            db.addEvent(event);

            if (socket.connected()) {
                socket.emit("sendMessage", jsonMessage);
                Log.d("GroupChatActivity", "sendMessage: socket is connected... emitting...");
            } else {
                Log.d("GroupChatActivity", "sendMessage: socket is not connected");
            }

            // messages has not been reloaded yet at this point, so this position refers to the
            // list as it was before the new row. The posted scroll in createMessagesView(true)
            // then moves to the true last row.
            messages_view.setSelection(messages.size() - 2);
            createMessagesView(true);
            hideReplyMessage();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads every stored group message and both member lists on each call, then refills the
     * shared list either with all of them or with those matching searched_text. It notifies the
     * adapter, creating one only when none exists and there is something to show. When
     * goToLastMessage is true, it scrolls to the newest row after the list has laid out.
     */
    public void createMessagesView(boolean goToLastMessage) {

        List<Message> tempmessages = db.getGroupMessages(group_id);
        group_members = db.getGroupMembers(group_id);
        all_group_members = db.getAllGroupMembers(group_id);

        messages.clear();

        // onCreate already creates a player, so this only replaces one that was later set to null.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        if(searched_text.length() == 0){
            for (Message m : tempmessages) {
                messages.add(m);

            }
        }
        else{
            for (Message m : tempmessages) {
                // Matching is a case-insensitive substring test on getText. Example: a search for
                // "Hi" keeps "oh hi there". Contact rows, whose text is JSON, are matched against
                // that raw JSON.
                if(m.getText().toLowerCase().contains(searched_text.toLowerCase())){
                    messages.add(m);
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (messages.size() > 0) {


            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // The adapter is built lazily the first time there are messages and no adapter
                // yet. setGroupDetails usually builds one first.
                adapter = new GroupMessageAdapter(context, messages, this, all_group_members, this, mediaPlayer);
                messages_view.setAdapter(adapter);
            }

        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (goToLastMessage) {
            messages_view.clearFocus();
            // Posting the scroll delays it until the ListView has processed the data change, so
            // size minus one points at the newly added row.
            messages_view.post(new Runnable() {

                @Override
                public void run() {
                    messages_view.setSelection(messages.size() - 1);
                }
            });
            Log.e(TAG, "createMessagesView: GOOOO TOOO LAST MESSAGEEEE");
        }


    }


    /**
     * Only emits the request. Nothing in this method waits for or reads the reply.
     */
    public void loadGroupDetails() {
        try {
            Log.d(LOG_TAG, "loadGroupDetails: loading");
            JSONObject data = new JSONObject();
            data.put("msisdn", currentUser.getMsisdn());
            data.put("uuid", uuid);
            data.put("chatGroupId", group_id);
            socket.emit("groupDetails", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


        /**
         * Switches to the search toolbar, hides the input and resets both the filter and the
         * search field.
         */
        private void openSearchView(){
        toolbar_normal_view.setVisibility(View.GONE);
        toolbar_search_view.setVisibility(View.VISIBLE);
        message_input_view.setVisibility(View.GONE);
            searched_text = "";
        search_field.setText("");
    }

    /**
     * Restores the normal toolbar and input and clears the filter. The list keeps its current
     * contents until the next createMessagesView call.
     */
    private void openNormalView(){
        toolbar_normal_view.setVisibility(View.VISIBLE);
        toolbar_search_view.setVisibility(View.GONE);
        message_input_view.setVisibility(View.VISIBLE);
        searched_text = "";
    }

    /**
     * Does nothing unless is_replying is set, so onReplySelected must set the reply fields first.
     * Each call empties the holder and inflates a fresh preview, so repeated calls never stack
     * previews. The author reads "You" for the user's own messages, otherwise sender_name, or "+"
     * and the raw sender when no name is given.
     */
    public void showReplyMessage(String sender_name) {

        if (is_replying) {
            replyMessageHolder.setVisibility(View.VISIBLE);
            replyMessageHolder.removeAllViews();

            View view = inflater.inflate(R.layout.messaage_replied_item, null);

            if (reply_message.getFrom().equals(currentUser.getMsisdn()))
                ((TextView) view.findViewById(R.id.message_author)).setText("You");
            else
                ((TextView) view.findViewById(R.id.message_author)).setText(sender_name == null || sender_name.length() == 0 ? "+" + reply_message.getFrom() : sender_name);

            ((TextView) view.findViewById(R.id.message_author)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView) view.findViewById(R.id.message_text)).setTextColor(getResources().getColor(R.color.colorBlack));


            // Types 1, 3, 4, 5 and 6 get their own preview. Every other type, including 0, shows
            // the plain text with the image hidden.
            switch (reply_message.getMessage_type()) {
                default: // normal message
                    view.findViewById(R.id.message_photo).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.message_text)).setText(reply_message.getText());
                    break;
                case 1: // photo message
                    ((TextView) view.findViewById(R.id.message_text)).setText("Photo");
                    view.findViewById(R.id.message_photo).setVisibility(View.VISIBLE);
                    // The reply photo URL is the chat photo base followed by the user's msisdn,
                    // uuid and the message id.
                    Glide.with(context).load(AppConfig.URL_CHAT_PHOTO_BASE+currentUser.getMsisdn()+"/"+uuid+"/"+reply_message.getId()).into(((ImageView) view.findViewById(R.id.message_photo)));
                    break;
                case 3: // location message
                    ((TextView) view.findViewById(R.id.message_text)).setText("Location");
                    view.findViewById(R.id.message_photo).setVisibility(View.VISIBLE);
                    // The location message's text is passed as is to staticMapUrl to build the
                    // preview image.
                    Glide.with(context).load(staticMapUrl(reply_message.getText())).into(((ImageView) view.findViewById(R.id.message_photo)));
                    break;

                case 4: // video message
                    ((TextView) view.findViewById(R.id.message_text)).setText(R.string.video_message);
                    ((ImageView) view.findViewById(R.id.message_photo)).setImageBitmap(retriveVideoFrameFromVideo(getFullPath(reply_message.getId())));
                    view.findViewById(R.id.message_photo).setVisibility(View.VISIBLE);
                    break;

                case 5: // audio message
                    ((TextView) view.findViewById(R.id.message_text)).setText(R.string.audio_message);
                    view.findViewById(R.id.message_photo).setVisibility(View.GONE);
                    break;

                case 6: // contact message
                    ((TextView) view.findViewById(R.id.message_text)).setText(getContactNameAndMsisdn(reply_message.getText()));
                    view.findViewById(R.id.message_photo).setVisibility(View.GONE);
                    break;

            }

            view.findViewById(R.id.disable_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideReplyMessage();
                }
            });

            replyMessageHolder.addView(view);

        }
    }

    /**
     * Resets every piece of reply state. sendMessage, the contact send, the recording send and the
     * preview's close button all call it.
     */
    public void hideReplyMessage() {
        replyMessageHolder.setVisibility(View.GONE);
        reply_message = null;
        reply__message_id = "0";
        is_replying = false;
    }

    /**
     * loc is inserted without encoding, once as the map center and once as the marker position.
     * %7C is an encoded pipe that separates the marker style from its position. A size of 640x400
     * with scale 2 asks for an image at twice those dimensions.
     */
    public String staticMapUrl(String loc) {
        String url = "https://maps.googleapis.com/maps/api/staticmap?center=" + loc
                + "&zoom=17"
                + "&size=640x400"
                + "&scale=2"
                + "&maptype=roadmap"
                + "&markers=color:red%7Clabel:C%7C" + loc
                + "&key=" + "YOUR_GOOGLE_MAPS_API_KEY";
        return url;
    }

    /**
     * Removes the current-screen marker set in onCreate and onRestart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        activityHelper.removeCurrentActivity();
    }

    /**
     * Unregistering matches the registration in onCreate. Otherwise EventBus would keep delivering
     * events to, and holding a reference to, the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        _eventBus.unregister(this);
    }

    /**
     * Emits a seen event for the message, stores the user's msisdn in brackets as its status, and
     * queues a SEND_SEEN event. Example: an msisdn of 123 gives the status "[123]".
     */
    @Override
    public void sendSeen(String message_id) {
        try {
            JSONObject data = new JSONObject();
            data.put("msisdn",currentUser.getMsisdn());
            data.put("uuid",uuid);
            data.put("Omsisdn",group_id);
            data.put("message_id",message_id);
            data.put("target","group");
            Log.d(LOG_TAG, "sendSeen: data is " + data.toString());
            socket.emit("seen",data);

            String status = "["+currentUser.getMsisdn()+"]";

            db.updateMessageStatus(message_id, status);

            Event event = new Event();
            event.setMessageId(message_id);
            event.setEventType(AppConfig.EVENT_TYPE_SEND_SEEN);
            event.setDescription("");
            db.addEvent(event);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendIsSeen(String message_id) {

    }

    @Override
    public void resendMessage(Message message) {

    }


    /**
     * The local list named messages shadows the field, so from here into the dialogs it means the
     * ids to delete, not the chat list. The delete-from-all dialog is offered only when the caller
     * allows it and the message no longer has the local "[-1]" status.
     */
    @Override
    public void deleteMessage(final String message_id, boolean can_delete_from_both) {

        final List<String> messages = new ArrayList<>();
        messages.add(message_id);

        Message mes = db.getMessage(message_id);

        if (can_delete_from_both && !mes.getStatus().equals("[-1]"))
            alert_DeleteBoth(messages);
        else
            alertOnlyMe(messages);

    }

    /**
     * The checkbox chooses between deleting for everyone (opponent 1) and only for this user (0).
     * A message still at "[-1]" is removed locally along with its resend event, with no server
     * call. Otherwise a delete event is queued per id, the row is removed or soft-deleted, and the
     * server request runs. Only its success removes the queued event.
     */
    public void alert_DeleteBoth(final List<String> messages){

        View checkBoxView = View.inflate(GroupChatActivity.this, R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        final Button btn_yes = (Button) checkBoxView.findViewById(R.id.btn_yes);
        final Button btn_no= (Button) checkBoxView.findViewById(R.id.btn_no);

        checkBox.setText("Delete from all users");

        AlertDialog.Builder alert = new AlertDialog.Builder(GroupChatActivity.this);
        alert.setTitle(" Delete message");
        alert.setMessage(" Delete message ")
                .setView(checkBoxView)
                .setCancelable(false);

        final AlertDialog dialog = alert.show();

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int opponent = 0;
                if (checkBox.isChecked())
                    opponent = 1;

                Message message = db.getMessage(messages.get(0));
                if (message.getStatus().equals("[-1]")) {
                    db.deleteMessage(messages.get(0));
                    db.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                }
                else{

                    for (String m : messages){
                        Event event = new Event();
                        event.setMessageId(m);
                        if (opponent == 1)
                            event.setEventType(AppConfig.EVENT_TYPE_DELETE_FROM_BOTH);
                        else
                            event.setEventType(AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                        // The event description is the JSON form of the message read for the first
                        // id. With the single id that deleteMessage passes, this is the message
                        // being deleted.
                        event.setDescription(gson.toJson(message));
                        db.addEvent(event);
                        if (opponent == 1) {
                            db.deleteMessageTemporary(m);

                        }
                        else
                            db.deleteMessage(m);
                    }

                    ChatVolleyRequest chatVR = new ChatVolleyRequest(getApplicationContext());
                    final int finalOpponent = opponent;
                    chatVR.deleteMessage(new ChatVolleyRequest.DeleteMessageListener() {
                        @Override
                        public void onSuccess() {
                            if (finalOpponent == 1)
                                db.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_FROM_BOTH);
                            else
                                db.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onVolleyNetworkError() {

                        }
                    }, currentUser.getMsisdn(), group_id, messages, opponent, uuid, "group");

                }
                // The dialog closes and the list refreshes straight away without waiting for the
                // server, so local removal shows even if the request fails.
                dialog.cancel();
                createMessagesView(false);
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Same flow as alert_DeleteBoth with the checkbox hidden and opponent fixed at 0, so a sent
     * message is always removed only locally with a DELETE_ONLY_FROM_ME event. On success the
     * server callback closes the dialog and refreshes again, then clears that event.
     */
    public void alertOnlyMe(final List<String> messages){
        View checkBoxView = View.inflate(GroupChatActivity.this, R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        final Button btn_yes = (Button) checkBoxView.findViewById(R.id.btn_yes);
        final Button btn_no= (Button) checkBoxView.findViewById(R.id.btn_no);

        checkBox.setVisibility(View.GONE);

        AlertDialog.Builder alert = new AlertDialog.Builder(GroupChatActivity.this);
        alert.setTitle(" Delete message");
        alert.setMessage(" Delete message ")
                .setView(checkBoxView)
                .setCancelable(false);

        final AlertDialog dialog = alert.show();

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int opponent = 0;
                Message message = db.getMessage(messages.get(0));
                if (message.getStatus().equals("[-1]")) {
                    db.deleteMessage(messages.get(0));
                    db.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                }
                else{
                    for (String m : messages){
                        Event event = new Event();
                        event.setMessageId(m);
                        event.setEventType(AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                        event.setDescription(gson.toJson(message));
                        db.addEvent(event);
                        db.deleteMessage(m);
                    }
                    ChatVolleyRequest chatVR = new ChatVolleyRequest(getApplicationContext());
                    chatVR.deleteMessage(new ChatVolleyRequest.DeleteMessageListener() {
                        @Override
                        public void onSuccess() {
                            dialog.cancel();
                            createMessagesView(false);
                            Log.d(TAG, "onSuccess: Message deleted");
                            db.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onVolleyNetworkError() {

                        }
                    }, currentUser.getMsisdn(), group_id, messages, opponent, uuid, "group");
                }
                dialog.cancel();
                createMessagesView(false);
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }


    /**
     * The message, its id and the flag must all be set before showReplyMessage, which checks
     * is_replying and reads reply_message.
     */
    @Override
    public void onReplySelected(Message message, String sender_name) {
        this.reply_message = message;
        is_replying = true;
        reply__message_id = message.getId();
        showReplyMessage(sender_name);
    }

    @Override
    public void onReplyWithLocation(Message message) {

    }

    /**
     * Only message types 4 and 5 start a download; any other type is ignored.
     */
    @Override
    public void download(Message message) {
        if(message.getMessage_type() == 4){
            VideoDownloaderUtil videoDownloaderUtil = new VideoDownloaderUtil();
            videoDownloaderUtil.downloadVideo(message);
        }
        else if(message.getMessage_type() == 5){
            AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
            audioDownloaderUtil.downloadAudio(message);
        }
    }

    /**
     * As in download, only types 4 and 5 are re-uploaded, through the matching sender utility;
     * other types are ignored.
     */
    @Override
    public void reUpload(Message message) {
        if(message.getMessage_type() == 4){
            VideoSenderUtil videoSenderUtil = new VideoSenderUtil();
            videoSenderUtil.resendVideo(message);
        }
        else if(message.getMessage_type() == 5){
            AudioSenderUtil audioSenderUtil = new AudioSenderUtil();
            audioSenderUtil.resendAudio(message);
        }

    }

    /**
     * Flips between the two states based only on the is_keyboard_open flag, not on what the input
     * method is actually showing.
     */
    private void switchKeyboard() {
        if (is_keyboard_open) {
            closeKeyboard();
        } else {
            openKeyboard();
        }
    }

    /**
     * The hide toggle is sent only when the flag says the keyboard is open, and the flag ends up
     * false either way.
     */
    public void closeKeyboard() {
        if (is_keyboard_open) {
            Log.e(TAG, "closeKeyboard: KEYBOARDI BAGLA");
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
        is_keyboard_open = false;
    }

    /**
     * Only records the keyboard as open; no InputMethodManager call is made here.
     */
    public void openKeyboard() {
        Log.e(TAG, "openKeyboard: KEYBOARDI AC");
        is_keyboard_open = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        messages_view.setFastScrollEnabled(true);
        messages_view.setSmoothScrollbarEnabled(true);
    }

    /**
     * When the screen was opened with a fromForward or fromUserProfile extra, back starts
     * MainActivity and finishes this screen instead of returning to the previous one.
     */
    @Override
    public void onBackPressed(){
        if(getIntent().getExtras().containsKey("fromForward") || getIntent().getExtras().containsKey("fromUserProfile")){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Turns the contact JSON into two lines, name then msisdn. Example:
     * {"name":"N","msisdn":"123"} gives "N\n123". Malformed text or a missing key returns an empty
     * string.
     */
    public String getContactNameAndMsisdn(String text){
        String res = "";
        try{
            JSONObject json = new JSONObject(text);
            String name = json.getString("name");
            String msisdn = json.getString("msisdn");
            res = name + "\n"+ msisdn;
        }catch (Exception e){e.printStackTrace();}
        return res;
    }

    /**
     * Only the message id is passed on; ForwardMessageActivity receives nothing else from this
     * screen.
     */
    @Override
    public void onForwardSelected(Message message) {
        Intent forwardIntent = new Intent(this, ForwardMessageActivity.class);
        forwardIntent.putExtra("messageId", message.getId());
        startActivity(forwardIntent);
    }

    /**
     * True only after prepare and start both succeed. stopRecording posts its stop only while this
     * is set, and the posted task clears it.
     */
    private boolean isRecording = false;

    /**
     * Switches the input area to recording mode, stamps startTime for the one-second check in
     * onTouchHandler, and clears isFileDeleted before starting. A fresh timer then ticks every
     * 1000 ms after a first 1000 ms delay, so the label first reads 00:01.
     */
    private void startrecord() {
        audioSendButton.setVisibility(View.VISIBLE);
        send_btn.setVisibility(View.GONE);
        textMessageHolder.setVisibility(View.GONE);
        voiceRecordingView.setVisibility(View.VISIBLE);

        startTime = SystemClock.uptimeMillis();
        isFileDeleted = false;
        startRecording();
        timer1 =  new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        timer1.schedule(myTimerTask, 1000, 1000);
    }

    /**
     * Restores the text input, stops the recorder with the given code (1 sends, 2 only stops) and
     * cancels the clock timer. It then puts the label back to 00:00.
     */
    private void stoprecord(int sendOrCancel) {
        audioSendButton.setVisibility(View.VISIBLE);
        send_btn.setVisibility(View.GONE);
        textMessageHolder.setVisibility(View.VISIBLE);
        voiceRecordingView.setVisibility(View.GONE);
        newMessage.requestFocus();
        stopRecording(sendOrCancel);
        if (timer1 != null) {
            timer1.cancel();
        }
        if (!recordTimeText.getText().toString().equals("00:00"))
            recordTimeText.setText("00:00");
    }

    /**
     * Index 0 selects MPEG_4 output with the .mp4 extension, and index 1 selects THREE_GPP with
     * .3gp. The two arrays must stay aligned.
     */
    private int currentFormat = 0;
    private int[] output_formats = { MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP };
    private String[] file_exts = { AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP };

    private MediaRecorder recorder = null;

    /**
     * Attached to each new recorder; it only logs.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.e(TAG, "onError: error" );
        }
    };

    /**
     * Attached to each new recorder; it only logs.
     */
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.e(TAG, "onInfo: info" );
        }
    };

    /**
     * MediaRecorder needs this order: source, then output format, then encoder, then output file,
     * before prepare and start. AMR narrowband audio is written into the container chosen by
     * currentFormat. If prepare or start throws, isRecording stays false, so stopRecording will
     * not post a stop for this recorder.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(output_formats[currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(fileName);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        try {
            recorder.prepare();
            recorder.start();
            // Only a recorder that started is stopped (and its file sent) later.
            isRecording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String fileName = "";

    /**
     * Builds the path <external storage>/Android/data/<package>/audios/recorder/<current
     * millis><ext> and creates the folders when needed. A new millisecond timestamp per press
     * gives each recording its own file.
     */
    private void defineFilename(){
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "Android/data/"+context.getPackageName()+"/audios/";
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);
        if(!file.exists()){
            file.mkdirs();
        }
        fileName = file.getAbsolutePath() + "/" + System.currentTimeMillis() + file_exts[currentFormat];
        Log.e(TAG, "getFilename: " + file.getAbsolutePath() + "/" + System.currentTimeMillis() + file_exts[currentFormat]);
    }

    /**
     * The stop runs 500 ms later through a Handler on the calling thread. It stops, resets and
     * releases the recorder and clears isRecording. With code 1 and the file still on disk, the
     * file is sent through AudioSenderUtil with the current reply id and the reply state is
     * cleared. Nothing is posted when no recording started.
     */
    private void stopRecording(final int sendOrCancel) {
        if(null != recorder){
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    recorder.stop();
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                    isRecording = false;

                    if (sendOrCancel == 1) {
                        if (new File(fileName).exists()) {
                            AudioSenderUtil audioSenderUtil = new AudioSenderUtil();
                            audioSenderUtil.initAudio(group_id, "group", reply__message_id , fileName);
                            hideReplyMessage();
                        }
                    }
                }
            };
            if(isRecording){
                new Handler().postDelayed(runnable, 500);
            }
        }
    }

    /**
     * -1 means no drag is being tracked. onTouchHandler sets it when the finger reaches the slide
     * label and resets it on release or when snapping back.
     */
    private float startedDraggingX = -1;
    /**
     * Starting drag-to-cancel distance of 80. It is recomputed from the panel width each time
     * tracking begins.
     */
    private float distCanMove = dp(80);
    private long startTime = 0;
    long timeInMilliseconds = 0L;
    /**
     * Nothing in this class changes it from 0, so updatedTime equals the elapsed time since
     * startTime.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Runs on the Timer's own thread and formats the time elapsed since startTime as mm:ss, then
     * posts the text change to the UI thread. Example: 75000 ms gives 1 minute and 75 - 60 = 15
     * seconds, so "01:15". Minutes wrap each hour, so 61 minutes shows as "01:00".
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            final String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                    - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)),
                    TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
            long lastsec = TimeUnit.MILLISECONDS.toSeconds(updatedTime)- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime));
            System.out.println(lastsec + " hms " + hms);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (recordTimeText != null)
                            recordTimeText.setText(hms);
                    }catch (Exception e){}
                }
            });
        }
    }

    /**
     * Multiplies by 1 and rounds up, so the value is returned unchanged as pixels with no
     * display-density scaling. Example: dp(30) is 30 and dp(47.2f) is 48.
     */
    public static int dp(float value) {
        return (int) Math.ceil(1 * value);
    }

    /**
     * Reads a frame 1000 microseconds into the video. On API 14 and up the path goes through
     * Uri.getPath, which leaves a plain file path unchanged. Any failure returns null, and the
     * retriever is released in every case.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath) {
        Bitmap bitmap = null;
        Uri uri = Uri.parse(videoPath);
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mediaMetadataRetriever.setDataSource(uri.getPath());
            } else {
                mediaMetadataRetriever.setDataSource(videoPath);
            }
            bitmap = mediaMetadataRetriever.getFrameAtTime(1000);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (mediaMetadataRetriever != null) {
                try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return bitmap;
    }
    /**
     * Appends the id and ".mp4" to getDirectory. Example: id "42" gives <external
     * storage>/Android/data/<package>/videos/42.mp4.
     */
    public String getFullPath(String id) {
        String mFormat = "mp4";
        String localpath = getDirectory() + id
                + "." + mFormat.toLowerCase();
        Log.d("ADAPTER", "getFullPath: " + localpath);
        return localpath+"";

    }

    /**
     * Shares the Android/data/<package> base used for audio recordings, with a videos folder under
     * it instead of audios.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/"+context.getPackageName()+"/videos/";
    }


}
