/*
 * Runs one direct conversation with the contact whose msisdn arrives in the launching intent. The
 * screen reads messages from the local SQLite store through SQLiteHandler into the shared messages
 * list and shows them through MessagesAdapter. An outgoing text or contact is stored locally with
 * a resend event and emitted over the Socket.IO socket taken from SocketManager. Between onStart
 * and onStop, updates arrive as ArbitaryEvent posts on EventBus and are moved to the UI thread,
 * where most of them reload the list from the database. The header shows name, avatar, block state
 * and online or typing status; photos, video, location and audio files are handed to other
 * activities, and a hold-to-record button records voice notes with MediaRecorder.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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
import com.calvivia.messenger.adapter.MessagesAdapter;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppViewController;
import com.calvivia.messenger.helper.ActivityHelper;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.listener.MessagesInteractionListener;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.service.NetworkStateReceiver;
import com.calvivia.messenger.util.ArbitaryEvent;
import com.calvivia.messenger.util.AudioDownloaderUtil;
import com.calvivia.messenger.util.AudioSenderUtil;
import com.calvivia.messenger.util.SocketUtils;
import com.calvivia.messenger.util.StringUtils;
import com.calvivia.messenger.util.VideoDownloaderUtil;
import com.calvivia.messenger.util.VideoSenderUtil;
import com.calvivia.messenger.view.CircleTransform;
import com.calvivia.messenger.view.CustomDialogClass;
import com.calvivia.messenger.view.CustomDialogTwoButtonClass;
import com.calvivia.messenger.view.ViewProxy;

import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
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

public class ChatActivity extends AppViewController implements MessagesInteractionListener, NetworkStateReceiver.NetworkStateReceiverListener {
    static final String AB = "abcdefghijklmnopqrstuvwxyz";
    static Random rnd = new Random();
    private String SAMPLE_CROPPED_IMAGE_NAME = "CropImage";
    final int MY_PERMISSION_REQUEST_CAMERA = 100;
    final int MY_PERMISSION_READ_AND_WRITE_EXTERNAL_DATA = 101;
    /**
     * Runs the lastOnline emit on a background thread between onStart and onStop. The task touches
     * only the socket and no views, so running off the UI thread is harmless.
     */
    Timer timerForOnline;
    /**
     * Built once in onCreate and only ever invoked through run() from a wrapper task in onStart. A
     * TimerTask instance can be scheduled only once, so handing it straight to each new Timer
     * would throw on the second start.
     */
    TimerTask timerTaskForOnline;
    Bundle bundle;
    MessagesAdapter adapter;
    ListView message_list_view;
    EditText new_message_view;
    ImageView send_message_btn;
    TextView username_view, status_view;
    ImageView profile_image_view;
    Button profile_image_text;
    ConstraintLayout back_button, attachment_view;
    ImageView choose_photo_btn, take_photo_btn, send_location_btn, send_contact_btn;
    ImageView show_attachment_btn, settings_button, send_voice_btn, send_video_btn;
    RelativeLayout user_data_view, message_input, blockedText, replyMessageHolder;
    /**
     * msisdn is the opponent's number from the intent extras. It keys the database reads, every
     * socket payload's Omsisdn and the conversation id.
     */
    String msisdn, mRawContactId;
    /**
     * Request code 4 is matched in onActivityResult to route a picked contact to sendContact.
     */
    int PICK_CONTACT_REQUEST = 4, PICK_CONTACT_REQUEST_FOR_EXISTING_CONTACT = 5;
    Context context;
    private LayoutInflater inflater;
    ArrayList<Message> messages;
    /**
     * Tracks whether the attachment panel is shown. Every attachment button closes the panel after
     * starting its action.
     */
    boolean is_attachment_open = false;
    /**
     * This is the activity's own belief about the soft keyboard, and only openKeyboard and
     * closeKeyboard change it. closeKeyboard toggles the keyboard, so the flag must match the real
     * state for the toggle to hide rather than show it.
     */
    boolean is_keyboard_open = false;
    /**
     * "0" means no reply. onReplySelected sets it to the chosen message id, and hideReplyMessage
     * resets it. It is forwarded to the location, audio, photo and video screens so that replies
     * made there reference the same message.
     */
    public String reply__message_id = "0";
    boolean is_replying = false;
    public Message reply_message;
    ActivityHelper activityHelper;
    private final static int REQUEST_MEDIA = 100;
    private List<MediaItem> mMediaSelectedList;
    /**
     * isIamTyping throttles outgoing typing emits. istyping is true while the header shows the
     * typing text, so that status updates do not overwrite it.
     */
    boolean isIamTyping, istyping, isfinished;
    /**
     * currentUser is the signed-in user from the session. user is the opponent as stored locally,
     * reloaded in onResume and in setUserDataToView. The adapter and the reply and delete dialogs
     * read user for display names.
     */
    User currentUser, user, opponent;
    SharedPreferences prefs;

    Button b1;
    /**
     * These values match the chat_status carried by status events. showUserStatus and the typing
     * reset turn them into a blank, last-seen or "online" header line.
     */
    private final static int CHAT_STATUS_DISABLED = -1;
    private final static int CHAT_STATUS_OFFLINE = 1;
    private final static int CHAT_STATUS_ONLINE = 2;
    private final static String AUDIO_RECORDER_FOLDER = "recorder";
    private final static String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    private final static String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private MediaRecorder recorder = null;
    /**
     * currentFormat indexes output_formats and file_exts together. At 0 the recorder writes MPEG-4
     * into a file ending ".mp4", so the two arrays must keep the same order.
     */
    private int currentFormat = 0;
    private int[] output_formats = {
            MediaRecorder.OutputFormat.MPEG_4,
            MediaRecorder.OutputFormat.THREE_GPP
    };
    private String[] file_exts = {AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP};

    private View recordPanel;
    private View slideText;
    private TextView recordTimeText;
    /**
     * timeSwapBuff is only assigned at its declaration. As a result, updatedTime in MyTimerTask
     * equals the time since startTime.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * -1 means the slide-to-cancel drag is not armed yet. onTouchHandler arms it with the finger's
     * x once the finger reaches the slide text, and resets it on press, on release and when the
     * finger moves back right.
     */
    private float startedDraggingX = -1;
    /**
     * This is the drag distance in pixels over which the slide text fades out. It starts at dp(80)
     * = 80 and is recomputed when the drag is armed.
     */
    private float distCanMove = dp(80);
    /**
     * Uptime in milliseconds when recording began. It drives the one-second minimum length on
     * release and the elapsed time shown by MyTimerTask.
     */
    private long startTime = 0;
    private ImageButton audioSendButton;
    private Timer timer1;
    private int REQUEST_MICROPHONE = 10001;
    /**
     * Caches the microphone permission so the touch listener does not query it on every event. It
     * becomes true after a grant, either in checkAudioRecordPermission or in
     * onRequestPermissionsResult.
     */
    private boolean MICROPHONE_ACCESS_GRANTED = false;
    RelativeLayout voiceRecordingView;
    /**
     * Set when a far-left drag has deleted the current recording file, and cleared by startrecord.
     * On release it makes the gesture end with a discard instead of a send.
     */
    boolean isFileDeleted = false;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Path of the current voice recording. defineFilename sets it on each new press; MediaRecorder
     * writes to it and AudioSenderUtil sends from it.
     */
    String fileName = "";
    private Socket socket;
    Gson gson;


    private static final String TAG = "ChatActivity";

    RelativeLayout textMessageHolder;

    private EventBus _eventBus;


    /**
     * The socket is connected and captured when the activity object is constructed, before
     * onCreate runs. All emits in this class therefore go through the same SocketManager instance.
     */
    public ChatActivity() {
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();

    }

    SessionManager sessionManager;


    // SqLite database handler
    SQLiteHandler db;

    /**
     * Reassigned on every server fetch in getUserDataFromServer.
     */
    ChatVolleyRequest chatVolleyRequest;
    /**
     * onPause releases this player and sets it to null when it is playing. createMessagesView then
     * builds a new player and hands it to the adapter.
     */
    MediaPlayer mediaPlayer;
    /**
     * Holds the latest database read. createMessagesView copies it into messages, the list the
     * adapter keeps.
     */
    List<Message> tempmessages;
    int chat_status;
    /**
     * This shared timer schedules the five-second reset of the typing indicator in showTyping.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Holds the "last seen at …" text that showUserStatus builds. It is also reused when the
     * typing indicator expires.
     */
    String last_seen;
    /**
     * Session uuid sent with every socket payload. setUserDataToView also places it in the avatar
     * URL path.
     */
    String uuid;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted from
     * network callbacks run on the UI thread.
     */
    final Handler mHandler = new Handler();


    /**
     * Posted after a successful opponent-data request. It reads the user back from the database
     * and redraws the header.
     */
    final Runnable setUserDataToViewRunnable = new Runnable() {
        public void run() {

            setUserDataToView();
            Log.e(TAG, "run: ");

        }
    };

    /**
     * Refreshes an existing adapter, or creates one once messages is non-empty. Unlike
     * createMessagesView, it does not reload from the database.
     */
    final Runnable createMessageViewRunnable = new Runnable() {
        public void run() {

            if (adapter != null) {

                adapter.notifyDataSetChanged();
            }

            if (messages.size() > 0) {

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new MessagesAdapter(ChatActivity.this, messages, ChatActivity.this, user, ChatActivity.this, mediaPlayer);
                    message_list_view.setAdapter(adapter);
                }
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Layout and helpers must exist before the view lookups and listeners below, which all
        // read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mediaPlayer = new MediaPlayer();
        sessionManager = new SessionManager(getApplicationContext());
        context = getApplicationContext();
        activityHelper = new ActivityHelper(context);
        gson = new Gson();
        // The signed-in user and uuid from SessionManager identify this device in every socket
        // payload built in this class.
        currentUser = sessionManager.getMyData();
        Log.d(TAG, "current user in chat activity: " + currentUser.toString());
        uuid = sessionManager.getUuid();
        Log.d(TAG, "uuid in chat activity: " + (uuid != null));
        // Status starts disabled, so the header status stays blank until the first status event
        // arrives.
        chat_status = CHAT_STATUS_DISABLED;
        _eventBus = EventBus.getDefault();
        // The launching intent must carry extras containing msisdn. onBackPressed reads the same
        // extras for its routing flags.
        msisdn = getIntent().getExtras().getString("msisdn");

        message_list_view = findViewById(R.id.listMessages);
        new_message_view = findViewById(R.id.newMessage);
        send_message_btn = findViewById(R.id.send_message_btn);
        username_view = findViewById(R.id.txt_audio_name);
        status_view = findViewById(R.id.userstatus);
        profile_image_view = findViewById(R.id.profile_image);
        profile_image_text = findViewById(R.id.profile_image_text);
        back_button = findViewById(R.id.backBtn);
        show_attachment_btn = findViewById(R.id.show_attachment);
        user_data_view = findViewById(R.id.userData);
        message_input = findViewById(R.id.messageInput);
        blockedText = findViewById(R.id.blockedText);
        settings_button = findViewById(R.id.settingBtn);
        attachment_view = findViewById(R.id.attachment_holder);
        choose_photo_btn = findViewById(R.id.choose_photo_btn);
        take_photo_btn = findViewById(R.id.take_photo_btn);
        send_location_btn = findViewById(R.id.send_location_btn);
        send_contact_btn = findViewById(R.id.send_contact_btn);
        replyMessageHolder = findViewById(R.id.replyMessageHolder);
        send_voice_btn = findViewById(R.id.send_voice_sms_btn);
        send_video_btn = findViewById(R.id.send_video_btn);
        textMessageHolder = findViewById(R.id.text_msg_holder);
        voiceRecordingView = findViewById(R.id.voice_recording);
        recordPanel = findViewById(R.id.record_panel);
        recordTimeText = findViewById(R.id.recording_time_text);
        slideText = findViewById(R.id.slideText);
        audioSendButton = findViewById(R.id.chat_voice_record_and_send_btn);
        TextView slideToCancelTextView = findViewById(R.id.slideToCancelTextView);
        slideToCancelTextView.setText(R.string.slideToCancel);

        isfinished = false;
        istyping = false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messages = new ArrayList<>();
        // Connects only if the constructor's connect has not completed yet, so emits made later in
        // onCreate and onResume have a live socket when possible.
        if (!socket.connected())
            socket.connect();

        db = new SQLiteHandler(context);
        timer = new Timer();
        // Runs once before any typing so an empty input starts with the microphone button shown
        // and the send button hidden.
        showOrHideTextAndRecordingView();
        isIamTyping = false;

        // The listener does not check the key action, so one Enter press arrives twice, as down
        // and as up. The first arrival sends the trimmed text and clears the field; the second
        // finds empty text and sends nothing. Returning false lets the EditText handle the key as
        // well.
        new_message_view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                String messageText = new_message_view.getText().toString().trim();
                Log.e(TAG, "onKey: " + keyEvent.getKeyCode());
                if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (messageText.length() > 0)) {
                    sendMessage(messageText);
                    new_message_view.setText("");
                }
                return false;
            }
        });

        new_message_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates mic versus send button on every edit, including deletions back to
                // empty.
                showOrHideTextAndRecordingView();
                // Only the first change in a burst emits "typing", and a one-shot timer clears the
                // flag 5000 ms later. Continuous typing therefore emits at most one typing event
                // per five seconds, and each burst starts its own Timer thread.
                if (!isIamTyping) {
                    try {
                        Log.d("LOG", "onTextChanged: changed");
                        isIamTyping = true;
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                isIamTyping = false;
                                System.out.println("here");
                            }
                        }, 5000);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("msisdn", currentUser.getMsisdn());
                        jsonObject.put("uuid", uuid);
                        jsonObject.put("target", "direct");
                        jsonObject.put("Omsisdn", msisdn);
                        Log.v("SocketManager", "emit:   TYPING");
                        socket.emit("typing", jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Reports this user as online in this conversation. The payload carries the user's own
        // msisdn, uuid and the opponent's Omsisdn but no target field.
        timerTaskForOnline = new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msisdn", currentUser.getMsisdn());
                    jsonObject.put("uuid", uuid);
                    jsonObject.put("Omsisdn", msisdn);
                    Log.v("SocketManager", "emit:   LAST_ONLINE");
                    socket.emit("lastOnline", jsonObject);

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        };


        take_photo_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The chain asks for camera permission first, then storage in
                // checkStoragePermission, then opens the EasyImage camera. The picked image comes
                // back through the last branch of onActivityResult.
                Dexter.withActivity(ChatActivity.this).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        checkStoragePermission();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Log.d(TAG, "onPermissionDenied: Camera permission not granted");
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                        Log.d(TAG, "onPermissionDenied: Camera permission should be shown");
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        // On a Dexter error, this opens the system app-details screen for the
                        // package named in the URI. It then asks for camera and storage directly
                        // through checkRunTimePermission.
                        ChatActivity.this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + "com.calvivia.azercellmessenger")));
                        checkRunTimePermission();
                        Log.e("Dexter", "There was an error: " + error.toString());
                    }
                }).check();

                // Permission checks finish asynchronously, so the panel closes right away,
                // whatever the permission outcome.
                if (is_attachment_open) {
                    attachment_view.setVisibility(android.view.View.GONE);
                    is_attachment_open = false;
                }
            }
        });


        send_message_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageText = new_message_view.getText().toString().trim();
                // Whitespace-only input is not sent, but the field is still cleared.
                if (messageText.length() > 0) {
                    sendMessage(messageText);
                }
                new_message_view.setText("");
            }
        });

        user_data_view.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The fromChat extra tells the profile screen it was opened from this chat. The
                // menu's profile entry opens the same screen without the flag.
                Intent intent = new Intent(ChatActivity.this, com.calvivia.messenger.activity.ProfileActivity.class);
                intent.putExtra("msisdn", msisdn);
                intent.putExtra("fromChat", true);
                startActivity(intent);
            }
        });

        show_attachment_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Opening the panel while the keyboard flag is set calls switchKeyboard, which
                // closes the keyboard, so panel and keyboard do not share the screen.
                if (is_attachment_open) {
                    Log.d(TAG, "onClick: attachment aciqdir baglamaq isteyirik");
                    attachment_view.setVisibility(android.view.View.GONE);
                    is_attachment_open = false;
                } else {
                    Log.d(TAG, "onClick: attachment baglidir acmaq isteyirik");
                    attachment_view.setVisibility(android.view.View.VISIBLE);
                    is_attachment_open = true;
                    if (is_keyboard_open) {
                        switchKeyboard();
                    }
                }
            }
        });

        new_message_view.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                Log.e(TAG, "onClick: NEW MESSAGE CLICKED");
                Log.e(TAG, "onClick: " + is_attachment_open + is_keyboard_open);
                // Tapping the input closes the panel and marks the keyboard as open. The keyboard
                // itself appears through normal focus handling.
                if (is_attachment_open) {
                    is_attachment_open = false;
                    attachment_view.setVisibility(android.view.View.GONE);
                }
                if (!is_keyboard_open) {
                    switchKeyboard();
                }
            }
        });

        choose_photo_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The gallery opens only after storage permission is granted. Its image returns
                // through EasyImage in onActivityResult; the boolean result is not used.
                selectPhotoPremissionGranted();
                if (is_attachment_open) {
                    attachment_view.setVisibility(android.view.View.GONE);
                    is_attachment_open = false;
                }

            }
        });

        send_video_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Opens the media picker for a single video. Its result comes back under
                // REQUEST_MEDIA.
                openSelectVideoActivity();

                if (is_attachment_open) {
                    attachment_view.setVisibility(android.view.View.GONE);
                    is_attachment_open = false;
                }
            }
        });

        send_location_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {


                // The location screen needs fine location permission. On a rationale request, the
                // code continues the request and also shows the same toast used for denial.
                Dexter.withActivity(ChatActivity.this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(ChatActivity.this, SendLocationActivity.class);
                        intent.putExtra("msisdn", msisdn);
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
                        token.continuePermissionRequest();
                        Toast.makeText(getApplicationContext(), R.string.youShouldAccess, Toast.LENGTH_LONG).show();
                    }
                }).check();


                if (is_attachment_open) {
                    attachment_view.setVisibility(android.view.View.GONE);
                    is_attachment_open = false;
                }
            }
        });

        send_contact_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The phone MIME type limits the picker to contact phone entries. The chosen row
                // is read in sendContact.
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
                startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
                if (is_attachment_open) {
                    attachment_view.setVisibility(android.view.View.GONE);
                    is_attachment_open = false;
                }
            }
        });

        send_voice_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // SendAudioActivity reads its own extra keys ("oMsisdn", "repliedMessageId"),
                // which differ from those the other attachment screens read. Each key must match
                // what its receiving activity expects.
                Intent intent = new Intent(ChatActivity.this, com.calvivia.messenger.activity.SendAudioActivity.class);
                intent.putExtra("oMsisdn", msisdn);
                intent.putExtra("from", "chat");
                intent.putExtra("target", "direct");
                intent.putExtra("repliedMessageId", reply__message_id);
                startActivity(intent);
                if (is_attachment_open) {
                    attachment_view.setVisibility(android.view.View.GONE);
                    is_attachment_open = false;
                }

            }
        });

        settings_button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(ChatActivity.this, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        // The add_to_contact case has no break and falls into default, which only
                        // breaks.
                        switch (item.getItemId()) {
                            case R.id.visit_user_profile:
                                Intent intent = new Intent(ChatActivity.this, com.calvivia.messenger.activity.ProfileActivity.class);
                                intent.putExtra("msisdn", msisdn);
                                startActivity(intent);
                                break;
                            case R.id.clear_conversation:
                                alertToConfirmClearHistory();
                                break;
                            case R.id.delete_conversation:
                                createDialog();
                                break;
                            case R.id.add_to_contact:
                                addContactToMyPhoneDialog();
                            default:
                                break;
                        }
                        return true;
                    }
                });
                //Inflating the Popup using xml file
                popup.inflate(R.menu.direct_chat_settings);
                // Hides the first menu item when the opponent is already a contact
                // (getIsMyContact() == 1) and shows it otherwise. Which entry is first depends on
                // the order in direct_chat_settings. The user field is set in onResume, which runs
                // before the button can be tapped.
                if (user.getIsMyContact() == 1)
                    popup.getMenu().getItem(0).setVisible(false);
                else
                    popup.getMenu().getItem(0).setVisible(true);
                popup.show();

            }
        });

        audioSendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Without a cached grant, checkAudioRecordPermission either handles this event
                // right away, when already granted, or requests the permission. In the second case
                // the gesture is dropped and the user has to press again.
                if (MICROPHONE_ACCESS_GRANTED) {
                    onTouchHandler(view, motionEvent); //another function so code looks clean

                } else {
                    checkAudioRecordPermission(view, motionEvent);
                }
                // Forwards the event to the button's own handling for pressed-state feedback.
                // Returning true keeps the rest of the gesture on this button.
                view.onTouchEvent(motionEvent); //handle touch event automatically
                return true;
            }
        });

        back_button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                onBackPressed();
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        activityHelper.setCurrentActivity("chat/direct/" + msisdn);
    }

    /**
     * Turns the hold-to-record gesture into start, cancel and send steps. Down starts a recording
     * into a fresh file. A far enough drag left deletes the file. Up or cancel stops recording and
     * sends only recordings that were kept and held longer than one second.
     */
    private void onTouchHandler(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A press is refused while a recording, or its 500 ms deferred stop, is still in
            // progress, because isRecording stays true until the stop runnable runs.
            if (!isRecording) {
                defineFilename();
                // Resets the slide text to its 30 px margin, fully opaque, and disarms the drag
                // before recording starts.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                params.leftMargin = dp(30);
                slideText.setLayoutParams(params);
                ViewProxy.setAlpha(slideText, 1);
                startedDraggingX = -1;
                startrecord();
                // Keeps the parent from taking over the horizontal drag, which would cancel the
                // gesture mid-slide.
                audioSendButton.getParent().requestDisallowInterceptTouchEvent(true);
                recordPanel.setVisibility(android.view.View.VISIBLE);
            } else {
                Log.e(TAG, "onTouchHandler: Currently recording");
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            float x = motionEvent.getX();

            // x is still relative to the button here. With the default distCanMove of 80, moving
            // to x = -81 deletes the file and sets isFileDeleted, while the recorder keeps running
            // until release.
            if (x < -distCanMove) {
                Log.e(TAG, "onTouch: stoop  delete ");
                deleteAudioFile();
            }
            // Converts to the parent's coordinates so x can be compared with the slide text's
            // position.
            x = x + ViewProxy.getX(audioSendButton);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
            // dist turns negative as the finger moves left. The margin is 30 + dist and the alpha
            // is 1 + dist/distCanMove, clamped to 0..1. For example, dist -40 with distCanMove 80
            // gives margin -10 and alpha 0.5, while dist -100 gives alpha 0.
            if (startedDraggingX != -1) {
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
            // The drag arms once the finger reaches 30 px past the slide text's right edge.
            // distCanMove becomes half the panel's spare width, kept within (0, 80]. A 400 px
            // panel with a 200 px slide text gives (400-200-48)/2 = 76; a 600 px panel gives 176,
            // which is capped to 80.
            if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + dp(30)) {
                if (startedDraggingX == -1) {
                    startedDraggingX = x;
                    distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48)) / 2.0f;
                    if (distCanMove <= 0) {
                        distCanMove = dp(80);
                    } else if (distCanMove > dp(80)) {
                        distCanMove = dp(80);
                    }
                }
            }
            // Dragging back right past the start position snaps the text back and disarms the
            // drag, so the next leftward move re-arms from the new point.
            if (params.leftMargin > dp(30)) {
                params.leftMargin = dp(30);
                slideText.setLayoutParams(params);
                ViewProxy.setAlpha(slideText, 1);
                startedDraggingX = -1;
            }
        } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP) || (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
            startedDraggingX = -1;
            Log.e(TAG, "onTouch: stoop no delete  ");
            // 1 sends the recording, 2 discards it
            if (isFileDeleted) {
                stoprecord(2);
            } else {
                // The one-second minimum uses the same uptime clock as startTime. A 600 ms tap is
                // stopped without sending, and its file is deleted.
                if (SystemClock.uptimeMillis() - startTime > 1000) {
                    stoprecord(1);
                } else {
                    stoprecord(2);
                    deleteAudioFile();
                }
            }
            recordPanel.setVisibility(android.view.View.GONE);

        }
    }

    /**
     * Requesting the permission is asynchronous, and the current event is not replayed. Only an
     * existing grant lets this same touch start recording.
     */
    private void checkAudioRecordPermission(View view, MotionEvent motionEvent) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            MICROPHONE_ACCESS_GRANTED = false;
            ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
        } else {
            MICROPHONE_ACCESS_GRANTED = true;
            onTouchHandler(view, motionEvent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the microphone request updates the flag; other request codes, such as 11111 from
        // checkRunTimePermission, are ignored. The length check avoids reading grantResults when
        // the request was interrupted and came back with empty arrays.
        if (permissions.length > 0) {
            if (requestCode == REQUEST_MICROPHONE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MICROPHONE_ACCESS_GRANTED = true;
            }
        }

    }

    /**
     * isFileDeleted is set even when no file exists, so a release after a far drag always
     * discards.
     */
    private void deleteAudioFile() {
        Log.e(TAG, "deleteAudioFile: " + fileName);
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        isFileDeleted = true;
    }

    private void showOrHideTextAndRecordingView() {
        Log.e(TAG, "showOrHideTextAndRecordingView: " + new_message_view.getText().toString().length());
        // Uses the untrimmed length, so a single space already swaps the microphone button for the
        // send button.
        if (new_message_view.getText().toString().length() == 0) {
            audioSendButton.setVisibility(android.view.View.VISIBLE);
            send_message_btn.setVisibility(android.view.View.GONE);
            textMessageHolder.setVisibility(android.view.View.VISIBLE);
            voiceRecordingView.setVisibility(android.view.View.GONE);
        } else {
            audioSendButton.setVisibility(android.view.View.GONE);
            send_message_btn.setVisibility(android.view.View.VISIBLE);
            textMessageHolder.setVisibility(android.view.View.VISIBLE);
            voiceRecordingView.setVisibility(android.view.View.GONE);

        }
    }

    /**
     * The thread only issues the Volley request. On success the header refresh is posted through
     * mHandler to the main thread; errors leave the header as it is.
     */
    private void getUserDataFromServer() {

        Thread t = new Thread() {
            public void run() {

                chatVolleyRequest = new ChatVolleyRequest(getApplicationContext());
                chatVolleyRequest.opponentData(msisdn, new ChatVolleyRequest.VolleyCallBackOpponentDataResponse() {
                    @Override
                    public void onSuccess(Boolean isSuccess, Integer code) {
                        mHandler.post(setUserDataToViewRunnable);
                    }

                    @Override
                    public void onError(String message, Integer code) {

                    }

                    @Override
                    public void onVolleyNetworkError() {

                    }

                });

            }
        };
        t.start();
    }

    /**
     * Offers a choice between adding the opponent's number, prefixed with "+", to an existing
     * contact and creating a new contact. Both paths ask for contact permissions first and show a
     * one-button notice if they are refused.
     */
    public void addContactToMyPhoneDialog() {

        CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(ChatActivity.this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        cdd.setText(getResources().getString(R.string.youGiveAccessToWriteNumber));
        cdd.show();

        Button existingButton = (Button) cdd.findViewById(R.id.yes_button);
        existingButton.setText(R.string.existing);
        existingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dexter.withActivity(ChatActivity.this)
                        .withPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                // Two granted responses means both READ_CONTACTS and
                                // WRITE_CONTACTS were granted, which the insert-or-edit picker
                                // needs.
                                if (report.getGrantedPermissionResponses().size() == 2) {
                                    Intent editIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                    editIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                    editIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + msisdn);
                                    startActivity(editIntent);
                                    cdd.hide();
                                } else {
                                    cdd.hide();
                                    // This new one-button notice shadows the outer two-button cdd
                                    // inside this callback, and the outer one is hidden just
                                    // before it.
                                    CustomDialogClass cdd = new CustomDialogClass(ChatActivity.this);
                                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    cdd.setText(getString(R.string.contactPermissionDenied));
                                    cdd.show();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                                Log.e(TAG, "onPermissionsChecked: okee");
                            }
                        }).check();

                // Hides the choice dialog as soon as the permission check starts, before the
                // permission result arrives.
                cdd.hide();

            }
        });
        Button newButton = (Button) cdd.findViewById(R.id.no_button);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dexter.withActivity(ChatActivity.this).withPermission(Manifest.permission.WRITE_CONTACTS).withListener(new PermissionListener() {

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + msisdn);
                        startActivity(intent);
                        cdd.hide();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        cdd.hide();
                        CustomDialogClass cdd = new CustomDialogClass(ChatActivity.this);
                        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        cdd.setText(getString(R.string.contactPermissionDenied));
                        cdd.show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();

                cdd.hide();
            }
        });
        newButton.setText(R.string.newContact);
    }

    /**
     * Hides the conversation's messages locally and marks the last message as the point where
     * history was cleared. It then reloads the list without scrolling.
     */
    private void clearChatHistoryForDirect() {

        db.deleteDirectMessagesTemporarily(msisdn);
        String conv_id;

        // The conversation id puts the lexicographically smaller number first, so both sides
        // derive the same id. For example, "99455" and "99450" give "99450_99455" on either
        // device.
        if (currentUser.getMsisdn().compareTo(msisdn) < 0)
            conv_id = currentUser.getMsisdn() + "_" + msisdn;
        else
            conv_id = msisdn + "_" + currentUser.getMsisdn();
        Log.e(TAG, "clearChatHistoryForDirect: " + conv_id);
        String last_message_id = db.getLastMessageID(conv_id);
        db.updateMessageToHistoryCleared(last_message_id);


        createMessagesView(false);
    }

    private void alertToConfirmClearHistory() {
        // The confirmation cannot be dismissed by tapping outside. "No" does nothing, and only
        // "yes" clears.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle(R.string.clearHistory).setMessage(R.string.areYouSureToClearChatHistory).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearChatHistoryForDirect();
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    /**
     * Single video only. The loop in onActivityResult therefore normally starts one
     * SendVideoActivity.
     */
    public void openSelectVideoActivity() {
        MediaOptions mediaOptions = new MediaOptions.Builder()
                .selectVideo()
                .canSelectMultiVideo(false)
                .build();
        MediaPickerActivity.open(this, REQUEST_MEDIA, mediaOptions);
    }

    /**
     * Confirmation for deleting the whole conversation. "YES" only emits deleteCon over the socket
     * and changes nothing in the local database here.
     */
    public void createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this, R.style.myDialog);
        builder.setTitle("Are you sure you want to delete this chat ?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msisdn", currentUser.getMsisdn());
                    jsonObject.put("Omsisdn", msisdn);
                    jsonObject.put("uuid", uuid);
                    jsonObject.put("target", "direct");
                    socket.emit("deleteCon", jsonObject);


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

        builder.create().show();
    }

    @Override
    protected void onStart() {
        // onStart and onStop must stay paired. EventBus rejects registering the same subscriber
        // twice, and the receiver and timer are created here and torn down in onStop.
        super.onStart();
        message_list_view.setFastScrollEnabled(true);
        EventBus.getDefault().register(this);
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        registerReceiver(networkStateReceiver, new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        timerForOnline = new Timer();
        // A new timer on each start: onStop cancels it, and the header keeps updating on return.
        timerForOnline.schedule(new TimerTask() {
            @Override
            public void run() {
                timerTaskForOnline.run();
            }
        }, new Date(), 15000);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops event delivery and status pings while the screen is not visible. onRestart and
        // onResume reload everything from the database.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(networkStateReceiver);
        timerForOnline.cancel();
        activityHelper.removeCurrentActivity();
    }

    /**
     * Plain runtime request for camera and storage, used after a Dexter error. It only runs on API
     * 23 and above, and onRequestPermissionsResult does not act on its code 11111.
     */
    private void checkRunTimePermission() {
        String[] permissionArrays = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionArrays, 11111);
        }
    }

    public void checkStoragePermission() {

        // The camera opens once the report arrives, whichever permissions it lists as granted.
        Dexter.withActivity(this).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                EasyImage.openCamera(ChatActivity.this, 0);
                Log.e(TAG, "onPermissionsChecked: ok" + report);

            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
                Log.e(TAG, "onPermissionsChecked: okee");

            }
        }).check();

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult: request code is " + requestCode + "   responsecode is " + resultCode + " data is " + String.valueOf(data));
        // Routes results: a picked contact goes to sendContact, picked videos go to
        // SendVideoActivity, and every other result is offered to EasyImage, which handles the
        // camera and gallery results started in this class.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            sendContact(data);
        } else if (requestCode == REQUEST_MEDIA && resultCode == RESULT_OK) {
            mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);

            if (mMediaSelectedList != null) {
                // Starts one send screen per selected item, each carrying the current reply id.
                for (MediaItem mediaItem : mMediaSelectedList) {
                    Intent intent = new Intent(this, com.calvivia.messenger.activity.SendVideoActivity.class);
                    intent.putExtra("uri", mediaItem.getPathOrigin(context));
                    intent.putExtra("msisdn", msisdn);
                    intent.putExtra("reply_message_id", reply__message_id);
                    startActivity(intent);
                }
            }

        } else {
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                    Log.d(TAG, "onImagePicked: data is : " + String.valueOf(data) + " image is " + String.valueOf(imageFile.toString()));
                    Uri uri = Uri.fromFile(imageFile);
                    Intent intent = new Intent(ChatActivity.this, com.calvivia.messenger.activity.SendPhotoActivity.class);
                    intent.putExtra("msisdn", msisdn);
                    intent.putExtra("uri", uri);
                    intent.putExtra("reply_message_id", reply__message_id);
                    startActivity(intent);


                }


            });
        }

    }

    /**
     * Returns null when the column is missing from the cursor instead of passing -1 to getString.
     */
    private static String getCursorString(Cursor cursor, String col) {
        int index = cursor.getColumnIndex(col);
        if (index == -1) return null;
        return cursor.getString(index);
    }


    /**
     * Sends the picked phone entry as a contact message of type 6, whose text is a JSON object
     * with name and msisdn that getContactNameAndMsisdn reads back. The payload always carries
     * reply "0". Here the emit happens before the message and its resend event are stored.
     */
    public void sendContact(Intent data) {

        Uri contactUri = data.getData();

        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(contactUri, projection,
                null, null, null);
        // Reads the first row. The picked URI names one phone entry, so that row holds its number
        // and display name.
        cursor.moveToFirst();

        int msisdn_column = cursor.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.NUMBER);
        int name_column = cursor.getColumnIndex(
                ContactsContract.Contacts.DISPLAY_NAME);

        String number = cursor.getString(msisdn_column);
        String name = cursor.getString(name_column);

        Log.d(TAG, "onActivityResult: name = " + name + " msisdn = " + number);
        try {
            JSONObject txt = new JSONObject();
            txt.put("name", name);
            txt.put("msisdn", number);

            JSONObject jsonMessage = new JSONObject();

            // The current time in milliseconds serves both as the local message id and as the "r"
            // field, so a server response can be matched to the stored row.
            String tempId = String.valueOf(new Date().getTime());
            jsonMessage.put("msisdn", currentUser.getMsisdn());
            jsonMessage.put("m_type", 6);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("Omsisdn", msisdn);
            jsonMessage.put("r", tempId);
            jsonMessage.put("reply", "0");
            jsonMessage.put("message", txt);
            jsonMessage.put("target", "direct");
            Log.d(TAG, "onActivityResult: json is " + jsonMessage);
            Message message = new Message();
            message.setText(txt.toString());
            message.setId(tempId);
            message.setFrom(currentUser.getMsisdn());
            message.setTo(msisdn);
            message.setMessage_type(6);
            // "[-1]" marks a message as not yet confirmed. The delete dialogs treat such messages
            // as local-only and drop their resend event.
            message.setStatus("[-1]");
            message.setTarget("direct");
            message.setDeleted("0");
            if (currentUser.getMsisdn().compareTo(msisdn) < 0)
                message.setConv_id(currentUser.getMsisdn() + "_" + msisdn);
            else
                message.setConv_id(msisdn + "_" + currentUser.getMsisdn());

            Date messageDate = new Date();
            // Timestamps are stored as UTC in the same ISO pattern that showUserStatus parses.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strDate = format.format(messageDate);
            message.setTime(strDate);
            if (socket.connected()) {
                socket.emit("sendMessage", jsonMessage);

                Log.d(TAG, "sendMessage: socket is connected... emitting...");
            } else {
                Log.d(TAG, "sendMessage: socket is not connected");

            }
            db.addMessage(message);


            // The resend event queues the message for later delivery. It remains until something
            // removes it, for instance when a pending message is deleted.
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

    }

    /**
     * Returns false in every case; the result of the permission check arrives only through the
     * callbacks. On grant the gallery opens, and on denial a notice dialog is shown.
     */
    public boolean selectPhotoPremissionGranted() {

        Dexter.withActivity(this).withPermission(Manifest.permission.READ_EXTERNAL_STORAGE).withListener(new PermissionListener() {

            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                Log.d(TAG, "onPermissionGranted: Permission granted! openning gallery");
                EasyImage.openGallery(ChatActivity.this, 0);

            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                Log.d(TAG, "onPermissionDenied: Permission not granted! Dialog must be shown");


                CustomDialogClass cdd = new CustomDialogClass(ChatActivity.this);
                cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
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
     * Builds the socket payload and a local Message with the same temporary id, status "[-1]" and
     * UTC time. It stores both the message and its resend event, emits only when the socket is
     * connected, then reloads the list scrolled to the bottom and clears any reply.
     */
    public void sendMessage(String messageText) {

        try {

            JSONObject jsonObject = new JSONObject();
            String tempId = String.valueOf(new Date().getTime());
            jsonObject.put("msisdn", currentUser.getMsisdn());
            jsonObject.put("m_type", 0);
            jsonObject.put("uuid", uuid);
            jsonObject.put("Omsisdn", msisdn);
            jsonObject.put("message", messageText);
            jsonObject.put("r", tempId);
            jsonObject.put("target", "direct");
            // The reply id goes out only while a reply preview is active; otherwise "0" is sent,
            // matching the local message's reply field.
            if (is_replying) {
                jsonObject.put("reply", reply__message_id);
            } else {
                jsonObject.put("reply", "0");
            }
            Message message = new Message();
            message.setText(messageText);
            message.setId(tempId);
            message.setFrom(currentUser.getMsisdn());
            message.setTo(msisdn);
            message.setMessage_type(0);
            message.setStatus("[-1]");
            message.setDeleted("0");
            message.setTarget("direct");
            if (currentUser.getMsisdn().compareTo(msisdn) < 0)
                message.setConv_id(currentUser.getMsisdn() + "_" + msisdn);
            else
                message.setConv_id(msisdn + "_" + currentUser.getMsisdn());

            Date messageDate = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strDate = format.format(messageDate);
            if (is_replying) {
                message.setReply(reply__message_id);
            } else {
                message.setReply("0");
            }
            message.setTime(strDate);
            db.addMessage(message);

            Event event = new Event();
            event.setMessageId(message.getId());
            event.setEventType(AppConfig.EVENT_TYPE_RESEND_MESSAGE);
            event.setDescription("");
            db.addEvent(event);

            // Stored with its queue event before it goes out, so the server's ok always finds both.
            if (socket.connected()) {
                socket.emit("sendMessage", jsonObject);

                Log.d(TAG, "sendMessage: socket is connected... emitting...");
            } else {
                Log.d(TAG, "sendMessage: socket is not connected");

            }

            createMessagesView(true);
            hideReplyMessage();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onRestart() {
        // onStop removed the current-activity mark, so it is restored here together with a
        // scrolled reload.
        super.onRestart();

        createMessagesView(true);
        activityHelper.setCurrentActivity("chat/direct/" + msisdn);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume() called");
        Log.d(TAG, "onResume: socket ");
        super.onResume();

        // The phone-book name is written to the database before the user is read, so the header
        // picks up the local contact name.
        refreshUserName(msisdn, getApplicationContext());

        user = db.getUser(msisdn);
        setUserDataToView();
        createMessagesView(true);
        // The header is redrawn twice: from local data now, and again when the server response
        // lands.
        getUserDataFromServer();
        SocketUtils socketUtils = new SocketUtils(context);
        socketUtils.emitGetNewMessages(msisdn, "direct");
    }


    /**
     * Reloads every message with the opponent into the same list object the adapter holds, so
     * notifyDataSetChanged sees the new contents. The adapter is created only once there is at
     * least one message, and it receives the current MediaPlayer, recreating it if onPause
     * released it.
     */
    public void createMessagesView(boolean goToLastMessage) {
        Log.i(TAG, "createMessagesView: go = " + goToLastMessage);
        tempmessages = db.getMessagesWithUser(msisdn);

        messages.clear();

        for (Message m : tempmessages) {
            messages.add(m);
        }

        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        if (messages.size() > 0) {

            if (adapter != null) {
                adapter.setMediaPlayer(mediaPlayer);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MessagesAdapter(this, messages, this, user, this, mediaPlayer);
                message_list_view.setAdapter(adapter);
            }
        } else {

            if (adapter != null) {
                adapter.setMediaPlayer(mediaPlayer);
                adapter.notifyDataSetChanged();
            }
        }
        if (goToLastMessage) {
            message_list_view.clearFocus();
            // Selecting the last row is posted so it runs after the list has laid out the new
            // data. With 12 messages it selects position 11.
            message_list_view.post(new Runnable() {
                @Override
                public void run() {
                    message_list_view.setSelection(messages.size() - 1);
                }
            });
            Log.e(TAG, "createMessagesView: GOOOO TOOO LAST MESSAGEEEE");
        }

    }


    public void playInBoundMusic() {
        // Plays the raw sound_in resource through a Ringtone. It is used when event type 3
        // arrives.
        Uri in_bound_sound_uri = Uri.parse("android.resource://" + getPackageName() + "/raw/sound_in");
        Ringtone r = RingtoneManager.getRingtone(context, in_bound_sound_uri);
        r.play();
    }

    public void playOutGoindMusic() {
        Uri out_sound_uri = Uri.parse("android.resource://" + getPackageName() + "/raw/sound_out");
        Ringtone r = RingtoneManager.getRingtone(context, out_sound_uri);
        r.play();
    }

    /**
     * ASYNC delivery runs off the main thread, so all view work is moved to the UI thread. Types
     * 2, 3, 4, 5, 7, 12 and 19 reload without scrolling, and type 20 reloads and scrolls. Type 3
     * adds the inbound sound and type 4 the outbound one. Type 6 updates the status line, type 9
     * shows typing, type 10 closes the screen, and any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void eventHandler(final ArbitaryEvent event) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.getEventType()) {
                    case 2:
                        createMessagesView(false);
                        break;
                    case 3:
                        playInBoundMusic();
                        createMessagesView(false);
                        break;
                    case 4:
                        Log.d(TAG, "run: socketttt ok in activity");
                        playOutGoindMusic();
                        createMessagesView(false);
                        break;
                    case 5:
                        createMessagesView(false);
                        break;
                    case 6:
                        showUserStatus(event.getUser_msisdn(), event.getChat_status(), event.getLast_online());
                        break;
                    case 7:
                        createMessagesView(false);
                        break;
                    case 9:
                        showTyping(event.getUser_msisdn());
                        break;
                    case 10:
                        finish();
                        break;
                    case 12:
                        createMessagesView(false);
                        break;
                    case 19:
                        createMessagesView(false);
                        break;
                    case 20:
                        createMessagesView(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Acts only for the current opponent. Each typing event cancels the pending reset and
     * schedules a new one 5000 ms later, so "typing" stays until five seconds after the last event
     * and then reverts to the text chat_status selects.
     */
    public void showTyping(String user_msisdn) {


        if (msisdn.equals(user_msisdn)) {
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    ChatActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chat_status == CHAT_STATUS_DISABLED)
                                status_view.setText("");
                            else if (chat_status == CHAT_STATUS_OFFLINE)
                                status_view.setText(last_seen);
                            else if (chat_status == CHAT_STATUS_ONLINE)
                                status_view.setText("online");

                            timerTask = null;
                            istyping = false;
                        }
                    });
                }
            };
            // Uses the Timer created in onCreate; a cancelled TimerTask is simply replaced, never
            // rescheduled.
            timer.schedule(timerTask, 5000);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    status_view.setText(getResources().getString(R.string.typing));
                    istyping = true;
                }
            });

        }
    }

    /**
     * Ignores statuses for other numbers. For offline status it parses the UTC time: a time from
     * today shows as "HH:mm", anything older as "dd MMM", both in the device's zone. A parse
     * failure skips the whole update. While typing is shown, only the stored values change, and
     * the typing reset displays them later.
     */
    public void showUserStatus(String user_msisdn, int chat_status, String last_online) {


        try {
            if (msisdn.equals(user_msisdn)) {
                this.chat_status = chat_status;
                if (this.chat_status == CHAT_STATUS_OFFLINE) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    new Date();
                    Date last_seen_date = format.parse(last_online);
                    if (DateUtils.isToday(last_seen_date.getTime())) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                        last_seen = getResources().getString(R.string.lastSeenAt) + " " + simpleDateFormat.format(last_seen_date);
                    } else {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM");
                        last_seen = getResources().getString(R.string.lastSeenAt) + " " + simpleDateFormat.format(last_seen_date);
                    }
                }

                if (!istyping) {
                    if (this.chat_status == CHAT_STATUS_DISABLED)
                        status_view.setText("");
                    else if (this.chat_status == CHAT_STATUS_OFFLINE)
                        status_view.setText(last_seen);
                    else if (this.chat_status == CHAT_STATUS_ONLINE)
                        status_view.setText("online");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from the stored opponent. An empty name or the text "null" falls back to
     * "+msisdn", and a name starting with "9" gets a "+" prefix. Without an avatar, the initials
     * replace the picture. Block status 0 or 1 swaps the input for the blocked notice, -1 restores
     * the input, and any other value leaves both as they are.
     */
    public void setUserDataToView() {

        user = db.getUser(msisdn);
        Log.d(TAG, "setUserDataToView: " + user.toString());

        if (user.getName() == null || user.getName().length()
                == 0 || user.getName().equals("null")) {
            username_view.setText(String.valueOf("+" + user.getMsisdn()));
        } else {

            if (user.getName().startsWith("9")) {
                username_view.setText(String.valueOf("+" + user.getName()));
            } else {
                username_view.setText(String.valueOf(user.getName()));
            }

        }

        if (user.getAvatar() == null || user.getAvatar().length() == 0 || user.getAvatar().toLowerCase().equals("null")) {

            profile_image_view.setVisibility(android.view.View.GONE);
            profile_image_text.setVisibility(android.view.View.VISIBLE);

            if (user.getName() == null || user.getName().length()
                    == 0) {
                profile_image_text.setText(new StringUtils().getFirstLettersOfWords(String.valueOf(user.getMsisdn())));
            } else {
                profile_image_text.setText(new StringUtils().getFirstLettersOfWords(user.getName()));
            }
        } else {
            profile_image_view.setVisibility(android.view.View.VISIBLE);
            profile_image_text.setVisibility(android.view.View.GONE);
            // The avatar URL is built from the base path, the signed-in user's msisdn, the session
            // uuid and the avatar name.
            String photoPath = AppConfig.URL_PHOTO_PATH_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + user.getAvatar();
            Log.d(TAG, "getView: avatar is : " + user.getAvatar());
            Glide.with(context).load(photoPath).transform(new CircleTransform(context)).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(profile_image_view);
        }

        if (user.getBlockStatus() == 0 || user.getBlockStatus() == 1) {
            message_input.setVisibility(android.view.View.GONE);
            blockedText.setVisibility(android.view.View.VISIBLE);

        } else if (user.getBlockStatus() == -1) {
            message_input.setVisibility(android.view.View.VISIBLE);
            blockedText.setVisibility(android.view.View.GONE);
        }

    }

    /**
     * Wraps the single id in a list for the dialogs. The "delete for both" option is offered only
     * when the adapter allows it and the message is no longer pending "[-1]".
     */
    @Override
    public void deleteMessage(String message_id, boolean can_delete_from_both) {
        final List<String> messages = new ArrayList<>();
        messages.add(message_id);

        final Message mes = db.getMessage(message_id);


        if (can_delete_from_both && !mes.getStatus().equals("[-1]")) {
            alert_DeleteBoth(messages);
        } else {
            alertOnlyMe(messages);
        }
    }


    /**
     * For a pending message, "yes" deletes it locally together with its resend event. Otherwise it
     * queues one delete event per id, carrying the message's JSON, removes the message locally
     * (temporarily when deleting for both) and calls the server. A successful call removes the
     * queued event; on failure it stays queued.
     */
    public void alert_DeleteBoth(final List<String> messages) {

        View checkBoxView = View.inflate(this, R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        final Button btn_yes = checkBoxView.findViewById(R.id.btn_yes);
        final Button btn_no = checkBoxView.findViewById(R.id.btn_no);

        // The checkbox label names the opponent, falling back to "+msisdn" when no name is stored.
        checkBox.setText("Delete from " + (user.getName() == null || user.getName().length() == 0 ? "+" + user.getMsisdn() : user.getName()));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(" Delete message");
        builder.setMessage(" Delete message ").setView(checkBoxView).setCancelable(false);

        final AlertDialog dialog = builder.show();
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int opponent = 0;
                if (checkBox.isChecked()) {
                    opponent = 1;
                }
                Message message = db.getMessage(messages.get(0));
                if (message.getStatus().equals("[-1]")) {
                    db.deleteMessage(messages.get(0));
                    db.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                } else {
                    for (String m : messages) {
                        Event event = new Event();
                        event.setMessageId(m);
                        if (opponent == 1) {
                            event.setEventType(AppConfig.EVENT_TYPE_DELETE_FROM_BOTH);
                        } else
                            event.setEventType(AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);

                        event.setDescription(gson.toJson(message));
                        db.addEvent(event);

                        if (opponent == 1)
                            db.deleteMessageTemporary(m);
                        else {
                            db.deleteMessage(m);
                        }
                    }

                    ChatVolleyRequest chatVR = new ChatVolleyRequest(getApplicationContext());
                    // A copy is needed because opponent is reassigned above, and the anonymous
                    // listener can only capture an effectively final value.
                    int finalOpponent = opponent;
                    chatVR.deleteMessage(new ChatVolleyRequest.DeleteMessageListener() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "onSuccess: Message deleted");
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
                    }, currentUser.getMsisdn(), msisdn, messages, opponent, uuid, "direct");
                }
                dialog.cancel();

                createMessagesView(false);
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

    }

    /**
     * Same flow as alert_DeleteBoth, with the checkbox hidden, so the server always receives
     * opponent 0 and the message is deleted locally for good.
     */
    public void alertOnlyMe(final List<String> messages) {
        View checkBoxView = View.inflate(this, R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        final Button btn_yes = checkBoxView.findViewById(R.id.btn_yes);
        final Button btn_no = checkBoxView.findViewById(R.id.btn_no);

        checkBox.setVisibility(android.view.View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(" Delete message");
        builder.setMessage(" Delete message ").setView(checkBoxView).setCancelable(false);

        final AlertDialog dialog = builder.show();
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int opponent = 0;
                Message message = db.getMessage(messages.get(0));
                if (message.getStatus().equals("[-1]")) {
                    db.deleteMessage(messages.get(0));
                    db.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                } else {
                    for (String m : messages) {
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
                            Log.d(TAG, "onSuccess: Message deleted");
                            db.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onVolleyNetworkError() {

                        }
                    }, currentUser.getMsisdn(), msisdn, messages, opponent, uuid, "direct");
                }
                dialog.cancel();

                createMessagesView(false);
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

    }


    /**
     * Clears every piece of reply state together, so the next send, recording or attachment
     * carries reply "0".
     */
    public void hideReplyMessage() {
        replyMessageHolder.setVisibility(android.view.View.GONE);
        reply_message = null;
        reply__message_id = "0";
        is_replying = false;
    }

    /**
     * Rebuilds the preview above the input from reply_message. Type 0 shows the text, 1 a photo
     * label, 3 a static map, 4 a frame from the local video file, 5 an audio label, 6 the
     * contact's name and number, and any other type the raw text.
     */
    public void showReplyMessage() {
        if (is_replying) {
            replyMessageHolder.setVisibility(android.view.View.VISIBLE);
            replyMessageHolder.removeAllViews();
            View replyView = inflater.inflate(R.layout.messaage_replied_item, null);
            if (reply_message.getFrom().equals(currentUser.getMsisdn())) {
                ((TextView) replyView.findViewById(R.id.message_author)).setText(String.valueOf("You"));
            } else {
                ((TextView) replyView.findViewById(R.id.message_author)).setText(String.valueOf(user.getName() == null || user.getName().length() == 0 ? "+" + user.getMsisdn() : user.getName()));
            }
            ((TextView) replyView.findViewById(R.id.message_author)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView) replyView.findViewById(R.id.message_text)).setTextColor(getResources().getColor(R.color.colorBlack));

            switch (reply_message.getMessage_type()) {
                case 0:
                    // set text message
                    ((TextView) replyView.findViewById(R.id.message_text)).setText(reply_message.getText());
                    replyView.findViewById(R.id.message_photo).setVisibility(android.view.View.GONE);
                    break;
                case 4:
                    ((TextView) replyView.findViewById(R.id.message_text)).setText(R.string.video_message);
                    ((ImageView) replyView.findViewById(R.id.message_photo)).setImageBitmap(retriveVideoFrameFromVideo(getFullPath(reply_message.getId())));
                    replyView.findViewById(R.id.message_photo).setVisibility(android.view.View.VISIBLE);
                    break;

                case 1:
                    // set photo message
                    ((TextView) replyView.findViewById(R.id.message_text)).setText("Photo");
                    replyView.findViewById(R.id.message_photo).setVisibility(android.view.View.VISIBLE);
                    break;
                case 5:
                    // set audio message
                    ((TextView) replyView.findViewById(R.id.message_text)).setText(R.string.audio_message);
                    replyView.findViewById(R.id.message_photo).setVisibility(android.view.View.GONE);
                    break;
                case 3:
                    // set location message
                    ((TextView) replyView.findViewById(R.id.message_text)).setText("Location");
                    replyView.findViewById(R.id.message_photo).setVisibility(android.view.View.VISIBLE);
                    Glide.with(context).load(staticMapUrl(reply_message.getText())).into((ImageView) replyView.findViewById(R.id.message_photo));

                    break;

                case 6:
                    // set contact message
                    ((TextView) replyView.findViewById(R.id.message_text)).setText(getContactNameAndMsisdn(reply_message.getText()));
                    replyView.findViewById(R.id.message_photo).setVisibility(android.view.View.GONE);
                    break;
                default:
                    // set text message
                    replyView.findViewById(R.id.message_photo).setVisibility(android.view.View.GONE);
                    ((TextView) replyView.findViewById(R.id.message_text)).setText(reply_message.getText());
                    break;
            }
            replyView.findViewById(R.id.disable_btn).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    hideReplyMessage();
                }
            });
            replyMessageHolder.addView(replyView);

        }
    }

    /**
     * Stores the chosen message and shows the preview; the next sendMessage or attachment picks up
     * its id.
     */
    @Override
    public void onReplySelected(Message message, String sender_name) {
        reply_message = message;
        is_replying = true;
        reply__message_id = message.getId();


        showReplyMessage();
    }


    /**
     * Opens the location screen with this message's id directly, without touching the reply
     * preview state.
     */
    @Override
    public void onReplyWithLocation(Message message) {
        Intent intent = new Intent(ChatActivity.this, com.calvivia.messenger.activity.SendLocationActivity.class);
        intent.putExtra("msisdn", msisdn);
        intent.putExtra("from", "chat");
        intent.putExtra("reply_message_id", message.getId());
        startActivity(intent);
    }

    /**
     * The location text is inserted both as the map center and as the marker position. "%7C" is
     * the URL-encoded "|" that separates the marker style from its position.
     */
    public String staticMapUrl(String loc) {

        return "https://maps.googleapis.com/maps/api/staticmap?center=" + loc
                + "&zoom=17&size=640x400&scale=2&maptype=roadmap&markers=color:red%7Clabel:C%7C" + loc + "&key=" + "YOUR_GOOGLE_MAPS_API_KEY";
    }

    /**
     * Runs off the UI thread. It emits seen, marks the message locally with the status "[own
     * msisdn]" and queues a SEND_SEEN event.
     */
    @Override
    public void sendSeen(final String message_id) {
        Log.d(TAG, "sendSeen() called with: message_id = [" + message_id + "]");

        Thread t = new Thread() {
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("msisdn", currentUser.getMsisdn());
                    data.put("uuid", uuid);
                    data.put("Omsisdn", msisdn);
                    data.put("message_id", message_id);
                    data.put("target", "direct");
                    Log.v("SocketManager", "emit:   SEEN data: " + data.toString());
                    socket.emit("seen", data);
                    String status = "[" + currentUser.getMsisdn() + "]";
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
        };
        t.start();


    }

    /**
     * Emits isSeen only. Unlike sendSeen, it changes no local status and queues no event.
     */
    @Override
    public void sendIsSeen(final String message_id) {
        Thread t = new Thread() {
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("msisdn", currentUser.getMsisdn());
                    data.put("uuid", uuid);
                    data.put("Omsisdn", msisdn);
                    data.put("message_id", message_id);
                    Log.v("SocketManager", "emit:   isSeen data:" + data.toString());
                    socket.emit("isSeen", data);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        };
        t.start();


    }


    @Override
    protected void onPause() {
        super.onPause();
        // The player is released only while it is playing. createMessagesView later builds a new
        // one and passes it to the adapter, and resetFromActivity lets the adapter reset its
        // playback state.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            adapter.resetFromActivity();
        }
        // Clears the current-activity mark; onRestart sets it again.
        activityHelper.removeCurrentActivity();
    }

    @Override
    public void resendMessage(Message message) {

    }

    private void switchKeyboard() {
        if (is_keyboard_open) {
            closeKeyboard();
        } else {
            openKeyboard();
        }
    }

    /**
     * toggleSoftInput flips the keyboard state, so it is called only while the flag says the
     * keyboard is open, and the flag is then cleared.
     */
    public void closeKeyboard() {
        if (is_keyboard_open) {
            Log.e(TAG, "closeKeyboard: KEYBOARDI BAGLA");
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        }
        is_keyboard_open = false;

    }

    /**
     * Only records the state; the keyboard itself appears when the input gains focus.
     */
    public void openKeyboard() {
        Log.e(TAG, "openKeyboard: KEYBOARDI AC");
        is_keyboard_open = true;

    }

    @Override
    public void networkAvailable() {
        // When connectivity returns, asks the server again for messages in this conversation that
        // have not arrived yet.
        SocketUtils socketUtils = new SocketUtils(context);
        socketUtils.emitGetNewMessages(msisdn, "direct");

    }

    @Override
    public void networkUnavailable() {

    }

    public void getNewMessages() {
    }


    @Override
    public void onBackPressed() {
        // When opened from a profile, a forward or a notification, back goes to MainActivity and
        // closes this screen instead of returning to whatever is below it.
        if (getIntent().getExtras().containsKey("fromProfile") || getIntent().getExtras().containsKey("fromForward") || getIntent().getExtras().containsKey("fromNotification")) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Turns a contact message's JSON into two lines: {"name":"Home","msisdn":"123"} becomes
     * "Home\n123". Malformed text gives an empty string.
     */
    public String getContactNameAndMsisdn(String text) {
        String res = "";
        try {
            JSONObject jsonObject = new JSONObject(text);
            String name = jsonObject.getString("name");
            String msisdn = jsonObject.getString("msisdn");
            res = name + "\n" + msisdn;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public void onForwardSelected(Message message) {
        Intent intent = new Intent(this, ForwardMessageActivity.class);
        intent.putExtra("messageId", message.getId());
        startActivity(intent);
    }


    /**
     * Looks the number up in the phone book and stores the first match's display name in the local
     * user row. With no match the row is left unchanged.
     */
    public void refreshUserName(String phoneNumber, Context context) {

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName = "";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);

            }
            cursor.close();
        }

        if (contactName.length() > 0) {
            db.updateUserName(phoneNumber, contactName);
        }
    }

    @Override
    public void download(Message message) {

        // Type 4 is video and type 5 is audio; other types are ignored. reUpload uses the same
        // split.
        if (message.getMessage_type() == 4) {
            VideoDownloaderUtil videoDownloaderUtil = new VideoDownloaderUtil();
            videoDownloaderUtil.downloadVideo(message);
        } else if (message.getMessage_type() == 5) {
            AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
            audioDownloaderUtil.downloadAudio(message);
        }


    }

    @Override
    public void reUpload(Message message) {
        if (message.getMessage_type() == 4) {
            VideoSenderUtil videoSenderUtil = new VideoSenderUtil();
            videoSenderUtil.resendVideo(message);
        } else if (message.getMessage_type() == 5) {
            AudioSenderUtil audioSenderUtil = new AudioSenderUtil();
            audioSenderUtil.resendAudio(message);
        }
    }

    /**
     * Finds the message's position by id and jumps to it. An id not found in the list jumps to
     * position 0.
     */
    @Override
    public void onMessageSelected(Message message) {
        int selectedPosition = 0;
        for (int i = 0; i < messages.size(); i++) {
            Message message1 = messages.get(i);
            if (message1.getId().equals(message.getId())) {
                selectedPosition = i;
                break;
            }

        }
        message_list_view.setSelection(selectedPosition);

    }


    /**
     * Swaps the text input for the recording view and clears the deleted flag. It then starts the
     * recorder and a timer that refreshes the time label every second, starting one second in.
     */
    private void startrecord() {
        audioSendButton.setVisibility(android.view.View.VISIBLE);
        send_message_btn.setVisibility(android.view.View.GONE);
        textMessageHolder.setVisibility(android.view.View.GONE);
        voiceRecordingView.setVisibility(android.view.View.VISIBLE);
        isFileDeleted = false;

        startTime = SystemClock.uptimeMillis();
        startRecording();
        timer1 = new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        timer1.schedule(myTimerTask, 1000, 1000);


    }

    /**
     * Restores the text input and asks stopRecording to send (1) or drop (2). It then stops the
     * label timer and resets the label to "00:00".
     */
    private void stoprecord(int sendOrCancel) {

        audioSendButton.setVisibility(android.view.View.VISIBLE);
        send_message_btn.setVisibility(android.view.View.GONE);
        textMessageHolder.setVisibility(android.view.View.VISIBLE);
        voiceRecordingView.setVisibility(android.view.View.GONE);
        new_message_view.requestFocus();

        stopRecording(sendOrCancel);
        if (timer1 != null) {
            timer1.cancel();
        }
        if (!recordTimeText.getText().toString().equals("00:00")) {
            recordTimeText.setText("00:00");
        }
    }

    /**
     * Configuration must follow MediaRecorder's order: source, format, encoder and file before
     * prepare and start. A failure is only printed, and isRecording is still set, so the deferred
     * stop will run later.
     */
    private void startRecording() {
        try {
            isRecording = true;
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(output_formats[currentFormat]);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(fileName);
            recorder.setOnErrorListener(errorListener);
            recorder.setOnInfoListener(infoListener);

            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        isRecording = true;
    }

    /**
     * Each press gets a new file named by the current time in milliseconds, under
     * Android/data/<package>/audios/recorder on external storage, for example
     * ".../recorder/1700000000000.mp4".
     */
    private void defineFilename() {
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + context.getPackageName() + "/audios/";
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);

        if (!file.exists()) {
            file.mkdirs();
        }
        fileName = file.getAbsolutePath() + "/" + System.currentTimeMillis() + file_exts[currentFormat];
        Log.e(TAG, "getFilename: " + (file.getAbsolutePath() + "/" + System.currentTimeMillis() + file_exts[currentFormat]));
    }

    /**
     * The stop runs 500 ms later on a Handler bound to the calling UI thread, and only while
     * isRecording is set. After stopping, the recording is sent only when sending was requested
     * and the file still exists. isRecording is cleared at the end, even after an exception.
     */
    private void stopRecording(int sendOrCancel) {
        if (recorder != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        recorder.stop();
                        recorder.reset();
                        recorder.release();
                        recorder = null;
                        if ((sendOrCancel == 1) && new File(fileName).exists()) {
                            AudioSenderUtil audioSenderUtil = new AudioSenderUtil();
                            audioSenderUtil.initAudio(msisdn, "direct", reply__message_id, fileName);
                            hideReplyMessage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isRecording = false;
                }
            };

            if (isRecording) {
                new Handler().postDelayed(runnable, 500);
            }

        }
    }

    /**
     * Multiplies by 1 and rounds up, so values are used as raw pixels: dp(30) is 30 and dp(29.2)
     * is 30.
     */
    public static int dp(float value) {
        return (int) Math.ceil(1 * value);
    }


    /**
     * Recorder errors and info events are only logged; recording state is not changed here.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mediaRecorder, int what, int extra) {
            Log.e(TAG, "onError: error");
        }
    };
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
            Log.e(TAG, "onInfo: info");
        }
    };
    /**
     * Set when recording starts and cleared by the deferred stop runnable. It blocks a new press
     * until the previous stop has finished.
     */
    private boolean isRecording = false;


    /**
     * Runs on the Timer thread and formats the elapsed time as minutes and seconds within the
     * hour. 75,400 ms gives "01:15", and 61 min 5 s gives "01:05", because whole hours are
     * subtracted. The label itself is set on the UI thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(updatedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)), TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
            long lastsec = TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime));

            System.out.println(lastsec + " hms " + hms);

            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (recordTimeText != null)
                            recordTimeText.setText(hms);

                    } catch (Exception e) {

                    }
                }
            });

        }
    }

    /**
     * Grabs a frame at 1000 microseconds into the video and returns null on any failure. The
     * retriever is released in finally whether or not the grab succeeded.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            Uri uri = Uri.parse(videoPath);
            mediaMetadataRetriever = new MediaMetadataRetriever();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(uri.getPath());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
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
     * Local video files are named by message id with an ".mp4" extension: id "42" maps to
     * ".../videos/42.mp4".
     */
    public String getFullPath(String id) {
        String mFormat = "mp4";
        String localpath = getDirectory() + id + "." + mFormat.toLowerCase();
        android.util.Log.d("ADAPTER", "getFullPath: " + localpath);
        return localpath;
    }

    /**
     * Directory for downloaded videos under this app's folder on external storage, ending with a
     * separator so a file name can be appended directly.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "Android/data/" + context.getPackageName() + "/videos/";
    }
}
