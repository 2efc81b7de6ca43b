/*
 * Shows the media exchanged in one direct conversation as a sectioned grid, and lets the user
 * open, play, forward or delete each item. init() resolves the other party from the "msisdn"
 * extra, derives the conversation id and calls showMedias(). showMedias() reads that
 * conversation's media messages from SQLite, buckets them by month relative to now, and hands the
 * buckets to a SectionedExpandableLayoutHelper bound to the RecyclerView. The helper calls back
 * through MediaInteractionListener; a long press leads to forwarding or to one of two delete
 * dialogs, which queue local events, call the server and then rebuild the grid with showMedias().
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
import com.calvivia.messenger.adapter.MediaAdapter;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.expandablegridview.SectionedExpandableLayoutHelper;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.MediaInteractionListener;
import com.calvivia.messenger.model.Event;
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
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SharedMediaViewActivity extends AppCompatActivity implements MediaInteractionListener {

    private static final String TAG = "SharedMediaViewActivity";
    /**
     * Indexed by the zero-based month from Date.getMonth(), so index 0 is January; used only to
     * label the two- and three-months-back sections.
     */
    String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    private RecyclerView mediaGridView;
    private SessionManager sessionManager;
    private User user, currentUser;
    private SQLiteHandler sqLiteHandler;
    private TextView noMediaFoundview;
    private List<Message> messageList;
    MediaAdapter adapter;
    String msisdn, uuid, chatId;
    Gson gson;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shared_media_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set on the Toolbar before setSupportActionBar() adopts it as the action
        // bar.
        toolbar.setTitle("Shared Media");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Shows the up arrow; onOptionsItemSelected() answers its android.R.id.home click by
        // finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();

    }

    /**
     * Order matters: context must exist before the helpers that take it, and user, currentUser and
     * chatId must be set before showMedias() queries by chatId. The launching intent must carry a
     * "msisdn" extra.
     */
    private void init() {
        context = AppController.getInstance().getApplicationContext();
        sessionManager = new SessionManager(context);
        sqLiteHandler = new SQLiteHandler(context);
        noMediaFoundview = (TextView) findViewById(R.id.noMediaFoundTxt);
        mediaGridView = (RecyclerView) findViewById(R.id.sharedMediaList);
        // Starts in the empty state; showMedias() switches to the grid only when at least one item
        // qualifies.
        noMediaFoundview.setVisibility(View.VISIBLE);
        mediaGridView.setVisibility(View.GONE);
        msisdn = getIntent().getExtras().getString("msisdn");
        user = sqLiteHandler.getUser(msisdn);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        // The conversation id is derived from the "direct" type and both parties' msisdns, and is
        // the key for the media query below.
        chatId = StringUtils.getConversationId("direct", currentUser.getMsisdn(), user.getMsisdn());
        // gson is used later by both delete dialogs to serialise the message into the event
        // description.
        gson = new Gson();
        showMedias();
    }

    /**
     * Rebuilds everything from the database on each call, with a new layout helper and a new
     * messageList, so the delete handlers call it again to refresh the grid.
     */
    private void showMedias() {
        SectionedExpandableLayoutHelper sectionedExpandableLayoutHelper = new SectionedExpandableLayoutHelper(this, getIntent().getExtras().getString("msisdn"), mediaGridView, this, 4);

        messageList = new ArrayList<>();
        List<String> chatIDList = new ArrayList<>();
        List<Message> tempMessageList = sqLiteHandler.getMediaMessagesByConversationId(chatId);

        VideoDownloaderUtil videoDownloaderUtil = new VideoDownloaderUtil();

        // Type 1 messages are kept unconditionally; type 4 messages are kept only when
        // VideoDownloaderUtil finds a local file for the message id.
        for (int i = 0; i < tempMessageList.size(); i++) {
            Message message = tempMessageList.get(i);
            //Add the items only if the image message or the video in local device
            if (message.getMessage_type() == 1 ||
                    (message.getMessage_type() == 4 &&
                            videoDownloaderUtil.checkVideoExist(message.getId()))) {
                Log.e(TAG, "init: " + "adding item");
                messageList.add(message);
            }
        }


        ArrayList<Message> recents = new ArrayList<>();
        ArrayList<Message> lastMonth = new ArrayList<>();
        ArrayList<Message> secondMonth = new ArrayList<>();
        ArrayList<Message> thirdMonth = new ArrayList<>();
        ArrayList<Message> others = new ArrayList<>();

        // With nothing to show, no sections are added and the views stay as init() left them.
        if (messageList.size() > 0) {
            Date date = new Date();

            Log.e(TAG, "init: " + date.getMonth());
            // Message times are parsed as UTC ISO-8601 with milliseconds. If parsing fails,
            // messageDate keeps its initial value of now, so the message falls into "Recent".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int i = 0; i < messageList.size(); i++) {
                Date messageDate = new Date();
                try {
                    messageDate = format.parse(messageList.get(i).getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each message lands in exactly one bucket: the current month, then one, two or
                // three months back, else "Older". Example: now 10 March, message 31 January. It
                // is not March. Moving to 1 January and adding one month gives February, still not
                // March. Adding another gives March, so the message goes to secondMonth.
                if (isSameMonth(date, messageDate)) {
                    recents.add(messageList.get(i));
                } else {
                    // Counted from the 1st, a month later is always the next month, of the next year after December.
                    messageDate.setDate(1);
                    messageDate.setMonth(messageDate.getMonth() + 1);
                    if (isSameMonth(date, messageDate)) {
                        lastMonth.add(messageList.get(i));
                    } else {
                        // Each step advances the same mutated messageDate by one more month, so
                        // the three checks mean one, two and three months back.
                        messageDate.setMonth(messageDate.getMonth() + 1);
                        if (isSameMonth(date, messageDate)) {
                            secondMonth.add(messageList.get(i));
                        } else {
                            messageDate.setMonth(messageDate.getMonth() + 1);
                            if (isSameMonth(date, messageDate)) {
                                thirdMonth.add(messageList.get(i));
                            } else {
                                others.add(messageList.get(i));
                            }
                        }
                    }
                }

            }
            if (recents.size() > 0) {
                sectionedExpandableLayoutHelper.addSection("Recent", recents);
            }
            if (lastMonth.size() > 0) {
                sectionedExpandableLayoutHelper.addSection("Last month", lastMonth);
            }
            // Month names wrap around into the previous year
            if (secondMonth.size() > 0) {
                // Example: in March getMonth() is 2, so (2+10)%12 = 0 labels this section January,
                // and below (2+9)%12 = 11 labels it December.
                sectionedExpandableLayoutHelper.addSection(months[(date.getMonth() + 10) % 12], secondMonth);
            }
            if (thirdMonth.size() > 0) {
                sectionedExpandableLayoutHelper.addSection(months[(date.getMonth() + 9) % 12], thirdMonth);
            }
            // Sections are added newest first, and empty buckets get no section.
            if (others.size() > 0) {
                sectionedExpandableLayoutHelper.addSection("Older", others);
            }
            // Only after every section is added is the helper told to redraw. Then the grid
            // replaces the empty-state text.
            sectionedExpandableLayoutHelper.notifyDataSetChanged();
            mediaGridView.setVisibility(View.VISIBLE);
            noMediaFoundview.setVisibility(View.GONE);
        }
    }

    /**
     * Delete dialog for the user's own messages. Its checkbox chooses between deleting for both
     * sides and only locally. The label falls back to "+" plus the msisdn when the contact has no
     * name.
     */
    public void alert_DeleteBoth(final List<String> messages) {
        View checkBoxView = View.inflate(this, R.layout.checkbox, null);

        final CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
        Button btn_yes = checkBoxView.findViewById(R.id.btn_yes);
        Button btn_no = checkBoxView.findViewById(R.id.btn_no);
        checkBox.setText("Delete from " + (user.getName() == null || user.getName().length() == 0 ? "+" + user.getMsisdn() : user.getName()));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" Delete message");
        // setCancelable(false) leaves the two inflated buttons as the only way to close the
        // dialog.
        builder.setMessage(" Delete message ").setView(checkBoxView).setCancelable(false);

        final AlertDialog dialog = builder.show();
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // opponent is sent to the server and selects the event type: 1 when the box is
                // checked, otherwise 0.
                int opponent = 0;
                if (checkBox.isChecked()) {
                    opponent = 1;
                }

                // Only the first id is looked up. Its status decides the path for the whole list,
                // and its JSON becomes every event's description.
                final Message message = sqLiteHandler.getMessage(messages.get(0));
                // For status "[-1]", only the first message and its resend event are removed
                // locally. No delete event is recorded and no server call is made.
                if (message.getStatus().equals("[-1]")) {
                    sqLiteHandler.deleteMessage(messages.get(0));
                    sqLiteHandler.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                } else {
                    // Each id gets a delete event stored before the local removal. Deleting for
                    // both uses deleteMessageTemporary, the local-only path uses deleteMessage.
                    for (String m : messages) {
                        Event event = new Event();
                        event.setMessageId(m);
                        if (opponent == 1) {
                            event.setEventType(AppConfig.EVENT_TYPE_DELETE_FROM_BOTH);
                        } else {
                            event.setEventType(AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
                        }

                        event.setDescription(gson.toJson(message));
                        sqLiteHandler.addEvent(event);

                        if (opponent == 1)
                            sqLiteHandler.deleteMessageTemporary(m);
                        else
                            sqLiteHandler.deleteMessage(m);
                    }
                    ChatVolleyRequest chatVR = new ChatVolleyRequest(getApplicationContext());
                    final int finalOpponent = opponent;
                    // The server call is asynchronous. Only on success is the delete event
                    // removed, and only for the first id; on error or network failure the events
                    // stay stored.
                    chatVR.deleteMessage(new ChatVolleyRequest.DeleteMessageListener() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "onSuccess: Message deleted");
                            if (finalOpponent == 1)
                                sqLiteHandler.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_FROM_BOTH);
                            else
                                sqLiteHandler.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);

                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onVolleyNetworkError() {

                        }
                    }, currentUser.getMsisdn(), msisdn, messages, opponent, uuid, "direct");
                }

                // The dialog closes and the grid is rebuilt right away, without waiting for the
                // server reply.
                dialog.cancel();
                showMedias();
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
     * Delete dialog for messages from the other party. The checkbox is hidden and the delete is
     * always local-only, with opponent fixed at 0 in the request.
     */
    public void alertOnlyMe(final List<String> messages) {
        View checkBoxView = View.inflate(this, R.layout.checkbox, null);

        final CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
        Button btn_yes = checkBoxView.findViewById(R.id.btn_yes);
        Button btn_no = checkBoxView.findViewById(R.id.btn_no);
        checkBox.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" Delete message");
        builder.setMessage(" Delete message ").setView(checkBoxView).setCancelable(false);


        final AlertDialog dialog = builder.show();
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int opponent = 0;
                // As in alert_DeleteBoth, the first message's status chooses the path, and its
                // JSON is the description of every event.
                final Message message = sqLiteHandler.getMessage(messages.get(0));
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

                    chatVR.deleteMessage(new ChatVolleyRequest.DeleteMessageListener() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "onSuccess: Message deleted");
                            // Only the first id's event is cleared on success.
                            sqLiteHandler.deleteEvent(messages.get(0), AppConfig.EVENT_TYPE_DELETE_ONLY_FROM_ME);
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
                showMedias();
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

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
        // The photo URL joins the base URL, the current user's msisdn, the session uuid and the
        // message id, whoever sent the message.
        String photoPath = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
        viewImage(photoPath, message);
    }


    /**
     * Opens ImageViewerActivity with the image path, the message time and id, the contact's
     * display name, and whether the current user sent it.
     */
    public void viewImage(String imagePath, Message message) {
        Boolean isMe = false;
        if (message.getFrom().equals(currentUser.getMsisdn())) {
            isMe = true;
        }
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("isMessage", true);
        intent.putExtra("isMe", isMe);
        intent.putExtra("name", user.getName() == null || user.getName().length() == 0 ? "+" + user.getMsisdn() : user.getName());
        intent.putExtra("date", message.getTime());
        intent.putExtra("messageId", message.getId());
        // The viewer is started from the application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void onLongPressed(final Message message) {

        // Index 0 forwards and index 1 deletes, matching the switch in the click handler.
        final CharSequence[] items = {context.getString(R.string.forward_message),
                context.getString(R.string.delete)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        // Any exception from forwarding or deleting is caught and printed, so the
                        // menu click cannot crash the activity.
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
                }

        );
        AlertDialog alert = builder.create();
        alert.

                show();

    }

    /**
     * Wraps the single id in a list. The sender picks the dialog: messages from the current user
     * get the delete-for-both choice, others local-only deletion.
     */
    private void deleteMessage(Message message) {

        List<String> messageIds = new ArrayList<>();
        messageIds.add(message.getId());
        if (message.getFrom().equals(currentUser.getMsisdn()))
            alert_DeleteBoth(messageIds);
        else
            alertOnlyMe(messageIds);
    }


    private void forwardMessage(String messageId) {
        Intent intent = new Intent(this, ForwardMessageActivity.class);
        intent.putExtra("messageId", messageId);
        startActivity(intent);
    }

    @Override
    public void onVideoPlaySelected(Message message) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + getFullPath(message.getId())));
        intent.setDataAndType(Uri.parse("file://" + getFullPath(message.getId())), "video/mp4");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }


    /**
     * The local file name is the message id plus ".mp4". Example: id "abc" gives
     * "<directory>abc.mp4".
     */
    public String getFullPath(String id) {
        String mFormat = "mp4";

        String localpath = getDirectory() + id + "." + mFormat.toLowerCase();
        Log.d("ADAPTER", "getFullPath: " + localpath);
        return localpath;
    }

    /**
     * Ends with a slash so that getFullPath can append the file name directly. The path lies under
     * external storage in Android/data/<package>/videos/.
     */
    public String getDirectory() {
        return Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "Android/data/"
                + context.getPackageName() + "/"
                + "videos/";
    }

    /**
     * Both year and month must match, so the same month of a different year is not the same month.
     * Both Calendars use the default time zone.
     */
    private boolean isSameMonth(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        boolean sameMonth = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        return sameMonth;
    }

}
