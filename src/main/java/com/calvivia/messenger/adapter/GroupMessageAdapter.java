/*
 * Binds a group chat's message list to rows of one shared layout. Each message shows as a centered
 * notice, as an outgoing right bubble when the sender equals the signed-in user's msisdn, or as an
 * incoming left bubble labelled with the sender's name from the group member map. getView parses
 * timestamps for day headers, builds reply previews from the local database, chooses the sub-views
 * for each message type and status, and wires clicks and long presses to menus whose choices go
 * back through the MessagesInteractionListener. Audio uses one MediaPlayer shared by all rows: a
 * play click records currentPlayingMessage and currentPlayingAudioViewHolder and calls
 * prepareAsync, onPrepared starts the clip and a 100 ms ticker on the main-thread handler, and
 * pause or completion resets the player and clears that state. Video files, maps, the dialer and
 * the contacts app are reached through intents, and saving a contact first asks for contacts
 * permissions.
 */
package com.calvivia.messenger.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.calvivia.messenger.R;
import com.calvivia.messenger.activity.ImageViewerActivity;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.MessagesInteractionListener;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.AudioDownloaderUtil;
import com.calvivia.messenger.util.AudioSenderUtil;
import com.calvivia.messenger.util.VideoDownloaderUtil;
import com.calvivia.messenger.util.VideoSenderUtil;
import com.calvivia.messenger.view.CustomDialogClass;
import com.calvivia.messenger.view.CustomDialogTwoButtonClass;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Being its own prepared and completion listener lets the adapter react to the shared player.
 * onPrepared starts the clip on whichever row is recorded as playing, and onCompletion returns
 * that row to its idle look.
 */
public class GroupMessageAdapter extends BaseAdapter implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "GroupMessageAdapter";

    /**
     * Used for inflating, resources, Glide loads and startActivity. The intents started through it
     * add FLAG_ACTIVITY_NEW_TASK, so they can start even when this context is not an Activity.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Receives every user choice that changes data or navigation: reply, forward, delete,
     * download, re-upload, jumping to a replied message, and the seen report for incoming messages
     * still at status [0].
     */
    MessagesInteractionListener callback;
    /**
     * The list is used as given, not copied, so changes the owner makes appear on the next
     * getView. getView also trims a trailing newline from these Message objects in place.
     */
    private ArrayList<Message> messages;
    /**
     * Matches text made only of digits. A member name or msisdn that matches is shown with a
     * leading plus, so a name stored as 12345 appears as +12345.
     */
    String pattern = "^[0-9]*$";
    /**
     * Dialogs, the image viewer intent and the permission requests are built on this Activity,
     * while most other intents start through context.
     */
    Activity activity;
    SessionManager sessionManager;
    /**
     * Part of every photo URL path, in this order: photo base, the current user's msisdn, this
     * value, then the message id.
     */
    String uuid;
    /**
     * One player shared by every audio row and supplied by the constructor's caller. Only one clip
     * can be loaded at a time, so playing another clip resets it first.
     */
    MediaPlayer mediaPlayer;
    /**
     * The row showing the playing clip. startMedia, onCompletion and updateTimer all draw into it,
     * and resetView moves it when the clip's message is bound to a different recycled row.
     */
    private ViewHolder currentPlayingAudioViewHolder;
    /**
     * The audio message loaded into mediaPlayer, or null when none is loaded. A play click
     * compares against it to decide whether a new data source is needed, and pause and completion
     * set it back to null.
     */
    Message currentPlayingMessage;
    /**
     * The ticker for the playing clip. Each play click removes the old one from handler before
     * replacing it, and the ticker reposts itself every 100 ms until it is removed.
     */
    private Runnable runnable = null;
    String group_name = "";
    /**
     * Maps a member's msisdn to their display name. It is filled once in the constructor, so a
     * member added to the group later shows as +msisdn until a new adapter is built.
     */
    private HashMap<String, String> group_member_msisdn_and_name_map;
    /**
     * Used only for reply previews: checkMessage reports whether the replied-to id is stored, and
     * getMessage loads it.
     */
    SQLiteHandler db;
    private List<GroupMember> group_members = null;
    /**
     * Bound to the main looper, so the ticker's view updates run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Loaded once from the session. Its msisdn decides the right or left side, the You labels, and
     * the own-message flag passed to deleteMessage.
     */
    User currentUser;

    /**
     * Leaves every field null. Only the full constructor prepares the adapter for getView.
     */
    public GroupMessageAdapter() {
    }

    /**
     * Builds the msisdn-to-name map from group_members, so that list must not be null; when two
     * members share an msisdn, the later one's name wins because HashMap.put overwrites. It then
     * loads the session user and uuid and installs this adapter as the shared player's prepared
     * and completion listener.
     */
    public GroupMessageAdapter(Context context, ArrayList<Message> messages, MessagesInteractionListener callback, List<GroupMember> group_members, Activity activity, MediaPlayer mp) {
        this.context = context;
        db = new SQLiteHandler(context);
        this.messages = messages;
        group_member_msisdn_and_name_map = new HashMap<>();
        for (GroupMember member : group_members) {
            group_member_msisdn_and_name_map.put(member.getUser().getMsisdn(), member.getUser().getName());
        }
        this.callback = callback;
        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        mediaPlayer = mp;
        // MediaPlayer keeps a single listener of each kind, so these calls replace any listeners
        // set on mp before. Another adapter registering on the same player later would take these
        // callbacks over.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public int getCount() {
        // One row per message, including the centered notices.
        return messages.size();
    }

    @Override
    public Object getItem(int location) {
        // Returns the position itself, boxed, rather than the Message. Code that needs the message
        // reads the messages list directly.
        return location;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they move whenever the list shifts.
        return position;
    }

    /**
     * Builds one row in a fixed order: parse the timestamp and decide the day header, create or
     * reuse the ViewHolder, draw the reply preview, then choose the notice, right or left layout
     * by type and status and attach listeners. Because rows are recycled, each branch sets again
     * the views it relies on, and a sub-view not set here keeps the look of the last message it
     * showed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This final local is captured by every listener created below, so a later click acts on
        // the message bound at that time.
        final Message message = messages.get(position);
        boolean isChanged = false;
        // If parsing fails this stays as the current time. The row then shows the current clock
        // time and no day header, because the exception skips the isChanged assignment.
        Date messageDate = new Date();
        // Timestamps carry milliseconds and a literal Z. Parsing them in UTC turns them into
        // absolute instants, which are later shown in the device's own zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            messageDate = format.parse(message.getTime());
            Log.d("Message is ", "getView: " + message.toString());
            // The first row gets a header whenever its own time parses. Each later row gets one
            // only when its day differs from the previous message's, so the previous timestamp
            // must parse too or the header is skipped.
            if (position == 0)
                isChanged = true;
            else {
                Date date2 = format.parse(messages.get(position - 1).getTime());
                isChanged = isDateChanged(messageDate, date2);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        ViewHolder holder;

        // A new row is inflated only when there is none to recycle. All findViewById lookups
        // happen once here and are kept in the holder, which setTag stores at the end of getView.
        // Inflating with a null parent drops the root's layout_ attributes.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.group_message_item, null);
            holder = new ViewHolder(convertView);
            holder.dateChanged = (TextView) convertView
                    .findViewById(R.id.date_change);
            holder.notification_message = (TextView) convertView
                    .findViewById(R.id.notification_msg);
            holder.leftMessage = (LinearLayout) convertView
                    .findViewById(R.id.left_Message);
            holder.left_message_sender = (TextView) convertView
                    .findViewById(R.id.left_lblMsgFrom);
            holder.left_txtMsg = (TextView) convertView
                    .findViewById(R.id.left_txtMsg);
            // A one-element array lets the anonymous listeners share and change a flag. The
            // incoming and outgoing text views of this row use the same flag.
            final boolean[] isLongClick = new boolean[1];
            // Returning false leaves the long press unconsumed, so the touch listener below still
            // receives the ACTION_UP that follows it.
            holder.left_txtMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    isLongClick[0] = true;
                    return false;
                }
            });
            // On the ACTION_UP that ends a flagged long press, the menu opens and the event is
            // consumed. Every other event passes to the TextView's own handler, with ACTION_DOWN
            // clearing the flag first, so link taps and long-press detection keep working.
            holder.left_txtMsg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = true;
                    if (event.getAction() == MotionEvent.ACTION_UP && isLongClick[0]) {
                        isLongClick[0] = false;
                        viewOnclickListenerForOpeningDialog(message);
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            isLongClick[0] = false;
                        }
                        result = v.onTouchEvent(event);
                    }
                    return result;
                }
            });
            holder.left_msgTime = (TextView) convertView
                    .findViewById(R.id.left_msgTime);
            holder.left_imgMsg = (ImageView) convertView
                    .findViewById(R.id.left_imgMsg);

            holder.left_contact_message_holder = (RelativeLayout) convertView
                    .findViewById(R.id.left_contact_holder);
            holder.left_contact_message_photo = (ImageView) convertView
                    .findViewById(R.id.left_contact_photo);
            holder.left_contact_message_name = (TextView) convertView
                    .findViewById(R.id.left_contact_name);
            holder.left_contact_message_msisdn = (TextView) convertView
                    .findViewById(R.id.left_contact_msisdn);

            holder.left_message_reply = (RelativeLayout) convertView
                    .findViewById(R.id.left_message_reply);
            holder.left_removed_message = (RelativeLayout) convertView
                    .findViewById(R.id.left_message_removed_view_holder);

            holder.leftAudioMessageHolder = (RelativeLayout) convertView
                    .findViewById(R.id.leftAudioMessageHolder);
            holder.leftAudioPlayBtn = (ImageView) convertView
                    .findViewById(R.id.leftAudioPlayBtn);
            holder.leftAudioDownloadBtn = (ImageView) convertView
                    .findViewById(R.id.leftAudioDownloadBtn);
            holder.leftAudioProgressBar = (ProgressBar) convertView
                    .findViewById(R.id.leftAudioProgressBar);
            holder.leftAudioSeekBar = (SeekBar) convertView
                    .findViewById(R.id.leftAudioSeekBar);
            holder.leftAudioDurationTxtView = (TextView) convertView
                    .findViewById(R.id.leftAudioDurationTxtView);
            holder.leftAudioPauseBtn = (ImageView) convertView
                    .findViewById(R.id.leftAudioPauseBtn);

            holder.leftVideoMessageHolder = (RelativeLayout) convertView.findViewById(R.id.leftVideoMessageHolder);
            holder.leftVideoDownloadBtn = (ImageView) convertView.findViewById(R.id.leftVideoDownloadBtn);
            holder.leftVideoProgressBar = (ProgressBar) convertView.findViewById(R.id.leftVideoProgressBar);
            holder.leftVideoPlayBtn = (ImageView) convertView.findViewById(R.id.leftVideoPlayBtn);
            holder.leftVideoThumbImage = (ImageView) convertView.findViewById(R.id.leftVideoThumbImage);

            holder.rightMessage = (LinearLayout) convertView
                    .findViewById(R.id.right_Message);
            holder.right_txtMsg = (TextView) convertView
                    .findViewById(R.id.right_txtMsg);
            // Same long-press-then-release handling as the incoming text, sharing the same flag.
            holder.right_txtMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    isLongClick[0] = true;
                    return false;
                }
            });
            // Mirrors the incoming touch handler: a flagged ACTION_UP opens the menu and is
            // consumed; anything else goes to the TextView.
            holder.right_txtMsg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = true;
                    if (event.getAction() == MotionEvent.ACTION_UP && isLongClick[0]) {
                        isLongClick[0] = false;
                        Log.e(TAG, "onTouch: TOUCH");
                        viewOnclickListenerForOpeningDialog(message);
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            isLongClick[0] = false;
                        }
                        result = v.onTouchEvent(event);
                    }

                    return result;
                }
            });


            holder.right_msgTime = (TextView) convertView
                    .findViewById(R.id.right_msgTime);

            holder.right_msgStatus_notSent = (ImageView) convertView
                    .findViewById(R.id.right_msgStatus_not_sent);
            holder.right_msgStatus_Sent = (ImageView) convertView
                    .findViewById(R.id.right_msgStatus_sent);
            holder.right_msgStatus_Read = (ImageView) convertView
                    .findViewById(R.id.right_msgStatus_read);

            holder.right_imgMsg = (ImageView) convertView
                    .findViewById(R.id.right_imgMsg);

            holder.right_contact_message_holder = (RelativeLayout) convertView
                    .findViewById(R.id.right_contact_holder);
            holder.right_contact_message_photo = (ImageView) convertView
                    .findViewById(R.id.right_contact_photo);
            holder.right_contact_message_name = (TextView) convertView
                    .findViewById(R.id.right_contact_name);
            holder.right_contact_message_msisdn = (TextView) convertView
                    .findViewById(R.id.right_contact_msisdn);


            holder.right_message_reply = (RelativeLayout) convertView
                    .findViewById(R.id.right_message_reply);
            holder.right_removed_message = (RelativeLayout) convertView
                    .findViewById(R.id.right_message_removed_view_holder);

            holder.rightAudioMessageHolder = (RelativeLayout) convertView
                    .findViewById(R.id.rightAudioMessageHolder);
            holder.rightAudioPlayBtn = (ImageView) convertView
                    .findViewById(R.id.rightAudioPlayBtn);
            holder.rightAudioPauseBtn = (ImageView) convertView
                    .findViewById(R.id.rightAudioPauseBtn);
            holder.rightAudioCancelBtn = (ImageView) convertView
                    .findViewById(R.id.rightAudioCancelBtn);
            holder.rightAudioUploadBtn = (ImageView) convertView
                    .findViewById(R.id.rightAudioUploadBtn);
            holder.rightAudioDownloadBtn = (ImageView) convertView
                    .findViewById(R.id.rightAudioDownloadBtn);
            holder.rightAudioProgressBar = (ProgressBar) convertView
                    .findViewById(R.id.rightAudioProgressBar);
            holder.rightAudioSeekBar = (SeekBar) convertView
                    .findViewById(R.id.rightAudioSeekBar);
            holder.rightAudioDurationTxtView = (TextView) convertView
                    .findViewById(R.id.rightAudioDurationTxtView);

            holder.rightVideoMessageHolder = (RelativeLayout) convertView.findViewById(R.id.rightVideoMessageHolder);
            holder.rightVideoDownloadBtn = (ImageView) convertView.findViewById(R.id.rightVideoDownloadBtn);
            holder.rightVideoUploadBtn = (ImageView) convertView.findViewById(R.id.rightVideoUploadBtn);
            holder.rightVideoPlayBtn = (ImageView) convertView.findViewById(R.id.rightVideoPlayBtn);
            holder.rightVideoThumbImage = (ImageView) convertView.findViewById(R.id.rightVideoThumbImage);
            holder.rightVideoProgressBar = (ProgressBar) convertView.findViewById(R.id.rightVideoProgressBar);
        } else {
            // A reused row carries the holder that setTag stored at the end of an earlier getView.
            holder = (ViewHolder) convertView.getTag();
        }
        // The message this row shows now: a playing clip's ticks draw only on the row showing it.
        holder.currentPlayingMessageId = message.getId();
        // Drops one trailing newline and writes the result back into the Message, changing the
        // shared list and not just the screen. Text ending in two newlines loses one per bind.
        if (message.getText() != null && message.getText().endsWith("\n")) {
            message.setText(message.getText().substring(0, message.getText().length() - 1));
        }

        Linkify.addLinks(holder.right_txtMsg, Linkify.ALL);
        Linkify.addLinks(holder.left_txtMsg, Linkify.ALL);

        // Long presses are enabled again on every bind, because the removed-message branches turn
        // off the row's long click and a recycled row would otherwise keep it off.
        convertView.setLongClickable(true);
        holder.left_txtMsg.setLongClickable(true);
        holder.left_imgMsg.setLongClickable(true);
        holder.right_txtMsg.setLongClickable(true);
        holder.right_imgMsg.setLongClickable(true);
        holder.left_contact_message_holder.setLongClickable(true);
        holder.right_contact_message_holder.setLongClickable(true);


        // A reply id of null, "0" or the text "null" means the message replies to nothing. Both
        // reply containers are hidden, because either side may be used the next time this row is
        // reused.
        if (message.getReply() == null || message.getReply().equals("0") || message.getReply().equals("null")) {
            holder.left_message_reply.setVisibility(View.GONE);
            holder.right_message_reply.setVisibility(View.GONE);
        } else {
            //SHOW REPLIED MESSAGE
            Log.d(TAG, "getView: replied message");
            holder.left_message_reply.setVisibility(View.VISIBLE);
            holder.right_message_reply.setVisibility(View.VISIBLE);
            // A fresh preview view is inflated on every bind of a replying message, and its
            // disable button is hidden.
            View replyView = inflater.inflate(R.layout.messaage_replied_item, null);

            replyView.findViewById(R.id.disable_btn).setVisibility(View.GONE);
            // Looks the replied-to message up in the local database. When it is not stored, the
            // preview shows an unknown author and the removed-message text in red.
            if (db.checkMessage(message.getReply())) {
                Message reply_message = db.getMessage(message.getReply());

                Log.d(TAG, "getView: replied message " + reply_message.toString());
                // The author label is chosen in order: You for the user's own message, +msisdn
                // when the sender has no map entry, otherwise the member's map name.
                if (reply_message.getFrom().equals(currentUser.getMsisdn()))
                    ((TextView) replyView.findViewById(R.id.message_author)).setText(String.valueOf("You"));
                else if (group_member_msisdn_and_name_map.get(reply_message.getFrom()) == null)
                    ((TextView) replyView.findViewById(R.id.message_author)).setText("+" + reply_message.getFrom());
                else if (group_member_msisdn_and_name_map.get(reply_message.getFrom()).matches(pattern))
                    ((TextView) replyView.findViewById(R.id.message_author)).setText(String.valueOf(group_member_msisdn_and_name_map.get(reply_message.getFrom())));
                else
                    ((TextView) replyView.findViewById(R.id.message_author)).setText(String.valueOf(group_member_msisdn_and_name_map.get(reply_message.getFrom())));

                replyView.findViewById(R.id.disable_btn).setVisibility(View.GONE);


                // The default case covers text (type 0) and any other type without a case of its
                // own, showing the raw text with no picture. Writing default first does not change
                // which case matches.
                switch (reply_message.getMessage_type()) {
                    default: {
                        replyView.findViewById(R.id.message_photo).setVisibility(View.GONE);
                        ((TextView) replyView.findViewById(R.id.message_text)).setText(reply_message.getText());
                    }
                    break;
                    // Photo previews load from the same URL form the bubbles use: photo base,
                    // current user's msisdn, uuid, then the replied message's id.
                    case 1: {
                        ((TextView) replyView.findViewById(R.id.message_text)).setText(context.getString(R.string.photo));
                        replyView.findViewById(R.id.message_photo).setVisibility(View.VISIBLE);
                        Glide.with(context).load(AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + reply_message.getId()).into(((ImageView) replyView.findViewById(R.id.message_photo)));
                    }
                    break;
                    // For a location, the stored coordinate text goes into the static map request,
                    // which gives the preview a map thumbnail.
                    case 3: {
                        ((TextView) replyView.findViewById(R.id.message_text)).setText(context.getString(R.string.location));
                        replyView.findViewById(R.id.message_photo).setVisibility(View.VISIBLE);
                        Glide.with(context).load(staticMapUrl(reply_message.getText())).into(((ImageView) replyView.findViewById(R.id.message_photo)));
                    }
                    break;
                    // Video previews take a frame from the local mp4 for the replied id. When that
                    // file is missing the frame is null, and setImageBitmap(null) leaves the image
                    // empty.
                    case 4: {
                        ((TextView) replyView.findViewById(R.id.message_text)).setText(R.string.video_message);
                        ((ImageView) replyView.findViewById(R.id.message_photo)).setImageBitmap(retriveVideoFrameFromVideo(getFullPath(reply_message.getId())));
                        replyView.findViewById(R.id.message_photo).setVisibility(View.VISIBLE);
                    }
                    break;
                    case 5: {
                        replyView.findViewById(R.id.message_photo).setVisibility(View.GONE);
                        ((TextView) replyView.findViewById(R.id.message_text)).setText(R.string.audio_message);
                    }
                    break;
                    // Contact replies show the name and number on two lines, or an empty text when
                    // the JSON cannot be parsed.
                    case 6: {
                        replyView.findViewById(R.id.message_photo).setVisibility(View.GONE);
                        ((TextView) replyView.findViewById(R.id.message_text)).setText(getContactNameAndMsisdn(reply_message.getText()));
                    }
                    break;
                    // A removed message shows the fixed removed text in red with no picture.
                    // replyView is inflated new each time, so the red color does not carry over to
                    // later previews.
                    case 10: {
                        ((TextView) replyView.findViewById(R.id.message_text)).setText(R.string.thisMessageIsRemoved);
                        ((TextView) replyView.findViewById(R.id.message_text)).setTextColor(context.getResources().getColor(R.color.colorRed));
                        replyView.findViewById(R.id.message_photo).setVisibility(View.GONE);
                    }
                    break;
                }

            } else {
                ((TextView) replyView.findViewById(R.id.message_author)).setText(R.string.unknown);
                ((TextView) replyView.findViewById(R.id.message_text)).setText(R.string.thisMessageIsRemoved);
                ((TextView) replyView.findViewById(R.id.message_text)).setTextColor(context.getResources().getColor(R.color.colorRed));
            }
            // The preview goes into the container on the sender's side: right for the current
            // user, left for everyone else.
            if (currentUser.getMsisdn().equals(message.getFrom())) {
                // Removing the child with id replyView before adding keeps a recycled row from
                // stacking previews, as long as that id is on the inflated preview's root.
                holder.right_message_reply.removeView(holder.right_message_reply.findViewById(R.id.replyView));
                holder.right_message_reply.addView(replyView);
                // The database is read again to get a final reference the click listener can
                // capture, and tapping the preview asks the callback to jump to the replied
                // message. When the replied message is not stored, no new click listener is set on
                // the container.
                if (db.checkMessage(message.getReply())) {
                    final Message reply_message = db.getMessage(message.getReply());
                    holder.right_message_reply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.onMessageSelected(reply_message);
                        }
                    });
                }
            } else {
                holder.left_message_reply.removeView(holder.left_message_reply.findViewById(R.id.replyView));
                holder.left_message_reply.addView(replyView);
                if (db.checkMessage(message.getReply())) {
                    final Message reply_message = db.getMessage(message.getReply());
                    holder.left_message_reply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.onMessageSelected(reply_message);
                        }
                    });
                }
            }
        }
        // The header shows the Today string when the message falls on the device's current day.
        // Otherwise it shows a two-digit day, short month name and four-digit year, using the
        // default locale and zone.
        if (isChanged) {
            holder.dateChanged.setVisibility(View.VISIBLE);
            String dayName;
            if (DateUtils.isToday(messageDate.getTime())) {
                dayName = context.getResources().getString(R.string.today);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
                dayName = simpleDateFormat.format(messageDate);
            }
            holder.dateChanged.setText(dayName);
        } else
            holder.dateChanged.setVisibility(View.GONE);

        // The generic menu opener for this message; it returns false, so the press is not
        // consumed. It is set on the row for text, photo, location and contact messages and, after
        // the type branches, on the text, image and contact views of both sides.
        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                viewOnclickListenerForOpeningDialog(message);
                return false;
            }
        };
        // Type 2 is a group event stored as JSON, with an action string and a payload object. Both
        // bubbles are hidden, and the centered notice text is built from the action and the member
        // map.
        if (message.getMessage_type() == 2) {
            // notification message.....
            holder.leftMessage.setVisibility(View.GONE);
            holder.rightMessage.setVisibility(View.GONE);
            holder.notification_message.setVisibility(View.VISIBLE);
            String jsonString = message.getText();
            JSONObject json;
            String action = "";
            // Any parse error or missing key goes to the catch below and leaves the notice with
            // whatever text it had from its last bind. An action with no case here sets no text
            // either.
            try {
                json = new JSONObject(jsonString);
                action = json.getString("action");
                switch (action) {
                    // CreateGroup: the user's own creation reads You created plus the group name;
                    // a known member uses the localized someOneCreatedGroupName string with their
                    // name and the group name; anyone else reads their msisdn, then created, then
                    // the group name.
                    case "CreateGroup": {
                        JSONObject payload = json.getJSONObject("payload");
                        String msisdn = payload.getString("msisdn");
                        String chatGroupName = payload.getString("chatGroupName");
                        String name = chatGroupName;
                        if (msisdn.equals(currentUser.getMsisdn())) {
                            name = "You created " + chatGroupName;
                            holder.notification_message.setText(name);
                        } else if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                            name = context.getString(R.string.someOneCreatedGroupName, group_member_msisdn_and_name_map.get(msisdn), chatGroupName);
                            holder.notification_message.setText(name);
                        } else {
                            name = msisdn + " created " + chatGroupName;
                            holder.notification_message.setText(name);
                        }
                    }
                    break;
                    // ChangeGroupName uses one localized string, filled with the member's name or,
                    // for an unknown sender, the raw msisdn.
                    case "ChangeGroupName": {
                        String name;
                        JSONObject payload = json.getJSONObject("payload");
                        String msisdn = payload.getString("msisdn");
                        String chatGroupName = payload.getString("chatGroupName");
                        if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                            name = context.getString(R.string.someOneRenamedGroupName, group_member_msisdn_and_name_map.get(msisdn), chatGroupName);
                            holder.notification_message.setText(name);
                        } else {
                            name = context.getString(R.string.someOneRenamedGroupName,msisdn,chatGroupName);
                            holder.notification_message.setText(name);
                        }
                    }
                    break;
                    // PauseGroup with status "1" picks the disabled wording; any other value picks
                    // the enabled wording. Only the disabled case for an unknown member uses an
                    // English sentence built in code.
                    case "PauseGroup": {
                       String name = "";
                        JSONObject payload = json.getJSONObject("payload");
                        String msisdn = payload.getString("msisdn");
                        String chatGroupStatus = payload.getString("chatGroupStatus");
                        if (chatGroupStatus.equals("1")) {
                            if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                                name = context.getString(R.string.SomeOnedisabledGroup, group_member_msisdn_and_name_map.get(msisdn));
                                holder.notification_message.setText(name);
                            } else {
                                name = msisdn + " disabled group";
                                holder.notification_message.setText(name);
                            }
                        } else {
                            if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                                name = context.getString(R.string.someOneEnabledGroup,group_member_msisdn_and_name_map.get(msisdn));
                                holder.notification_message.setText(name);
                            } else {
                                name = context.getString(R.string.someOneEnabledGroup,msisdn);
                                holder.notification_message.setText(name);
                            }
                        }
                    }
                    break;
                    // AddGroupPhoto uses the someOneChangedGroup string with the member's name or
                    // the raw msisdn.
                    case "AddGroupPhoto": {
                        JSONObject payload = json.getJSONObject("payload");
                        String msisdn = payload.getString("msisdn");
                        String text;
                        if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                            text =context.getString(R.string.someOneChangedGroup,group_member_msisdn_and_name_map.get(msisdn));
                            holder.notification_message.setText(text);
                        } else {
                            text =context.getString(R.string.someOneChangedGroup,msisdn);
                            holder.notification_message.setText(text);
                        }
                    }
                    break;
                    // AddUser reads added_msisdn rather than msisdn. A plus sign goes in front
                    // when the name shown, or the msisdn for an unknown member, is all digits.
                    case "AddUser": {
                        JSONObject payload = json.getJSONObject("payload");
                        String msisdn = payload.getString("added_msisdn");
                        String text = "joined  to group";
                        if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                            text = group_member_msisdn_and_name_map.get(msisdn) + " " + text;
                            // For a known member, the digits check runs on the map name; for an
                            // unknown member it runs on the msisdn in the else branch.
                            if (group_member_msisdn_and_name_map.get(msisdn).matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);
                        } else {
                            text = msisdn + " " + text;
                            if (msisdn.matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);
                        }

                    }
                    break;
                    // RemoveUser reads removed_msisdn, and the known member's name or the raw
                    // msisdn is put before the fixed English ending.
                    case "RemoveUser": {
                        JSONObject payload = json.getJSONObject("payload");
                        String msisdn = payload.getString("removed_msisdn");
                        String text = " were removed from group";
                        if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                            text = group_member_msisdn_and_name_map.get(msisdn) + text;
                            if (group_member_msisdn_and_name_map.get(msisdn).matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);
                        } else {
                            text = msisdn + " were removed from group";
                            if (msisdn.matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);
                        }

                    }
                    break;
                    // SetAdmin reads admin_msisdn and applies the same name and plus-sign rules as
                    // the other member events.
                    case "SetAdmin": {
                        JSONObject payload = json.getJSONObject("payload");
                        String msisdn = payload.getString("admin_msisdn");
                        String text = " is admin now";
                        if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                            text = group_member_msisdn_and_name_map.get(msisdn) + text;
                            if (group_member_msisdn_and_name_map.get(msisdn).matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);
                        } else {
                            text = msisdn + " is admin now";
                            if (msisdn.matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);
                        }
                    }
                    break;
                    // RemoveAdmin reads removed_msisdn, the same key RemoveUser uses.
                    case "RemoveAdmin": {
                        JSONObject payload = json.getJSONObject("payload");
                        String msisdn = payload.getString("removed_msisdn");
                        String text = " is not admin";
                        if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                            text = group_member_msisdn_and_name_map.get(msisdn) + text;
                            if (group_member_msisdn_and_name_map.get(msisdn).matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);
                        } else {
                            text = msisdn + " is not admin";
                            if (msisdn.matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);

                        }
                    }
                    break;
                    // Traced for msisdn 12345 with no map entry: text becomes 12345 left group,
                    // the digits pattern matches, and the notice reads +12345 left group.
                    case "LeaveGroup":
                        JSONObject payload = json.getJSONObject("payload");
                        String msisdn = payload.getString("msisdn");
                        String text = " left group";
                        if (group_member_msisdn_and_name_map.containsKey(msisdn)) {
                            text = group_member_msisdn_and_name_map.get(msisdn) + text;
                            if (group_member_msisdn_and_name_map.get(msisdn).matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);
                        } else {
                            text = msisdn + " left group";
                            if (msisdn.matches(pattern))
                                text = "+" + text;
                            holder.notification_message.setText(text);

                        }
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.getMessage_type() == -1) {
            holder.leftMessage.setVisibility(View.GONE);
            holder.rightMessage.setVisibility(View.GONE);
            holder.notification_message.setVisibility(View.VISIBLE);
            holder.notification_message.setText(message.getText());
        } else {
            // Every other type is a chat bubble. Which side it uses depends only on whether the
            // sender equals the current user's msisdn.
            holder.notification_message.setVisibility(View.GONE);
            if (message.getFrom().equals(currentUser.getMsisdn())) {
                holder.leftMessage.setVisibility(View.GONE);
                holder.rightMessage.setVisibility(View.VISIBLE);
                // Each type branch sets all six content views of the right bubble, showing one and
                // hiding the rest, so a recycled row shows only the one for this type. A type with
                // no branch hides the whole right bubble.
                if (message.getMessage_type() == 0) {
                    holder.right_imgMsg.setVisibility(View.GONE);
                    holder.right_txtMsg.setVisibility(View.VISIBLE);
                    holder.right_contact_message_holder.setVisibility(View.GONE);
                    holder.right_removed_message.setVisibility(View.GONE);
                    holder.rightAudioMessageHolder.setVisibility(View.GONE);
                    holder.rightVideoMessageHolder.setVisibility(View.GONE);
                    holder.right_txtMsg.setText(message.getText());
                    // Text rows open the generic menu on a long press anywhere in the row.
                    convertView.setOnLongClickListener(longClickListener);
                } else if (message.getMessage_type() == 1) {
                    holder.right_txtMsg.setVisibility(View.GONE);
                    holder.right_imgMsg.setVisibility(View.VISIBLE);
                    holder.right_contact_message_holder.setVisibility(View.GONE);
                    holder.rightAudioMessageHolder.setVisibility(View.GONE);
                    holder.right_removed_message.setVisibility(View.GONE);
                    holder.rightVideoMessageHolder.setVisibility(View.GONE);
                    // The photo URL is built from the photo base, the current user's msisdn, uuid
                    // and the message id. The viewer and the menus build the same form.
                    String photoUrl = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                    Log.d(TAG, "getView: photo " + message.getId());
                    Glide.with(context).load(photoUrl).into(holder.right_imgMsg);
                    convertView.setOnLongClickListener(longClickListener);
                } else if (message.getMessage_type() == 3) {
                    holder.right_txtMsg.setVisibility(View.GONE);
                    holder.right_imgMsg.setVisibility(View.VISIBLE);
                    holder.right_contact_message_holder.setVisibility(View.GONE);
                    holder.rightAudioMessageHolder.setVisibility(View.GONE);
                    holder.right_removed_message.setVisibility(View.GONE);
                    holder.rightVideoMessageHolder.setVisibility(View.GONE);
                    // Location messages store coordinate text, which becomes the static map
                    // request and is shown in the same image view as photos. Tapping it opens the
                    // map instead of the viewer.
                    String photoUrl = staticMapUrl(message.getText());
                    Glide.with(context).load(photoUrl).into(holder.right_imgMsg);
                    convertView.setOnLongClickListener(longClickListener);
                } else if (message.getMessage_type() == 10) {
                    holder.right_txtMsg.setVisibility(View.GONE);
                    holder.right_imgMsg.setVisibility(View.GONE);
                    holder.rightAudioMessageHolder.setVisibility(View.GONE);
                    holder.right_contact_message_holder.setVisibility(View.GONE);
                    holder.rightVideoMessageHolder.setVisibility(View.GONE);
                    holder.right_removed_message.setVisibility(View.VISIBLE);
                    // A removed message offers no menu (the row may still hold an earlier message's).
                    convertView.setLongClickable(false);
                } else if (message.getMessage_type() == 6) {
                    holder.right_txtMsg.setVisibility(View.GONE);
                    holder.right_imgMsg.setVisibility(View.GONE);
                    holder.rightAudioMessageHolder.setVisibility(View.GONE);
                    holder.rightVideoMessageHolder.setVisibility(View.GONE);
                    holder.right_contact_message_holder.setVisibility(View.VISIBLE);
                    holder.right_removed_message.setVisibility(View.GONE);
                    // Contact messages carry JSON with name and msisdn. If it fails to parse, the
                    // name and number views keep what they showed before.
                    String msisdn, name, jsonString;
                    JSONObject json;
                    try {
                        jsonString = message.getText();
                        json = new JSONObject(jsonString);
                        name = json.getString("name");
                        msisdn = json.getString("msisdn");
                        holder.right_contact_message_name.setText(name);
                        holder.right_contact_message_msisdn.setText(msisdn);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The JSON is parsed again on each tap rather than kept from the bind, and
                    // then the user is offered a call or saving the contact.
                    holder.right_contact_message_holder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                Log.d(TAG, "onClick: clicked");
                                JSONObject json;
                                String msisdn, name;
                                json = new JSONObject(message.getText());
                                msisdn = json.getString("msisdn");
                                name = json.getString("name");
                                askForCallOrAddContact(msisdn, name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    convertView.setOnLongClickListener(longClickListener);
                } else if (message.getMessage_type() == 4) {
                    holder.right_removed_message.setVisibility(View.GONE);
                    holder.right_txtMsg.setVisibility(View.GONE);
                    holder.rightAudioMessageHolder.setVisibility(View.GONE);
                    holder.right_imgMsg.setVisibility(View.GONE);
                    holder.right_contact_message_holder.setVisibility(View.GONE);
                    holder.rightVideoMessageHolder.setVisibility(View.VISIBLE);
                    holder.rightVideoThumbImage.setLongClickable(true);
                    View.OnLongClickListener videoMessageLongClickListener = null;
                    // Status [-2] is drawn as an upload in progress: the local file's first frame,
                    // a spinner, and a menu that offers only delete.
                    if (message.getStatus().equals("[-2]")) {
                        holder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                        holder.rightVideoPlayBtn.setVisibility(View.GONE);
                        holder.rightVideoUploadBtn.setVisibility(View.GONE);
                        holder.rightVideoDownloadBtn.setVisibility(View.GONE);
                        holder.rightVideoProgressBar.setVisibility(View.VISIBLE);
                        String videoPath = getFullPath(message.getId());
                        Bitmap bitmap = retriveVideoFrameFromVideo(videoPath);
                        // A null frame clears the thumbnail instead of leaving an image from an
                        // earlier message.
                        holder.rightVideoThumbImage.setImageBitmap(bitmap);
                        videoMessageLongClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                alertForUploadingAudioAndVideoMessage(message);
                                return false;
                            }
                        };
                    } else if (message.getStatus().equals("[-5]")) {
                        Glide.with(context)
                                .load(R.drawable.video)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.rightVideoThumbImage);
                        holder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                        holder.rightVideoPlayBtn.setVisibility(View.GONE);
                        holder.rightVideoUploadBtn.setVisibility(View.GONE);
                        holder.rightVideoDownloadBtn.setVisibility(View.GONE);
                        holder.rightVideoProgressBar.setVisibility(View.VISIBLE);
                        videoMessageLongClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                alertForDownloadingAudioAndVideoMessage(message);
                                return false;
                            }
                        };
                    } else if (message.getStatus().equals("[-1]")) {
                        holder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                        holder.rightVideoPlayBtn.setVisibility(View.GONE);
                        holder.rightVideoUploadBtn.setVisibility(View.VISIBLE);
                        holder.rightVideoDownloadBtn.setVisibility(View.GONE);
                        holder.rightVideoProgressBar.setVisibility(View.GONE);
                        String videoPath = getFullPath(message.getId());
                        Bitmap bitmap = retriveVideoFrameFromVideo(videoPath);
                        holder.rightVideoThumbImage.setImageBitmap(bitmap);
                        holder.rightVideoUploadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                VideoSenderUtil videoSenderUtil = new VideoSenderUtil();
                                videoSenderUtil.resendVideo(message);
                            }
                        });
                        videoMessageLongClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                alertForNotUploadedAudioAndVideoMessage(message);
                                return false;
                            }
                        };
                    } else {
                        // Any other status shows the finished video. Whether the mp4 exists under
                        // getDirectory decides between the download button and the play button.
                        final VideoDownloaderUtil videoDownloaderUtil = new VideoDownloaderUtil();
                        if (!videoDownloaderUtil.checkVideoExist(message.getId())) {
                            Glide.with(context)
                                    .load(R.drawable.video)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(holder.rightVideoThumbImage);
                            holder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                            holder.rightVideoPlayBtn.setVisibility(View.GONE);
                            holder.rightVideoUploadBtn.setVisibility(View.GONE);
                            holder.rightVideoDownloadBtn.setVisibility(View.VISIBLE);
                            holder.rightVideoProgressBar.setVisibility(View.GONE);
                            // Starts the download through VideoDownloaderUtil. This adapter does
                            // not change the row itself afterwards.
                            holder.rightVideoDownloadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    videoDownloaderUtil.downloadVideo(message);
                                }
                            });
                            videoMessageLongClickListener = new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    alertForNotExistedAudioAndVideoMessage(message);
                                    return false;
                                }
                            };
                        } else {
                            holder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                            holder.rightVideoPlayBtn.setVisibility(View.VISIBLE);
                            holder.rightVideoUploadBtn.setVisibility(View.GONE);
                            holder.rightVideoDownloadBtn.setVisibility(View.GONE);
                            holder.rightVideoProgressBar.setVisibility(View.GONE);
                            String videoPath = getFullPath(message.getId());
                            Bitmap bitmap = retriveVideoFrameFromVideo(videoPath);
                            holder.rightVideoThumbImage.setImageBitmap(bitmap);
                            holder.rightVideoPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("file://" + getFullPath(message.getId())));
                                    intent.setDataAndType(Uri.parse("file://" + getFullPath(message.getId())), "video/mp4");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            });
                            // Finished videos get the full long-press menu (forward, delete,
                            // reply), built by alertForAudioAndVideoMessage.
                            videoMessageLongClickListener = alertForAudioAndVideoMessage(message);
                        }
                    }
                    // Each of the five branches assigns a listener, so the thumbnail and the row
                    // both get the menu for the current status.
                    if (videoMessageLongClickListener != null) {
                        holder.rightVideoThumbImage.setOnLongClickListener(videoMessageLongClickListener);
                        convertView.setOnLongClickListener(videoMessageLongClickListener);
                    }
                } else if (message.getMessage_type() == 5) {
                    holder.right_txtMsg.setVisibility(View.GONE);
                    holder.right_imgMsg.setVisibility(View.GONE);
                    holder.rightVideoMessageHolder.setVisibility(View.GONE);
                    holder.right_contact_message_holder.setVisibility(View.GONE);
                    holder.right_removed_message.setVisibility(View.GONE);
                    holder.rightAudioMessageHolder.setVisibility(View.VISIBLE);
                    holder.rightAudioMessageHolder.setLongClickable(true);
                    View.OnLongClickListener audioMessageLongClickListener = null;
                    // Upload in progress: the cancel button asks AppController to cancel pending
                    // requests tagged with this message's id.
                    if (message.getStatus().equals("[-2]")) {
                        holder.rightAudioPlayBtn.setVisibility(View.GONE);
                        holder.rightAudioDownloadBtn.setVisibility(View.GONE);
                        holder.rightAudioPauseBtn.setVisibility(View.GONE);
                        holder.rightAudioCancelBtn.setVisibility(View.VISIBLE);
                        holder.rightAudioUploadBtn.setVisibility(View.GONE);
                        holder.rightAudioProgressBar.setVisibility(View.VISIBLE);
                        holder.rightAudioCancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.e(TAG, "onClick: audio sending is cancelled");
                                AppController.getInstance().cancelPendingRequests(message.getId());
                            }
                        });
                        audioMessageLongClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                alertForUploadingAudioAndVideoMessage(message);
                                return false;
                            }
                        };
                    } else if (message.getStatus().equals("[-1]")) {
                        holder.rightAudioPlayBtn.setVisibility(View.GONE);
                        holder.rightAudioCancelBtn.setVisibility(View.GONE);
                        holder.rightAudioDownloadBtn.setVisibility(View.GONE);
                        holder.rightAudioPauseBtn.setVisibility(View.GONE);
                        holder.rightAudioUploadBtn.setVisibility(View.VISIBLE);
                        holder.rightAudioProgressBar.setVisibility(View.GONE);
                        holder.rightAudioUploadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AudioSenderUtil audioSenderUtil = new AudioSenderUtil();
                                audioSenderUtil.resendAudio(message);
                            }
                        });
                        audioMessageLongClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                alertForNotUploadedAudioAndVideoMessage(message);
                                return false;
                            }
                        };
                    } else {
                        // Any other status counts as uploaded: play controls when the audio file
                        // is stored locally, a download button otherwise.
                        final AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
                        if (audioDownloaderUtil.checkAudioExist(message.getId())) {
                            Log.e(TAG, "getView: exisssssst");
                            holder.rightAudioPlayBtn.setVisibility(View.VISIBLE);
                            holder.rightAudioCancelBtn.setVisibility(View.GONE);
                            holder.rightAudioUploadBtn.setVisibility(View.GONE);
                            holder.rightAudioProgressBar.setVisibility(View.GONE);
                            holder.rightAudioDownloadBtn.setVisibility(View.GONE);
                            holder.rightAudioPauseBtn.setVisibility(View.GONE);
                            // A final alias so the listeners can reach this row's holder as it was
                            // at bind time.
                            final ViewHolder viewHolder = holder;
                            holder.rightAudioPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Play runs in this order: pause whatever is playing, load the
                                    // new file only if the message differs from the one loaded,
                                    // return the old row to idle, record this row, then prepare
                                    // asynchronously; onPrepared then calls startMedia. Example:
                                    // with A playing, tapping B resets the player, sets B's file,
                                    // resets A's row and prepares B.
                                    Message oldMessage = currentPlayingMessage;
                                    currentPlayingMessage = message;
                                    try {
                                        mediaPlayer.pause();
                                        if (oldMessage == null || !oldMessage.getId().equals(currentPlayingMessage.getId())) {
                                            // reset is needed before setDataSource on a player
                                            // that already has a source, because MediaPlayer
                                            // throws IllegalStateException otherwise.
                                            mediaPlayer.reset();
                                            mediaPlayer.setDataSource(new AudioDownloaderUtil().getFullPath(message.getId()));
                                        }
                                        if (currentPlayingAudioViewHolder != null && oldMessage != null) {
                                            resetView(currentPlayingAudioViewHolder, oldMessage);
                                        }
                                        currentPlayingAudioViewHolder = viewHolder;
                                        // prepareAsync returns at once. An error from any step in
                                        // this block goes to the catch, and the row is still
                                        // redrawn below.
                                        mediaPlayer.prepareAsync();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // currentPlayingMessage is already this message, so resetView
                                    // shows pause and enables the seek bar before the clip
                                    // actually starts.
                                    resetView(viewHolder, message);
                                    // Seeking reacts only to the user's drag. The bar's units are
                                    // milliseconds because startMedia sets its max to the
                                    // duration, so dragging to 30000 seeks to 30 s and shows
                                    // 00:30.
                                    viewHolder.rightAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            if (fromUser) {
                                                mediaPlayer.seekTo(progress);
                                                updateTimer(message, mediaPlayer.getCurrentPosition() / 1000);
                                            }
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {

                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {

                                        }
                                    });
                                    // The loop of the message played before ends here, so only one ticks.
                                    handler.removeCallbacks(runnable);
                                    // The new ticker updates the bar and time while the player is
                                    // playing, and it reposts every 100 ms even when nothing
                                    // plays, until removeCallbacks stops it. An exception skips
                                    // the repost and ends the loop. startMedia posts whatever
                                    // runnable is stored, so it must be assigned before onPrepared
                                    // runs.
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                                    updateTimer(message, mediaPlayer.getCurrentPosition() / 1000);
                                                }
                                                handler.postDelayed(this, 100);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    };
                                }
                            });
                            // Pause unloads the clip completely: reset drops the source and
                            // currentPlayingMessage becomes null, so the next play loads the file
                            // again and starts from the beginning.
                            holder.rightAudioPauseBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    currentPlayingMessage = null;
                                    mediaPlayer.pause();
                                    mediaPlayer.reset();
                                    handler.removeCallbacks(runnable);
                                    resetView(viewHolder, message);
                                }
                            });
                            // Draws the idle or playing look for this bind. A row scrolled back
                            // into view for the playing clip shows pause and takes over the ticks.
                            resetView(holder, message);
                            audioMessageLongClickListener = alertForAudioAndVideoMessage(message);

                        } else {
                            Log.e(TAG, "getView: not exissssst");
                            holder.rightAudioPlayBtn.setVisibility(View.GONE);
                            holder.rightAudioCancelBtn.setVisibility(View.GONE);
                            holder.rightAudioUploadBtn.setVisibility(View.GONE);
                            holder.rightAudioProgressBar.setVisibility(View.GONE);
                            holder.rightAudioPauseBtn.setVisibility(View.GONE);
                            holder.rightAudioDownloadBtn.setVisibility(View.VISIBLE);
                            holder.rightAudioDownloadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
                                    audioDownloaderUtil.downloadAudio(message);
                                }
                            });
                            audioMessageLongClickListener = new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    alertForNotExistedAudioAndVideoMessage(message);
                                    return false;
                                }
                            };
                        }
                    }
                    if (audioMessageLongClickListener != null) {
                        holder.rightAudioMessageHolder.setOnLongClickListener(audioMessageLongClickListener);
                        convertView.setOnLongClickListener(audioMessageLongClickListener);
                    }
                } else
                    holder.rightMessage.setVisibility(View.GONE);

                // Outgoing status icon: [-1], [-2], [-6] and [-5] show not sent, [0] shows sent,
                // and any other value shows read.
                if (message.getStatus().equals("[-1]") || message.getStatus().equals("[-2]") || message.getStatus().equals("[-6]") || message.getStatus().equals("[-5]"))
                    showMessageStatusIcon(holder, -1);
                else if (message.getStatus().equals("[0]")) {
                    showMessageStatusIcon(holder, 0);
                } else
                    showMessageStatusIcon(holder, 1);
                // Format the stored timestamp into a readable String using method.

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                // Uses HH:mm in the device's default zone. If parsing failed earlier, this is the
                // current time.
                String time = simpleDateFormat.format(messageDate);
                holder.right_msgTime.setText(time);

                // The listener is set for every outgoing type but acts only on photos, which open
                // the viewer, and locations, which open the map labelled You.
                holder.right_imgMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.getMessage_type() == 1) {
                            String imagePath = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                            viewImage(imagePath, message);
                        } else if (message.getMessage_type() == 3)
                            open_map(message.getText(), "You");
                    }
                });
            } else if (!message.getFrom().equals(currentUser.getMsisdn())) {
                // Incoming rows get a sender label: +msisdn when the sender has no map entry,
                // +name when the map name is all digits, otherwise the name. A sender 12345 with
                // no entry reads +12345.
                holder.leftMessage.setVisibility(View.VISIBLE);
                holder.rightMessage.setVisibility(View.GONE);
                if (group_member_msisdn_and_name_map.get(message.getFrom()) == null)
                    holder.left_message_sender.setText("+"+message.getFrom());
                else if (group_member_msisdn_and_name_map.get(message.getFrom()).matches(pattern))
                    holder.left_message_sender.setText("+" + group_member_msisdn_and_name_map.get(message.getFrom()));
                else
                    holder.left_message_sender.setText(group_member_msisdn_and_name_map.get(message.getFrom()));
                // The left branches follow the same rule as the right: each sets all six content
                // views, and a type with no branch hides the whole left bubble.
                if (message.getMessage_type() == 0) {
                    holder.left_imgMsg.setVisibility(View.GONE);
                    holder.left_txtMsg.setVisibility(View.VISIBLE);
                    holder.left_contact_message_holder.setVisibility(View.GONE);
                    holder.leftAudioMessageHolder.setVisibility(View.GONE);
                    holder.leftVideoMessageHolder.setVisibility(View.GONE);
                    holder.left_txtMsg.setText(message.getText());
                    holder.left_removed_message.setVisibility(View.GONE);
                    convertView.setOnLongClickListener(longClickListener);
                } else if (message.getMessage_type() == 1) {
                    holder.left_txtMsg.setVisibility(View.GONE);
                    holder.left_imgMsg.setVisibility(View.VISIBLE);
                    holder.left_contact_message_holder.setVisibility(View.GONE);
                    holder.leftVideoMessageHolder.setVisibility(View.GONE);
                    holder.left_removed_message.setVisibility(View.GONE);
                    holder.leftAudioMessageHolder.setVisibility(View.GONE);
                    String imagePath = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();

                    Log.d(TAG, "getView: photo " + message.getId());

                    // The URL uses the current user's msisdn, not the sender's, in the same form
                    // as outgoing photos.
                    Glide.with(context).load(imagePath).into(holder.left_imgMsg);
                    convertView.setOnLongClickListener(longClickListener);

                } else if (message.getMessage_type() == 3) {
                    holder.left_txtMsg.setVisibility(View.GONE);
                    holder.left_imgMsg.setVisibility(View.VISIBLE);
                    holder.left_contact_message_holder.setVisibility(View.GONE);
                    holder.leftVideoMessageHolder.setVisibility(View.GONE);
                    String imagePath = staticMapUrl(message.getText());
                    holder.left_removed_message.setVisibility(View.GONE);
                    holder.leftAudioMessageHolder.setVisibility(View.GONE);
                    Glide.with(context).load(imagePath).into(holder.left_imgMsg);
                    convertView.setOnLongClickListener(longClickListener);
                } else if (message.getMessage_type() == 10) { // type 10 for removed message
                    holder.left_txtMsg.setVisibility(View.GONE);
                    holder.left_imgMsg.setVisibility(View.GONE);
                    holder.leftVideoMessageHolder.setVisibility(View.GONE);
                    holder.left_contact_message_holder.setVisibility(View.GONE);
                    holder.left_removed_message.setVisibility(View.VISIBLE);
                    holder.leftAudioMessageHolder.setVisibility(View.GONE);
                    // A removed message offers no menu (the row may still hold an earlier message's).
                    convertView.setLongClickable(false);
                } else if (message.getMessage_type() == 6) { // type 6 for contact
                    holder.left_txtMsg.setVisibility(View.GONE);
                    holder.left_imgMsg.setVisibility(View.GONE);
                    holder.leftVideoMessageHolder.setVisibility(View.GONE);
                    holder.left_contact_message_holder.setVisibility(View.VISIBLE);
                    holder.left_removed_message.setVisibility(View.GONE);
                    holder.leftAudioMessageHolder.setVisibility(View.GONE);
                    String msisdn, name, jsonString;
                    JSONObject json;
                    try {
                        jsonString = message.getText();
                        json = new JSONObject(jsonString);
                        name = json.getString("name");
                        msisdn = json.getString("msisdn");
                        holder.left_contact_message_name.setText(name);
                        holder.left_contact_message_msisdn.setText(msisdn);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    holder.left_contact_message_holder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                Log.d(TAG, "onClick: clicked");
                                JSONObject json;
                                String msisdn, name;
                                json = new JSONObject(message.getText());
                                msisdn = json.getString("msisdn");
                                name = json.getString("name");
                                askForCallOrAddContact(msisdn, name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    convertView.setOnLongClickListener(longClickListener);
                } else if (message.getMessage_type() == 4) { // type 4 for video
                    holder.left_txtMsg.setVisibility(View.GONE);
                    holder.left_imgMsg.setVisibility(View.GONE);
                    holder.left_contact_message_holder.setVisibility(View.GONE);
                    holder.leftAudioMessageHolder.setVisibility(View.GONE);
                    holder.leftVideoMessageHolder.setVisibility(View.VISIBLE);
                    holder.left_removed_message.setVisibility(View.GONE);
                    holder.leftVideoThumbImage.setLongClickable(true);
                    View.OnLongClickListener videoMessageLongClickListener = null;
                    if (message.getStatus().equals("[-5]")) {
                        Glide.with(context)
                                .load(R.drawable.video)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.leftVideoThumbImage);
                        holder.leftVideoPlayBtn.setVisibility(View.GONE);
                        holder.leftVideoThumbImage.setVisibility(View.VISIBLE);
                        holder.leftVideoDownloadBtn.setVisibility(View.GONE);
                        holder.leftVideoProgressBar.setVisibility(View.VISIBLE);
                        videoMessageLongClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                alertForDownloadingAudioAndVideoMessage(message);
                                return false;
                            }
                        };
                    } else {
                        final VideoDownloaderUtil videoDownloaderUtil = new VideoDownloaderUtil();
                        if (!videoDownloaderUtil.checkVideoExist(message.getId())) {
                            Glide.with(context)
                                    .load(R.drawable.video)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(holder.leftVideoThumbImage);
                            holder.leftVideoPlayBtn.setVisibility(View.GONE);
                            holder.leftVideoThumbImage.setVisibility(View.VISIBLE);
                            holder.leftVideoDownloadBtn.setVisibility(View.VISIBLE);
                            holder.leftVideoProgressBar.setVisibility(View.GONE);
                            holder.leftVideoDownloadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    videoDownloaderUtil.downloadVideo(message);
                                }
                            });
                            videoMessageLongClickListener = new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    alertForNotExistedAudioAndVideoMessage(message);
                                    return false;
                                }
                            };
                        } else {
                            holder.leftVideoPlayBtn.setVisibility(View.VISIBLE);
                            holder.leftVideoThumbImage.setVisibility(View.VISIBLE);
                            holder.leftVideoDownloadBtn.setVisibility(View.GONE);
                            holder.leftVideoProgressBar.setVisibility(View.GONE);
                            String videoPath = getFullPath(message.getId());
                            Bitmap bitmap = retriveVideoFrameFromVideo(videoPath);
                            holder.leftVideoThumbImage.setImageBitmap(bitmap);
                            holder.leftVideoPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "onClick: " + Uri.parse("file://" + getFullPath(message.getId())));
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("file://" + getFullPath(message.getId())));
                                    intent.setDataAndType(Uri.parse("file://" + getFullPath(message.getId())), "video/mp4");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            });
                            videoMessageLongClickListener = alertForAudioAndVideoMessage(message);
                        }
                    }
                    if (videoMessageLongClickListener != null) {
                        holder.leftVideoThumbImage.setOnLongClickListener(videoMessageLongClickListener);
                        convertView.setOnLongClickListener(videoMessageLongClickListener);
                    }
                } else if (message.getMessage_type() == 5) {
                    holder.left_txtMsg.setVisibility(View.GONE);
                    holder.leftVideoMessageHolder.setVisibility(View.GONE);
                    holder.left_contact_message_holder.setVisibility(View.GONE);
                    holder.left_imgMsg.setVisibility(View.GONE);
                    holder.left_removed_message.setVisibility(View.GONE);
                    holder.leftAudioMessageHolder.setVisibility(View.VISIBLE);
                    holder.leftAudioMessageHolder.setLongClickable(true);
                    View.OnLongClickListener audioMessageLongClickListener = null;
                    // At [-5] only the spinner shows; play and download stay hidden until the
                    // status changes.
                    if (message.getStatus().equals("[-5]")) {
                        holder.leftAudioPlayBtn.setVisibility(View.GONE);
                        holder.leftAudioDownloadBtn.setVisibility(View.GONE);
                        holder.leftAudioPauseBtn.setVisibility(View.GONE);
                        holder.leftAudioProgressBar.setVisibility(View.VISIBLE);
                        audioMessageLongClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                alertForDownloadingAudioAndVideoMessage(message);
                                return false;
                            }
                        };
                    } else {
                        final AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
                        if (audioDownloaderUtil.checkAudioExist(message.getId())) {
                            holder.leftAudioPlayBtn.setVisibility(View.VISIBLE);
                            holder.leftAudioDownloadBtn.setVisibility(View.GONE);
                            holder.leftAudioProgressBar.setVisibility(View.GONE);
                            holder.leftAudioPauseBtn.setVisibility(View.GONE);
                            final ViewHolder viewHolder = holder;
                            holder.leftAudioPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Message oldMessage = currentPlayingMessage;
                                    currentPlayingMessage = message;
                                    try {
                                        mediaPlayer.pause();
                                        // A new source is loaded only when the tapped message
                                        // differs from the one loaded. After pause or completion
                                        // the loaded message is null, so the file is loaded again.
                                        if (oldMessage == null || !oldMessage.getId().equals(currentPlayingMessage.getId())) {
                                            mediaPlayer.reset();
                                            mediaPlayer.setDataSource(new AudioDownloaderUtil().getFullPath(message.getId()));
                                        }
                                        if (currentPlayingAudioViewHolder != null && oldMessage != null) {
                                            resetView(currentPlayingAudioViewHolder, oldMessage);
                                        }
                                        currentPlayingAudioViewHolder = viewHolder;
                                        mediaPlayer.prepareAsync();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // resetView and startMedia pick the left controls because they
                                    // choose the side from the sender, matching where this bubble
                                    // was placed.
                                    resetView(viewHolder, message);
                                    viewHolder.leftAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            if (fromUser) {
                                                mediaPlayer.seekTo(progress);
                                                updateTimer(message, mediaPlayer.getCurrentPosition() / 1000);
                                            }
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {

                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {

                                        }
                                    });
                                    // The loop of the message played before ends here, so only one ticks.
                                    handler.removeCallbacks(runnable);
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                                    updateTimer(message, mediaPlayer.getCurrentPosition() / 1000);
                                                }
                                                handler.postDelayed(this, 100);
                                            } catch (Exception ignored) {

                                            }
                                        }
                                    };

                                }
                            });
                            holder.leftAudioPauseBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    currentPlayingMessage = null;
                                    mediaPlayer.pause();
                                    mediaPlayer.reset();
                                    handler.removeCallbacks(runnable);
                                    resetView(viewHolder, message);
                                }
                            });
                            resetView(holder, message);
                            audioMessageLongClickListener = alertForAudioAndVideoMessage(message);

                        } else {
                            holder.leftAudioPlayBtn.setVisibility(View.GONE);
                            holder.leftAudioDownloadBtn.setVisibility(View.VISIBLE);
                            holder.leftAudioProgressBar.setVisibility(View.GONE);
                            holder.leftAudioPauseBtn.setVisibility(View.GONE);
                            holder.leftAudioDownloadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
                                    audioDownloaderUtil.downloadAudio(message);
                                }
                            });
                            audioMessageLongClickListener = new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    alertForNotExistedAudioAndVideoMessage(message);
                                    return false;
                                }
                            };

                        }
                    }

                    if (audioMessageLongClickListener != null) {
                        holder.leftAudioMessageHolder.setOnLongClickListener(audioMessageLongClickListener);
                        convertView.setOnLongClickListener(audioMessageLongClickListener);

                    }
                } else
                    holder.leftMessage.setVisibility(View.GONE);

                // Each bind of an incoming message still at status [0] reports it seen through the
                // callback. The report repeats on later binds until the status stored in the list
                // changes.
                if (message.getStatus().equals("[0]")) {
                    callback.sendSeen(message.getId());
                }
                // Format the stored timestamp into a readable String using method.

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                String time = simpleDateFormat.format(messageDate);
                holder.left_msgTime.setText(time);

                // Left images open the viewer for photos, or the map labelled with the sender's
                // map name for locations. A sender with no map entry gives a null label.
                holder.left_imgMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.getMessage_type() == 1) {
                            String imagePath = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                            viewImage(imagePath, message);
                        } else if (message.getMessage_type() == 3)
                            open_map(message.getText(), group_member_msisdn_and_name_map.get(message.getFrom()));
                    }
                });
            }
        }
        // Runs after the type branches and replaces any listener these views had, including the
        // ones set on the text views when the row was created.
        holder.left_txtMsg.setOnLongClickListener(longClickListener);
        holder.left_imgMsg.setOnLongClickListener(longClickListener);
        holder.left_contact_message_holder.setOnLongClickListener(longClickListener);
        holder.right_txtMsg.setOnLongClickListener(longClickListener);
        holder.right_imgMsg.setOnLongClickListener(longClickListener);
        holder.right_contact_message_holder.setOnLongClickListener(longClickListener);

        // Storing the holder lets the next getView for this recycled row skip the lookups.
        convertView.setTag(holder);
        return convertView;
    }


    /**
     * Opens the menu that matches the message: text, contact, or the shared photo-and-location
     * menu. Status [-1] picks the shorter not-sent menu, which has no reply item. Any other type
     * opens nothing here.
     */
    public void viewOnclickListenerForOpeningDialog(Message message) {

        if (message.getMessage_type() == 0) {
            if (message.getStatus().equals("[-1]")) {
                alertForNotSentTextMessage(message);
            } else {
                alertForSentTextMessage(message);
            }
        } else if (message.getMessage_type() == 6) {
            if (message.getStatus().equals("[-1]")) {
                alertForNotSentContactMessage(message);
            } else {
                alertForSentContactMessage(message);
            }
        } else if (message.getMessage_type() == 1 || message.getMessage_type() == 3) {
            if (message.getStatus().equals("[-1]")) {
                alertForNotSentLocationAndImageMessage(message);
            } else {
                alertForSentLocationAndImageMessage(message);
            }
        }

    }


    // Returns true when the two dates fall on different days.
    private boolean isDateChanged(Date date1, Date date2) {
        // The calendars use the default zone, so the day boundary is the device's local midnight
        // even though the times were parsed as UTC. Messages at 23:50 and 00:05 local time differ
        // in day of month, so a header appears; comparing month and year as well catches equal day
        // numbers in different months.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean sameMonth = calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        boolean sameDay = calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
        System.out.println((!sameDay || !sameMonth || !sameYear) + "   is date changed");
        return (!sameDay || !sameMonth || !sameYear);
    }

    /**
     * Puts loc in as the map center and as a red marker labelled C, at zoom 17 and 640x400 with
     * scale 2, which doubles the pixels to 1280x800. loc is inserted without encoding, so it must
     * already be URL-safe coordinate text such as 1.5,2.5.
     */
    public String staticMapUrl(String loc) {
        return "https://maps.googleapis.com/maps/api/staticmap?center=" +
                loc +
                "&zoom=17&size=640x400&scale=2&maptype=roadmap&markers=color:red%7Clabel:C%7C" +
                loc + "&key=YOUR_API_KEY";
    }

    /**
     * Builds a geo: URI centered on loc, with a query that labels the pin with mname in
     * parentheses, so loc must be latitude,longitude text. For loc 1.5,2.5 and mname You, the URI
     * is geo:1.5,2.5?q=1.5,2.5(You).
     */
    public void open_map(String loc, String mname) {
        Uri gmmIntentUri = null;
        try {
            gmmIntentUri = Uri.parse("geo:" +
                    loc + "?q=" + loc + "("
                    + mname + ")");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Any app that handles geo: URIs can open this. NEW_TASK lets context be something other
        // than an Activity.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mapIntent);


    }

    /**
     * Opens ImageViewerActivity with the image URL, whether the current user sent it, a flag
     * marking it as a chat message, the sender's map name or raw msisdn, the raw timestamp string
     * and the message id.
     */
    public void viewImage(String imagePath, Message message) {
        Boolean isMe = false;
        if (message.getFrom().equals(currentUser.getMsisdn()))
            isMe = true;
        // The intent is built on activity but started through context, with NEW_TASK.
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("isMe", isMe);
        intent.putExtra("isMessage", true);
        String name;
        if (group_member_msisdn_and_name_map.get(message.getFrom()) == null)
            name = message.getFrom();
        else
            name = group_member_msisdn_and_name_map.get(message.getFrom());

        intent.putExtra("name", name);
        intent.putExtra("date", message.getTime());
        intent.putExtra("messageId", message.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void alert_for_location_and_image_message(final Message message) {
        // The menu's order fixes the switch indexes: 0 reply, 1 view, 2 delete. Adding or moving
        // an item means renumbering the cases below.
        final CharSequence[] items = {"Reply message", "View", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                try {


                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.onReplySelected(message, group_member_msisdn_and_name_map.get(message.getFrom()));
                            break;
                        case 1: {
                            if (message.getMessage_type() == 1) {
                                String imagePath = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                                viewImage(imagePath, message);
                            } else if (message.getMessage_type() == 3)
                                open_map(message.getText(), message.getFrom());
                            break;
                        }
                        case 2:
                            // Delete passes true when the current user sent the message and false
                            // otherwise, so the callback can tell the user's own messages from
                            // others'.
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else
                                callback.deleteMessage(message.getId(), false);
                            break;
                        default:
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

    public void alert_for_text_messages(final Message message) {
        // Menu: 0 reply, 1 copy the text as a plain clip labelled copy, 2 delete.
        final CharSequence[] items = {"Reply message", "Copy", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.onReplySelected(message, group_member_msisdn_and_name_map.get(message.getFrom()));
                            break;
                        case 1:
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("copy", message.getText());
                            clipboard.setPrimaryClip(clip);
                            break;
                        case 2:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else
                                callback.deleteMessage(message.getId(), false);
                            break;
                        default:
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

    public void alert_for_contact_messages(final Message message) {
        // Menu: 0 reply, 1 delete.
        final CharSequence[] items = {"Reply message", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.onReplySelected(message, group_member_msisdn_and_name_map.get(message.getFrom()));
                            break;
                        case 1:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else
                                callback.deleteMessage(message.getId(), false);
                            break;
                        default:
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

    public void alertForSentLocationAndImageMessage(final Message message) {
        // Sent photo or location menu: 0 forward, 1 reply, 2 view, 3 delete. View opens the viewer
        // for photos, or the map labelled with the raw sender msisdn for locations.
        final CharSequence[] items = {context.getString(R.string.forward_message), context.getString(R.string.replyMessage), "View", context.getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.onForwardSelected(message);
                            break;
                        case 1:
                            callback.onReplySelected(message, group_member_msisdn_and_name_map.get(message.getFrom()));
                            break;
                        case 2: {
                            if (message.getMessage_type() == 1) {
                                String imagePath = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                                viewImage(imagePath, message);
                            } else if (message.getMessage_type() == 3)
                                open_map(message.getText(), message.getFrom());
                            break;
                        }
                        case 3:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else
                                callback.deleteMessage(message.getId(), false);
                            break;
                        default:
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

    public void alertForNotSentLocationAndImageMessage(final Message message) {
        // The not-sent photo or location menu has no reply item: 0 forward, 1 view, 2 delete. Each
        // later index is one lower than in the sent menu.
        final CharSequence[] items = {context.getString(R.string.forward_message), "View", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.onForwardSelected(message);
                            break;
                        case 1: {
                            if (message.getMessage_type() == 1) {
                                String imagePath = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                                viewImage(imagePath, message);
                            } else if (message.getMessage_type() == 3)
                                open_map(message.getText(), message.getFrom());
                            break;
                        }
                        case 2:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else
                                callback.deleteMessage(message.getId(), false);
                            break;
                        default:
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

    public void alertForSentTextMessage(final Message message) {
        // Sent text menu, with localized labels: 0 forward, 1 reply, 2 copy, 3 delete.
        final CharSequence[] items = {context.getString(R.string.forward_message), context.getString(R.string.replyMessage), context.getString(R.string.copy), context.getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.onForwardSelected(message);
                            break;
                        case 1:
                            callback.onReplySelected(message, group_member_msisdn_and_name_map.get(message.getFrom()));
                            break;
                        case 2:
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("copy", message.getText());
                            clipboard.setPrimaryClip(clip);
                            break;
                        case 3:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;
                        default:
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

    public void alertForNotSentTextMessage(final Message message) {
        // Not-sent text menu: 0 forward, 1 copy, 2 delete.
        final CharSequence[] items = {context.getString(R.string.forward_message), context.getString(R.string.copy), context.getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.onForwardSelected(message);
                            break;
                        case 1:
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("copy", message.getText());
                            clipboard.setPrimaryClip(clip);
                            break;
                        case 2:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;
                        default:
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

    public void alertForSentContactMessage(final Message message) {
        // Sent contact menu: 0 forward, 1 reply, 2 delete.
        final CharSequence[] items = {context.getString(R.string.forward_message),context.getString(R.string.replyMessage), context.getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.onForwardSelected(message);
                            break;
                        case 1:
                            callback.onReplySelected(message, group_member_msisdn_and_name_map.get(message.getFrom()));
                            break;
                        case 2:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;
                        default:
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

    public void alertForNotSentContactMessage(final Message message) {
        // Not-sent contact menu: 0 forward, 1 delete.
        final CharSequence[] items = {context.getString(R.string.forward_message),context.getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.onForwardSelected(message);
                            break;
                        case 1:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;
                        default:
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

    public void alertForNotExistedAudioAndVideoMessage(final Message message) {
        // For audio or video whose file is not on the device: 0 download through the callback, 1
        // delete, 2 reply.
        final CharSequence[] items = {context.getString(R.string.download), context.getString(R.string.delete), context.getString(R.string.replyMessage)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            callback.download(message);
                            break;
                        case 1:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;
                        case 2:
                            callback.onReplySelected(message, group_member_msisdn_and_name_map.get(message.getFrom()));
                            break;
                        default:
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

    public void alertForDownloadingAudioAndVideoMessage(final Message message) {
        // While a download runs: 0 delete, 1 reply, with no download item.
        final CharSequence[] items = {context.getString(R.string.delete), context.getString(R.string.replyMessage)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;
                        case 1:
                            callback.onReplySelected(message, group_member_msisdn_and_name_map.get(message.getFrom()));
                            break;
                        default:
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

    public void alertForNotUploadedAudioAndVideoMessage(final Message message) {
        // Failed upload: 0 delete, 1 re-upload through the callback.
        final CharSequence[] items = {context.getString(R.string.delete), context.getString(R.string.upload)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;
                        case 1:
                            callback.reUpload(message);
                            break;
                        default:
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

    public void alertForUploadingAudioAndVideoMessage(final Message message) {
        // During an upload the only choice is delete, at index 0.
        final CharSequence[] items = {context.getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {
                        case 0:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;

                        default:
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

    /**
     * Unlike the other menu methods, this returns a listener that builds a new dialog on every
     * long press: 0 forward, 1 delete, 2 reply. The listener returns false, leaving the press
     * unconsumed.
     */
    public View.OnLongClickListener alertForAudioAndVideoMessage(final Message message) {
         return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final CharSequence[] items = {context.getString(R.string.forward_message), context.getString(R.string.delete), context.getString(R.string.replyMessage)};

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        try {
                            Log.d(TAG, "onClick: clicked " + item);
                            switch (item) {
                                case 0:
                                    callback.onForwardSelected(message);
                                    break;

                                case 1:
                                    if (message.getFrom().equals(currentUser.getMsisdn())) {
                                        callback.deleteMessage(message.getId(), true);
                                    } else {
                                        callback.deleteMessage(message.getId(), false);
                                    }
                                    break;
                                case 2:
                                    callback.onReplySelected(message, group_member_msisdn_and_name_map.get(message.getFrom()));
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        };

    }

    /**
     * Hides all three icons first, so exactly one shows for -1, 0 or 1; any other value leaves all
     * three hidden.
     */
    private void showMessageStatusIcon(ViewHolder viewHolder, int status) {
        Log.d(TAG, "showMessageStatusIcon() called with: status = [" + status + "]");
        viewHolder.right_msgStatus_notSent.setVisibility(View.GONE);
        viewHolder.right_msgStatus_Sent.setVisibility(View.GONE);
        viewHolder.right_msgStatus_Read.setVisibility(View.GONE);
        switch (status) {
            case -1:
                viewHolder.right_msgStatus_notSent.setVisibility(View.VISIBLE);
                break;
            case 0:
                viewHolder.right_msgStatus_Sent.setVisibility(View.VISIBLE);
                break;
            case 1:
                viewHolder.right_msgStatus_Read.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A two-button dialog for a shared contact. Yes opens the dialer with the number filled in
     * (ACTION_DIAL does not place the call); no moves on to the add-contact dialog. The button
     * texts are set after show(), replacing the dialog's defaults.
     */
    public void askForCallOrAddContact(final String msisdn, final String name) {

        final CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(activity);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(activity.getResources().getString(R.string.doYouWantToCallOrAddNumber));
        cdd.show();

        Button callButton = (Button) cdd.findViewById(R.id.yes_button);
        callButton.setText(R.string.call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + msisdn));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                cdd.hide();
            }
        });
        Button newButton = (Button) cdd.findViewById(R.id.no_button);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addContactToMyPhoneDialog(msisdn, name);
                cdd.hide();
            }
        });
        newButton.setText(R.string.addContact);
    }

    /**
     * A second dialog: yes adds the number to an existing contact, no creates a new one. Each
     * button asks for contacts permission through Dexter before starting the contacts app.
     */
    public void addContactToMyPhoneDialog(final String msisdn, final String name) {

        final CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(activity);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(activity.getResources().getString(R.string.youGiveAccessToWriteNumber));
        cdd.show();

        Button existingButton = (Button) cdd.findViewById(R.id.yes_button);
        existingButton.setText(R.string.existing);
        existingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withActivity(activity)
                        .withPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                // Both READ_CONTACTS and WRITE_CONTACTS must be granted. Only a
                                // granted count of 2 opens the insert-or-edit picker with the
                                // number.
                                if (report.getGrantedPermissionResponses().size() == 2) {
                                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, msisdn);
                                    activity.startActivity(intent);
                                    cdd.hide();
                                } else {
                                    // On any denial, the dialog is hidden and a one-button notice
                                    // is shown; the local cdd here is a new dialog that shadows
                                    // the outer one.
                                    cdd.hide();
                                    CustomDialogClass cdd = new CustomDialogClass(activity);
                                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    cdd.setText(activity.getString(R.string.contactPermissionDenied));
                                    cdd.show();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                // Continuing the token lets the system prompt appear without a
                                // custom explanation first.
                                permissionToken.continuePermissionRequest();
                                Log.e(TAG, "onPermissionsChecked: okee");
                            }
                        }).check();
                // Dexter's check returns before the user answers, so this hide runs right away;
                // the listener's own hide calls then act on a dialog that is already hidden.
                cdd.hide();
            }
        });
        Button newButton = (Button) cdd.findViewById(R.id.no_button);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withActivity(activity)
                        .withPermission(Manifest.permission.WRITE_CONTACTS)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                // New contact: only WRITE_CONTACTS is requested, and the insert
                                // screen gets the number and name through the phone and name
                                // extras.
                                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                                intent.putExtra("phone", msisdn);
                                intent.putExtra("name", name);
                                activity.startActivity(intent);
                                cdd.hide();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                cdd.hide();
                                CustomDialogClass cdd = new CustomDialogClass(activity);
                                cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                cdd.setText(activity.getString(R.string.contactPermissionDenied));
                                cdd.show();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).check();
                // Hides the dialog immediately, before the permission answer arrives.
                cdd.hide();

            }
        });
        newButton.setText(R.string.newContact);
    }


    /**
     * Holds every sub-view of the shared row layout, for both sides. It extends
     * RecyclerView.ViewHolder, whose itemView is the row, but getView reaches it through setTag
     * and getTag.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        // left view
        TextView dateChanged, notification_message;
        TextView left_msgTime;
        TextView left_message_sender;
        TextView left_txtMsg;
        ImageView left_imgMsg;
        ImageView left_contact_message_photo;
        TextView left_contact_message_name;
        TextView left_contact_message_msisdn;
        RelativeLayout left_contact_message_holder;
        RelativeLayout left_message_reply;
        LinearLayout leftMessage;
        RelativeLayout left_removed_message;
        RelativeLayout leftAudioMessageHolder;
        ImageView leftAudioPlayBtn;
        ImageView leftAudioDownloadBtn;
        ProgressBar leftAudioProgressBar;
        SeekBar leftAudioSeekBar;
        TextView leftAudioDurationTxtView;
        ImageView leftAudioPauseBtn;

        RelativeLayout leftVideoMessageHolder;
        ImageView leftVideoDownloadBtn;
        ProgressBar leftVideoProgressBar;
        ImageView leftVideoPlayBtn;
        ImageView leftVideoThumbImage;

        // right view
        TextView right_msgTime;
        LinearLayout rightMessage;
        TextView right_txtMsg;
        ImageView right_imgMsg;
        ImageView right_contact_message_photo;
        TextView right_contact_message_name;
        TextView right_contact_message_msisdn;
        RelativeLayout right_contact_message_holder;
        RelativeLayout right_message_reply;
        RelativeLayout right_removed_message;
        RelativeLayout rightAudioMessageHolder;
        ImageView rightAudioPlayBtn;
        ImageView rightAudioPauseBtn;
        ImageView rightAudioCancelBtn;
        ImageView rightAudioUploadBtn;
        ImageView rightAudioDownloadBtn;
        ProgressBar rightAudioProgressBar;
        SeekBar rightAudioSeekBar;
        TextView rightAudioDurationTxtView;

        ImageView right_msgStatus_notSent;
        ImageView right_msgStatus_Sent;
        ImageView right_msgStatus_Read;

        RelativeLayout rightVideoMessageHolder;
        ImageView rightVideoDownloadBtn;
        ImageView rightVideoUploadBtn;
        ImageView rightVideoPlayBtn;
        ImageView rightVideoThumbImage;
        ProgressBar rightVideoProgressBar;
        /**
         * Compared by updateTimer with the playing message's id before any tick is drawn into this
         * row.
         */
        String currentPlayingMessageId;


        public ViewHolder(View view) {
            super(view);

        }
    }

    /**
     * Returns the name and msisdn from contact JSON on two lines: {"name":"Shop","msisdn":"123"}
     * gives Shop, a newline, then 123. A parse error or missing key gives an empty string.
     */
    public String getContactNameAndMsisdn(String arg) {
        String result ="";
        String msisdn, name, jsonString;
        JSONObject json;
        try {
            jsonString = arg;
            json = new JSONObject(jsonString);
            name = json.getString("name");
            msisdn = json.getString("msisdn");
            result = name + "\n" + msisdn;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Returns one frame of the video at videoPath, or null when the file is missing or unreadable.
     * getFrameAtTime takes microseconds, so 1000 asks for the sync frame nearest one millisecond,
     * an image from the very start. The retriever is released in finally on both paths.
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
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return bitmap;
    }

    /**
     * The path of a message's local video: the folder from getDirectory, then the name and .mp4.
     * For name m1 the path ends in /videos/m1.mp4.
     */
    public String getFullPath(String name){
        String mFormat="mp4",localpath="";
        localpath = getDirectory()+name+"."+mFormat.toLowerCase();
        Log.d("ADAPTER", "getFullPath: "+localpath);
        return localpath;
    }
    /**
     * A videos folder under the app's Android/data directory on external storage. It ends in a
     * separator, so a file name can be appended directly.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "Android/data/"
                + context.getPackageName()
                + "/" + "videos" + "/";
    }

    /**
     * Draws holder's audio controls for message. If it is the loaded clip: pause, an enabled seek
     * bar, and this holder recorded as the playing row. Any other message gets play, a disabled
     * bar at 0 and 00:00. The side is chosen by the sender, matching where getView placed the
     * bubble.
     */
    private void resetView(ViewHolder holder, Message message) {
        if (currentPlayingMessage != null && (message.getId().equals(currentPlayingMessage.getId()))) {
            // The playing clip's ticks follow it to the row that shows it now.
            currentPlayingAudioViewHolder = holder;
            if (message.getFrom().equals(currentUser.getMsisdn())) {
                holder.rightAudioPlayBtn.setVisibility(View.INVISIBLE);
                holder.rightAudioPauseBtn.setVisibility(View.VISIBLE);
                holder.rightAudioSeekBar.setEnabled(true);
            } else {
                holder.leftAudioPlayBtn.setVisibility(View.INVISIBLE);
                holder.leftAudioPauseBtn.setVisibility(View.VISIBLE);
                holder.leftAudioSeekBar.setEnabled(true);
            }
        } else {
            if (message.getFrom().equals(currentUser.getMsisdn())) {
                holder.rightAudioPlayBtn.setVisibility(View.VISIBLE);
                holder.rightAudioPauseBtn.setVisibility(View.INVISIBLE);
                holder.rightAudioSeekBar.setEnabled(false);
                holder.rightAudioSeekBar.setProgress(0);
                holder.rightAudioDurationTxtView.setText("00:00");
            } else {
                holder.leftAudioPlayBtn.setVisibility(View.VISIBLE);
                holder.leftAudioPauseBtn.setVisibility(View.INVISIBLE);
                holder.leftAudioSeekBar.setEnabled(false);
                holder.leftAudioSeekBar.setProgress(0);
                holder.leftAudioDurationTxtView.setText("00:00");
            }
        }
    }

    /**
     * Runs once the prepareAsync from a play click finishes, then starts playback on the recorded
     * row.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        startMedia();
    }

    /**
     * Returns the recorded row to idle, unloads the player, stops the ticker and clears the
     * playing message, so the next play loads the file again. It relies on currentPlayingMessage
     * and currentPlayingAudioViewHolder still being set when the clip ends.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (currentPlayingMessage.getFrom().equals(currentUser.getMsisdn())) {
            currentPlayingAudioViewHolder.rightAudioPlayBtn.setVisibility(View.VISIBLE);
            currentPlayingAudioViewHolder.rightAudioPauseBtn.setVisibility(View.GONE);
            currentPlayingAudioViewHolder.rightAudioSeekBar.setEnabled(false);
            currentPlayingAudioViewHolder.rightAudioSeekBar.setProgress(0);
            currentPlayingAudioViewHolder.rightAudioDurationTxtView.setText("00:00");
        } else {
            currentPlayingAudioViewHolder.leftAudioPlayBtn.setVisibility(View.VISIBLE);
            currentPlayingAudioViewHolder.leftAudioPauseBtn.setVisibility(View.GONE);
            currentPlayingAudioViewHolder.leftAudioSeekBar.setEnabled(false);
            currentPlayingAudioViewHolder.leftAudioSeekBar.setProgress(0);
            currentPlayingAudioViewHolder.leftAudioDurationTxtView.setText("00:00");
        }
        // reset leaves the player idle, so a later play can set a new source.
        mediaPlayer.reset();
        handler.removeCallbacks(runnable);
        currentPlayingMessage = null;
    }

    /**
     * Sets the seek bar's max to the clip's duration in milliseconds, so progress values are
     * positions in ms, and shows pause on the recorded row.
     */
    private void startMedia() {
        int duration = mediaPlayer.getDuration();
        if (currentPlayingMessage.getFrom().equals(currentUser.getMsisdn())) {
            currentPlayingAudioViewHolder.rightAudioPlayBtn.setVisibility(View.INVISIBLE);
            currentPlayingAudioViewHolder.rightAudioPauseBtn.setVisibility(View.VISIBLE);
            currentPlayingAudioViewHolder.rightAudioSeekBar.setMax(duration);
            currentPlayingAudioViewHolder.rightAudioSeekBar.setEnabled(true);
        } else {
            currentPlayingAudioViewHolder.leftAudioPlayBtn.setVisibility(View.INVISIBLE);
            currentPlayingAudioViewHolder.leftAudioPauseBtn.setVisibility(View.VISIBLE);
            currentPlayingAudioViewHolder.leftAudioSeekBar.setMax(duration);
            currentPlayingAudioViewHolder.leftAudioSeekBar.setEnabled(true);
        }

        // The first tick comes 100 ms after playback starts, and the stored runnable reschedules
        // itself after that.
        handler.postDelayed(runnable, 100);
        mediaPlayer.start();
    }

    /**
     * Updates only when message is the loaded clip and the recorded row still shows it. seconds is
     * split into minutes and the rest: 125 gives minute 2 and seconds 5, shown as 02:05. The bar
     * gets the player's position in ms, not seconds.
     */
    private void updateTimer(Message message, int seconds) {
        if (currentPlayingMessage.getId().equals(message.getId()) && message.getId().equals(currentPlayingAudioViewHolder.currentPlayingMessageId)) {
            int minute = seconds / 60;
            seconds = seconds - (minute * 60);

            if (message.getFrom().equals(currentUser.getMsisdn())) {
                currentPlayingAudioViewHolder.rightAudioSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                currentPlayingAudioViewHolder.rightAudioDurationTxtView.setText(String.format("%02d", minute) + ":" + String.format("%02d", seconds));
            } else {
                currentPlayingAudioViewHolder.leftAudioSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                currentPlayingAudioViewHolder.leftAudioDurationTxtView.setText(String.format("%02d", minute) + ":" + String.format("%02d", seconds));
            }
        }
    }
}
