/*
 * Shows a group conversation's stored media as a grid split into dated sections, and handles taps
 * on that grid. init reads the group and its members from the local database using the "groupId"
 * extra, builds a number-to-name map and the conversation id, then calls showMedias. showMedias
 * loads the media messages, buckets them by month relative to now and hands each non-empty bucket
 * to GroupSectionedExpandableLayoutHelper, which reports taps back through
 * MediaInteractionListener. Those callbacks open an image viewer, an external video player, or a
 * forward/delete menu. Deleting stores an event and removes the message locally before the server
 * request, then reloads the grid.
 */
package com.calvivia.messenger.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.expandablegridview.GroupSectionedExpandableLayoutHelper;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.MediaInteractionListener;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.StringUtils;
import com.calvivia.messenger.util.VideoDownloaderUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GroupSharedMediaViewActivity extends AppCompatActivity implements MediaInteractionListener {
    private static final String TAG = "GroupSharedMediaViewAct";
    RecyclerView mediaGridView;
    TextView noMediaFoundview;
    private Context context;
    private SessionManager sessionManager;
    private SQLiteHandler sqLiteHandler;
    private User currentUser;
    /**
     * Indexed by Date.getMonth(), so index 0 is January and 11 is December; only used for the two
     * section titles older than last month.
     */
    String months[] = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    private List<Message> messageList;
    private List<GroupMember> groupMembers;
    private Group group;
    String uuid, chatId, group_id;
    Gson gson;
    /**
     * Maps each group member's msisdn to their display name, so viewImage can show a sender's name
     * instead of their number.
     */
    HashMap<String, String> groupMsisdnAndNameMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_shared_media_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Shared Media");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

    /**
     * Must run after setContentView, because it looks up the views, and it needs a "groupId" extra
     * in the launching intent. Both views start in the empty state, and showMedias swaps them only
     * when it finds media.
     */
    private void init() {
        Log.e(TAG, "init: called");
        context = AppController.getInstance().getApplicationContext();
        sessionManager = new SessionManager(context);
        sqLiteHandler = new SQLiteHandler(context);
        noMediaFoundview = (TextView) findViewById(R.id.noMediaFoundTxt);
        mediaGridView = (RecyclerView) findViewById(R.id.sharedMediaList);
        noMediaFoundview.setVisibility(View.VISIBLE);
        mediaGridView.setVisibility(View.GONE);
        groupMsisdnAndNameMap = new HashMap<>();
        groupMembers=sqLiteHandler.getAllGroupMembers(getIntent().getExtras().getString("groupId"));
        for (GroupMember member : groupMembers) {
            groupMsisdnAndNameMap.put(member.getUser().getMsisdn(),member.getUser().getName());
        }
        group=sqLiteHandler.getGroup(getIntent().getExtras().getString("groupId"));
        uuid = sessionManager.getUuid();
        currentUser = sessionManager.getMyData();
        // The conversation id is derived from the current user's number and the group id, so media
        // is looked up per user and group rather than by group alone.
        chatId = StringUtils.getConversationId("group", currentUser.getMsisdn(), group.getId());
        gson = new Gson();
        group_id = group.getId();
        showMedias();
    }

    /**
     * Called from init and again after every delete, so each call builds a fresh helper and
     * messageList from the database. The grid is only made visible when at least one message
     * survives the filter.
     */
    private void showMedias() {
        final GroupSectionedExpandableLayoutHelper sectionedExpandableLayoutHelper =
                new GroupSectionedExpandableLayoutHelper(this,groupMembers, mediaGridView, this, 4);
        messageList = new ArrayList<>();
        List<Message> tempMessageList = new ArrayList<>();
        tempMessageList = sqLiteHandler.getMediaMessagesByConversationIdForGroup(chatId);

        VideoDownloaderUtil videoDownloaderUtil=new VideoDownloaderUtil();
        for (int i = 0; i < tempMessageList.size(); i++) {
            Log.e(TAG, "init: called in for ");
            Message message = tempMessageList.get(i);
            // Type 1 messages are always kept; type 4 messages are kept only when checkVideoExist
            // finds a local file for their id, so every video tile can be played by
            // onVideoPlaySelected.
            if (message.getMessage_type() == 1 || (message.getMessage_type() == 4 &&
                    videoDownloaderUtil.checkVideoExist(message.getId()))) {
                Log.e(TAG, "init: adding item");
                messageList.add(message);
            }
        }
        ArrayList<Message> recents = new ArrayList<>();
        ArrayList<Message> lastMonth = new ArrayList<>();
        ArrayList<Message> secondMonth = new ArrayList<>();
        ArrayList<Message> thirdMonth = new ArrayList<>();
        ArrayList<Message> others = new ArrayList<>();

        // With nothing to show, no section is added and the "no media" text set in init stays
        // visible.
        if (messageList.size() > 0) {
            Date date = new Date();
            Log.e(TAG, "init: " + date.getMonth());

            // Message times are parsed as UTC timestamps with milliseconds and a literal 'Z', such
            // as "2020-05-14T09:30:00.000Z"; one formatter is reused for the whole loop.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            for (int i = 0; i < messageList.size(); i++) {
                // If parsing fails, date1 keeps the current time, so a message with a bad
                // timestamp lands in "Recent".
                Date date1 = new Date();
                try {
                    date1 = dateFormat.parse(messageList.get(i).getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // isSameMonth compares calendar year and month in the device's default time zone,
                // so a message sent late on a month's last day in UTC can fall in the next local
                // month.
                if (isSameMonth(date, date1)) {
                    recents.add(messageList.get(i));
                } else {
                    // Counted from the 1st, a month later is always the next month, of the next year after December.
                    date1.setDate(1);
                    date1.setMonth(date1.getMonth() + 1);
                    if (isSameMonth(date, date1)) {
                        lastMonth.add(messageList.get(i));
                    } else {
                        // Each setMonth adds to the already shifted date1, so the three checks
                        // move one, two and three months forward in turn. A message from March,
                        // viewed in May, matches on the second shift and goes to secondMonth;
                        // anything four or more months back, or dated in the future, goes to
                        // "Older".
                        date1.setMonth(date1.getMonth() + 1);
                        if (isSameMonth(date, date1)) {
                            secondMonth.add(messageList.get(i));
                        } else {
                            date1.setMonth(date1.getMonth() + 1);
                            if (isSameMonth(date, date1)) {
                                thirdMonth.add(messageList.get(i));
                            } else {
                                others.add(messageList.get(i));
                            }
                        }
                    }
                }
            }
            // Sections are added newest first and empty buckets are skipped, so the grid never
            // shows a header without items.
            if (recents.size() > 0)
                sectionedExpandableLayoutHelper.addSection("Recent", recents);
            if (lastMonth.size() > 0)
                sectionedExpandableLayoutHelper.addSection("Last month", lastMonth);
            if (secondMonth.size() > 0)
                sectionedExpandableLayoutHelper.addSection(months[(date.getMonth() + 10) % 12], secondMonth);
            if (thirdMonth.size() > 0)
                sectionedExpandableLayoutHelper.addSection(months[(date.getMonth() + 9) % 12], thirdMonth);
            if (others.size() > 0)
                sectionedExpandableLayoutHelper.addSection("Older", others);

            // The helper is refreshed once, after all sections are added.
            sectionedExpandableLayoutHelper.notifyDataSetChanged();
            mediaGridView.setVisibility(View.VISIBLE);
            noMediaFoundview.setVisibility(View.GONE);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPhotoSelected(Message message) {
        String photoPath = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" +
                uuid + "/" + message.getId();
        viewImage(photoPath, message);
    }

    /**
     * Only the sender of a message is offered the "Delete from all users" checkbox; for everyone
     * else the message can only be removed locally.
     */
    private void deleteMessage(Message message) {
        List<String> messageIds = new ArrayList<>();
        messageIds.add(message.getId());
        if (message.getFrom().equals(currentUser.getMsisdn())) {
            alert_DeleteBoth(messageIds);
        } else {
            alertOnlyMe(messageIds);
        }
    }

    /**
     * Expects a list whose first entry is the message shown in the dialog, because the status
     * check and the event description both use that first message.
     */
    public void alert_DeleteBoth(final List<String> messages) {

        View checkBoxView = View.inflate(this, R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        Button btn_yes = (Button) checkBoxView.findViewById(R.id.btn_yes);
        Button btn_no = (Button) checkBoxView.findViewById(R.id.btn_no);
        checkBox.setText("Delete from all users");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" Delete message");
        builder.setMessage(" Delete message ").setView(checkBoxView).setCancelable(false);
        final AlertDialog dialog = builder.show();

        btn_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // opponent is 1 when "Delete from all users" is ticked and 0 otherwise; the same
                // value picks the event type, the local delete call and the value sent to the
                // server.
                int opponent = 0;
                if (checkBox.isChecked()) {
                    opponent = 1;
                }
                Message message = sqLiteHandler.getMessage(messages.get(0));
                // When the status is "[-1]", the message and its resend event are removed locally
                // and no server request is sent.
                if (message.getStatus().equals("[-1]")) {
                    sqLiteHandler.deleteMessage(messages.get(0));
                    sqLiteHandler.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                } else {
                    for (String m : messages) {
                        Event event = new Event();
                        event.setMessageId(m);
                        if (opponent == 1) {
                            event.setEventType(AppConfig.EVENT_TYPE_DELETE_FROM_BOTH);
                        } else {
                            event.setEventType(AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                        }
                        // The event stores the whole message as JSON before the local row is
                        // removed, so its details survive the deletion.
                        event.setDescription(gson.toJson(message));
                        sqLiteHandler.addEvent(event);
                        // Deleting for everyone uses deleteMessageTemporary, while a local-only
                        // delete removes the row with deleteMessage.
                        if (opponent == 1) {
                            sqLiteHandler.deleteMessageTemporary(m);
                        } else {
                            sqLiteHandler.deleteMessage(m);
                        }
                    }

                    ChatVolleyRequest chatVR = new ChatVolleyRequest(getApplicationContext());
                    final int finalOpponent = opponent;
                    // The stored event is removed only in onSuccess; on an error or network
                    // failure nothing happens here, so the event stays in the database.
                    chatVR.deleteMessage(new ChatVolleyRequest.DeleteMessageListener() {
                        @Override
                        public void onSuccess() {
                            if (finalOpponent == 1) {
                                sqLiteHandler.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_FROM_BOTH);
                            } else {
                                sqLiteHandler.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                            }
                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onVolleyNetworkError() {

                        }
                    }, currentUser.getMsisdn(), group_id, messages, opponent, uuid, "group");
                }

                // The dialog closes and the grid reloads right after the local changes, without
                // waiting for the server reply.
                dialog.cancel();
                showMedias();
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
     * Same flow as alert_DeleteBoth with the checkbox hidden and opponent fixed at 0, so every
     * event is EVENT_TYPE_DELETE_ONLY_FROM_ME and rows are removed with deleteMessage.
     */
    public void alertOnlyMe(final List<String> messages) {

        View checkBoxView = View.inflate(this, R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        Button btn_yes = (Button) checkBoxView.findViewById(R.id.btn_yes);
        Button btn_no = (Button) checkBoxView.findViewById(R.id.btn_no);
        checkBox.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" Delete message");
        builder.setMessage(" Delete message ").setView(checkBoxView).setCancelable(false);
        final AlertDialog dialog = builder.show();

        btn_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int opponent = 0;
                Message message = sqLiteHandler.getMessage(messages.get(0));
                if (message.getStatus().equals("[-1]")) {
                    sqLiteHandler.deleteMessage(messages.get(0));
                    sqLiteHandler.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                } else {
                    for (String m : messages) {
                        Event event = new Event();
                        event.setMessageId(m);
                        event.setEventType(AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                        event.setDescription(gson.toJson(message));
                        sqLiteHandler.addEvent(event);
                        sqLiteHandler.deleteMessage(m);
                    }

                    ChatVolleyRequest chatVR = new ChatVolleyRequest(getApplicationContext());
                    // onSuccess closes the dialog and reloads the grid again, then removes the
                    // stored event; errors leave the event in place.
                    chatVR.deleteMessage(new ChatVolleyRequest.DeleteMessageListener() {
                        @Override
                        public void onSuccess() {
                            dialog.cancel();
                            showMedias();
                            Log.d(TAG, "onSuccess: Message deleted");

                            sqLiteHandler.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onVolleyNetworkError() {

                        }
                    }, currentUser.getMsisdn(), group_id, messages, opponent, uuid, "group");
                }

                // Runs as soon as the request is queued, so the deleted item disappears whatever
                // the server answers.
                dialog.cancel();
                showMedias();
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
     * The viewer receives the image URL, whether the current user sent it, the sender's name and
     * the raw message time.
     */
    public void viewImage(String imagePath, Message message) {

        Boolean isMe = false;
        if (message.getFrom().equals(currentUser.getMsisdn())) {
            isMe = true;
        }

        Intent i = new Intent(this, ImageViewerActivity.class);
        i.putExtra("imagePath", imagePath);
        i.putExtra("isMe", isMe);
        i.putExtra("isMessage", true);
        String name;
        // Senders missing from the member map, such as people who have left the group, are shown
        // by their msisdn.
        if (groupMsisdnAndNameMap.get(message.getFrom()) == null)
            name = message.getFrom();
        else
            name = groupMsisdnAndNameMap.get(message.getFrom());
        i.putExtra("name", name);
        i.putExtra("date", message.getTime());
        // NEW_TASK is needed because context holds the application context, not this activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public void onLongPressed(final Message message) {
        CharSequence colors[] = new CharSequence[]{context.getString(R.string.forward_message), context.getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(colors, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            forwardMessage(message.getId());
                            break;

                        case 1:
                            deleteMessage(message);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void forwardMessage(String messageId) {
        Intent intent = new Intent(this, ForwardMessageActivity.class);
        intent.putExtra("messageId", messageId);
        startActivity(intent);
    }

    @Override
    public void onVideoPlaySelected(Message message) {
        Intent videoPlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + getFullPath(message.getId())));
        videoPlayIntent.setDataAndType(Uri.parse("file://" + getFullPath(message.getId())), "video/mp4");
        videoPlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(videoPlayIntent);
    }

    /**
     * Builds the local video path for a message id, for example an id "abc" gives
     * "<directory>abc.mp4".
     */
    public String getFullPath(String id) {
        String mFormat = "mp4";
        String localpath = getDirectory() + id + "." + mFormat.toLowerCase();
        Log.d("ADAPTER", "getFullPath: " + localpath);
        return localpath;
    }

    /**
     * Points to Android/data/<package name>/videos/ under external storage; the trailing separator
     * lets getFullPath append the file name directly.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + context.getPackageName() + "/videos/";
    }
    private boolean isSameMonth(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean sameMonth = calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);

        return sameMonth && sameYear;
    }
}
