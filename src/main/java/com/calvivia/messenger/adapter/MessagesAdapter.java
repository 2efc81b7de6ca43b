/*
 * Binds a list of chat messages to list rows, one row per message. The signed-in user's own
 * messages go in a right-hand bubble and the other party's in a left-hand one. getView picks the
 * visible views from the message type, the controls from the status string and the long-press menu
 * from both, and reads reply previews from the local SQLite store; the dialogs hand the chosen
 * action back to a MessagesInteractionListener. All audio rows share one MediaPlayer: a play tap
 * stores the message and row holder in adapter fields, prepareAsync leads to onPrepared and
 * startMedia, and a 100 ms runnable on the main looper moves the seek bar and timer until pause or
 * completion removes it. Local videos, photos and cached video frames are found at fixed paths
 * under the app's folder on external storage.
 */
package com.calvivia.messenger.adapter;

import android.Manifest;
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
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.AudioDownloaderUtil;
import com.calvivia.messenger.util.AudioSenderUtil;
import com.calvivia.messenger.util.PhotoDownloaderUtil;
import com.calvivia.messenger.util.VideoDownloaderUtil;
import com.calvivia.messenger.util.VideoSenderUtil;
import com.calvivia.messenger.view.CustomDialogClass;
import com.calvivia.messenger.view.CustomDialogTwoButtonClass;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Registered as the shared MediaPlayer's prepared and completion listener, so playback state is
 * kept in adapter fields rather than in rows. A row draws that state only while its holder is
 * currentPlayingAudioViewHolder and the message it shows is currentPlayingMessage; every other
 * audio row is drawn idle by resetView.
 */
public class MessagesAdapter extends BaseAdapter implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = "MessagesAdapter";
    private Context context;
    private ArrayList<Message> messages;
    private LayoutInflater inflater;
    /**
     * Built from the adapter's context. getView reads replied-to messages from it, and for the
     * other party's unseen messages it may write a new status here instead of sending a receipt.
     */
    SQLiteHandler db;
    MessagesInteractionListener callback;
    /**
     * user is the other party of this chat and supplies the names and numbers shown for left-hand
     * messages. currentUser is the signed-in account read from the session, and comparing its
     * msisdn with a message's sender decides which side each row uses.
     */
    User user, currentUser;
    SessionManager sessionManager;
    /**
     * Session uuid, placed between currentUser's msisdn and the message id in every chat photo URL
     * this adapter builds, for own and received photos alike.
     */
    String uuid;
    Activity activity;
    /**
     * One player shared by every audio row and supplied by the caller. The constructor and
     * setMediaPlayer register this adapter as its listener; the right-hand play handler builds a
     * new instance if the field is null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Holder whose views show the clip that is playing. A play tap sets it, and resetView moves it
     * to whichever recycled row is bound to the playing message next, so startMedia, onCompletion
     * and updateTimer draw into the row that is on screen.
     */
    private ViewHolder currentPlayingAudioViewHolder;
    private View currentPlayingAudioView;
    /**
     * Bound to the main looper, so the progress runnable it posts touches views on the UI thread
     * whatever thread posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The progress loop most recently built by a play tap. removeCallbacks cancels only the
     * instance stored in this field, which is why each play handler removes the old loop before
     * storing a new one.
     */
    private Runnable runnable;
    /**
     * Message chosen by the last play tap, or null after pause, completion or resetFromActivity.
     * The play handlers compare its id with the tapped one to decide whether the player keeps its
     * data source; startMedia, onCompletion and updateTimer read it without a null check, so they
     * rely on a play tap having set it.
     */
    Message currentPlayingMessage;

    public MessagesAdapter() {
    }

    /**
     * Stores the collaborators, builds its own SQLiteHandler and SessionManager from the context,
     * and reads the signed-in user and uuid once, so these fields keep the values from
     * construction time. Registering the two listeners last makes each later prepareAsync on this
     * player end in onPrepared below.
     */
    public MessagesAdapter(Context context, ArrayList<Message> messageItems, MessagesInteractionListener callback, User user, Activity activity, MediaPlayer mediaPlayer) {
        this.context = context;
        db = new SQLiteHandler(context);
        this.messages = messageItems;
        this.callback = callback;
        this.user = user;
        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.mediaPlayer = mediaPlayer;
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public int getCount() {
        // Counts straight from the list the caller passed in; the constructor keeps that same list
        // object, so the caller's changes show once the list view asks again.
        return messages.size();
    }

    @Override
    public Object getItem(int location) {
        return location;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final ViewHolder viewHolder;
        final View convertView;
        // Guards against a position past the end, for instance when the list shrank before the
        // list view asked for this row; the row passed in is returned unchanged, which is null
        // when none was recycled.
        if (messages.size() == 0 || messages.size() <= position) {
            return rowView;
        }
        final Message message = messages.get(position);
        if (message.getMessage_type() == 1) {
            Log.e(TAG, "getView: qqqqq " + message.getText() + "/" + message.getId());
        }
        boolean isCurrentItemDateDifferent;
        // The stamp is read as UTC: the trailing Z is a quoted literal, so the pattern carries no
        // zone of its own and setTimeZone supplies one. Locale.US keeps parsing the same on any
        // device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Fallback moment, the current time; it is what the row shows if parsing the message's own
        // time fails.
        Date date = new Date();
        try {
            date = simpleDateFormat.parse(message.getTime());
            Log.d("Message is ", "getView: " + message.toString());
            // The first row has no row above it to compare with, so it always gets a day header.
            if (position == 0) {
                isCurrentItemDateDifferent = true;
            } else {
                Date previousDate = simpleDateFormat.parse(messages.get(position - 1).getTime());
                // isDateChanged returns true when the two dates fall on different days, so this flag
                // is true exactly when the day changes against the row above. The list order is
                // taken as the display order, so the header marks the first message of each day.
                isCurrentItemDateDifferent = isDateChanged(date, previousDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure, of this message or of the one above, hides the header. If this
            // message's own time failed, date is still the fallback moment and the row shows the
            // current clock time instead of the send time.
            isCurrentItemDateDifferent = false;
        }
        // This formatter uses the device's default zone, so the UTC stamp shows as local time:
        // 21:30 UTC appears as 00:30 on a device at UTC+3, and the day header below also uses that
        // local day.
        simpleDateFormat = new SimpleDateFormat("HH:mm");
        final String timeOfMessage = simpleDateFormat.format(date);
        if (rowView == null) {
            // Only a row that is not being recycled is inflated and has its views looked up and
            // its text touch listeners set; later binds reuse the holder stored in the tag.
            rowView = inflater.inflate(R.layout.message_list_item, null);
            viewHolder = new ViewHolder(rowView);

            viewHolder.dateChanged = (TextView) rowView.findViewById(R.id.date_change);

            viewHolder.notification_message = (TextView) rowView.findViewById(R.id.notification_msg);
            // Starts hidden; only the notification branches of getView make it visible.
            viewHolder.notification_message.setVisibility(View.GONE);

            viewHolder.leftMessage = (LinearLayout) rowView.findViewById(R.id.left_Message);
            viewHolder.left_txtMsg = (TextView) rowView.findViewById(R.id.left_txtMsg);
            // One-element array so the anonymous listeners can change it. It is created once per
            // inflated row and shared by the left and right text views of that row.
            final boolean[] isLongClick = new boolean[1];
            viewHolder.left_txtMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    isLongClick[0] = true;
                    return false;
                }
            });
            // When the finger lifts after a long press has set the flag, the message dialog opens
            // and the event is consumed. Every other event goes to the view's own onTouchEvent, so
            // ordinary taps, link taps and long-press detection keep working, and ACTION_DOWN
            // clears the flag so each gesture starts fresh.
            viewHolder.left_txtMsg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = true;
                    if (event.getAction() == MotionEvent.ACTION_UP && isLongClick[0]) {
                        isLongClick[0] = false;
                        viewOnclickListenerForOpeningDialog(message);
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            isLongClick[0] = false;
                        }
                        handled = v.onTouchEvent(event);
                    }
                    return handled;
                }
            });
            viewHolder.left_msgTime = (TextView) rowView.findViewById(R.id.left_msgTime);
            viewHolder.left_imgMsg = (ImageView) rowView.findViewById(R.id.left_imgMsg);
            viewHolder.left_btn_send_location = (Button) rowView.findViewById(R.id.left_btn_send_location);
            viewHolder.left_contact_message_holder = (RelativeLayout) rowView.findViewById(R.id.left_contact_holder);
            viewHolder.left_contact_message_photo = (ImageView) rowView.findViewById(R.id.left_contact_photo);
            viewHolder.left_contact_message_name = (TextView) rowView.findViewById(R.id.left_contact_name);
            viewHolder.left_contact_message_msisdn = (TextView) rowView.findViewById(R.id.left_contact_msisdn);
            viewHolder.left_removed_message = (RelativeLayout) rowView.findViewById(R.id.left_message_removed_view_holder);
            viewHolder.leftAudioMessageHolder = (RelativeLayout) rowView.findViewById(R.id.leftAudioMessageHolder);
            viewHolder.leftAudioPlayBtn = (ImageView) rowView.findViewById(R.id.leftAudioPlayBtn);
            viewHolder.leftAudioPauseBtn = (ImageView) rowView.findViewById(R.id.leftAudioPauseBtn);
            viewHolder.leftAudioDownloadBtn = (ImageView) rowView.findViewById(R.id.leftAudioDownloadBtn);
            viewHolder.leftAudioProgressBar = (ProgressBar) rowView.findViewById(R.id.leftAudioProgressBar);
            viewHolder.leftAudioSeekBar = (SeekBar) rowView.findViewById(R.id.leftAudioSeekBar);
            viewHolder.leftAudioDurationTxtView = (TextView) rowView.findViewById(R.id.leftAudioDurationTxtView);
            viewHolder.leftVideoMessageHolder = (RelativeLayout) rowView.findViewById(R.id.leftVideoMessageHolder);
            viewHolder.leftVideoDownloadBtn = (ImageView) rowView.findViewById(R.id.leftVideoDownloadBtn);
            viewHolder.leftVideoProgressBar = (ProgressBar) rowView.findViewById(R.id.leftVideoProgressBar);
            viewHolder.leftVideoPlayBtn = (ImageView) rowView.findViewById(R.id.leftVideoPlayBtn);
            viewHolder.leftVideoThumbImage = (ImageView) rowView.findViewById(R.id.leftVideoThumbImage);

            viewHolder.rightMessage = (LinearLayout) rowView.findViewById(R.id.right_Message);
            viewHolder.right_txtMsg = (TextView) rowView.findViewById(R.id.right_txtMsg);
            // Sets the same flag as the left text view's listener; only one of the two bubbles is
            // visible for a given message.
            viewHolder.right_txtMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    isLongClick[0] = true;
                    return false;
                }
            });
            viewHolder.right_txtMsg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = true;
                    if (event.getAction() == MotionEvent.ACTION_UP && isLongClick[0]) {
                        isLongClick[0] = false;
                        viewOnclickListenerForOpeningDialog(message);
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            isLongClick[0] = false;
                        }
                        handled = v.onTouchEvent(event);
                    }
                    return handled;
                }
            });
            viewHolder.right_msgTime = (TextView) rowView.findViewById(R.id.right_msgTime);
            viewHolder.right_msgStatus_notSent = (ImageView) rowView.findViewById(R.id.right_msgStatus_not_sent);
            viewHolder.right_msgStatus_Sent = (ImageView) rowView.findViewById(R.id.right_msgStatus_sent);
            viewHolder.right_msgStatus_Read = (ImageView) rowView.findViewById(R.id.right_msgStatus_read);
            viewHolder.right_imgMsg = (ImageView) rowView.findViewById(R.id.right_imgMsg);
            viewHolder.right_downloading_bar = (ProgressBar) rowView.findViewById(R.id.right_downloading_bar);
            viewHolder.right_contact_message_holder = (RelativeLayout) rowView.findViewById(R.id.right_contact_holder);
            viewHolder.right_contact_message_photo = (ImageView) rowView.findViewById(R.id.right_contact_photo);
            viewHolder.right_contact_message_name = (TextView) rowView.findViewById(R.id.right_contact_name);
            viewHolder.right_contact_message_msisdn = (TextView) rowView.findViewById(R.id.right_contact_msisdn);
            viewHolder.right_removed_message = (RelativeLayout) rowView.findViewById(R.id.right_message_removed_view_holder);
            viewHolder.left_message_reply = (RelativeLayout) rowView.findViewById(R.id.left_message_reply);
            viewHolder.right_message_reply = (RelativeLayout) rowView.findViewById(R.id.right_message_reply);
            viewHolder.rightAudioMessageHolder = (RelativeLayout) rowView.findViewById(R.id.rightAudioMessageHolder);
            viewHolder.rightAudioPlayBtn = (ImageView) rowView.findViewById(R.id.rightAudioPlayBtn);
            viewHolder.rightAudioPauseBtn = (ImageView) rowView.findViewById(R.id.rightAudioPauseBtn);
            viewHolder.rightAudioCancelBtn = (ImageView) rowView.findViewById(R.id.rightAudioCancelBtn);
            viewHolder.rightAudioUploadBtn = (ImageView) rowView.findViewById(R.id.rightAudioUploadBtn);
            viewHolder.rightAudioProgressBar = (ProgressBar) rowView.findViewById(R.id.rightAudioProgressBar);
            viewHolder.rightAudioDownloadBtn = (ImageView) rowView.findViewById(R.id.rightAudioDownloadBtn);
            viewHolder.rightAudioSeekBar = (SeekBar) rowView.findViewById(R.id.rightAudioSeekBar);
            viewHolder.rightAudioDurationTxtView = (TextView) rowView.findViewById(R.id.rightAudioDurationTxtView);
            viewHolder.rightVideoMessageHolder = (RelativeLayout) rowView.findViewById(R.id.rightVideoMessageHolder);
            viewHolder.rightVideoDownloadBtn = (ImageView) rowView.findViewById(R.id.rightVideoDownloadBtn);
            viewHolder.rightVideoUploadBtn = (ImageView) rowView.findViewById(R.id.rightVideoUploadBtn);
            viewHolder.rightVideoPlayBtn = (ImageView) rowView.findViewById(R.id.rightVideoPlayBtn);
            viewHolder.rightVideoThumbImage = (ImageView) rowView.findViewById(R.id.rightVideoThumbImage);
            viewHolder.rightVideoProgressBar = (ProgressBar) rowView.findViewById(R.id.rightVideoProgressBar);
            // Stores the holder on the row so a recycled row is rebound without new findViewById
            // calls.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        convertView = rowView;
        // The message this row shows now: a playing clip's ticks draw only on the row showing it.
        viewHolder.currentPlayingMessageId = message.getId();
        // Long-click is turned back on at each bind because the removed-message branches turn it
        // off on the row, and the same row may be reused for a message of another type.
        convertView.setLongClickable(true);
        viewHolder.left_txtMsg.setLongClickable(true);
        viewHolder.left_imgMsg.setLongClickable(true);
        viewHolder.right_txtMsg.setLongClickable(true);
        viewHolder.right_imgMsg.setLongClickable(true);
        viewHolder.left_contact_message_holder.setLongClickable(true);
        viewHolder.right_contact_message_holder.setLongClickable(true);

        // Drops a single trailing newline, and does so on the Message object in the shared list,
        // so the change lasts: text ending in two newlines loses one on this bind and the other on
        // the next.
        if (message.getText().endsWith("\n")) {
            message.setText(message.getText().substring(0, message.getText().length() - 1));
        }
        Linkify.addLinks(viewHolder.right_txtMsg, Linkify.ALL);
        Linkify.addLinks(viewHolder.left_txtMsg, Linkify.ALL);
        /*****
         * reply
         */
        if (message.getReply() != null && !message.getReply().equals("0")) {
            // Both preview areas are shown here; the side-specific branch further down hides the
            // bubble that does not apply, which hides its preview with it.
            viewHolder.left_message_reply.setVisibility(View.VISIBLE);
            viewHolder.right_message_reply.setVisibility(View.VISIBLE);

            // A fresh preview view is inflated on every bind, with its disable button hidden since
            // this preview only shows the quoted message.
            View v = inflater.inflate(R.layout.messaage_replied_item, null);
            v.findViewById(R.id.disable_btn).setVisibility(View.GONE);
            // The replied-to message is looked up in the local store only; when it is not there,
            // the preview says the author is unknown and the message was removed.
            if (db.checkMessage(message.getReply())) {
                Message reply_message = db.getMessage(message.getReply());
                Log.d(TAG, "getView: reply ms : " + reply_message.toString());
                // The author is "You" when the replied message came from the signed-in user;
                // otherwise it is the other party, named from this chat's user, not from the
                // replied message. A null name shows "+" and the number, and a name starting with
                // "9" also gets a "+" in front.
                if (reply_message.getFrom().equals(currentUser.getMsisdn())) {
                    ((TextView) v.findViewById(R.id.message_author)).setText("You");
                } else {
                    // With no phone-book name the number shows. A name beginning with "9" is taken
                    // to be a bare number and gets a "+" in front.
                    if (user.getName() == null) {
                        ((TextView) v.findViewById(R.id.message_author)).setText("+" + user.getMsisdn());
                    } else if (user.getName().startsWith("9")) {
                        ((TextView) v.findViewById(R.id.message_author)).setText("+" + user.getName());
                    } else
                        ((TextView) v.findViewById(R.id.message_author)).setText(user.getName());
                }
                v.findViewById(R.id.disable_btn).setVisibility(View.GONE);
                // Preview text and picture follow the replied message's type, using the same
                // numbers as the main branches: 0 text, 1 photo, 3 location, 4 video, 5 audio, 6
                // contact, 7 location request and 10 removed. Any other type falls to the default
                // case and shows its raw text.
                switch (reply_message.getMessage_type()) {
                    case 0:
                        v.findViewById(R.id.message_photo).setVisibility(View.GONE);
                        ((TextView) v.findViewById(R.id.message_text)).setText(reply_message.getText());
                        break;
                    case 1:
                        ((TextView) v.findViewById(R.id.message_text)).setText("Photo");
                        v.findViewById(R.id.message_photo).setVisibility(View.VISIBLE);
                        // Loads the server copy of the quoted photo through the same URL the photo
                        // rows use, kept in Glide's disk cache.
                        Glide.with(context)
                                .load(AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + reply_message.getId())
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into((ImageView) v.findViewById(R.id.message_photo));
                        break;
                    case 3:
                        ((TextView) v.findViewById(R.id.message_text)).setText("Location");
                        v.findViewById(R.id.message_photo).setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(staticMapUrl(reply_message.getText()))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into((ImageView) v.findViewById(R.id.message_photo));
                        break;
                    case 4:
                        ((TextView) v.findViewById(R.id.message_text)).setText(R.string.video_message);
                        // A cached JPEG frame is used when one exists; otherwise a frame is pulled
                        // from the local video, which also writes the cache file, so the next bind
                        // takes the first path.
                        if (checkVideoFrameExist(reply_message.getId())) {
                            Glide.with(context)
                                    .load(getVideoFramePath(reply_message.getId()))
                                    .into(((ImageView) v.findViewById(R.id.message_photo)));
                        } else {
                            ((ImageView) v.findViewById(R.id.message_photo)).setImageBitmap(retriveVideoFrameFromVideo(reply_message.getId()));
                        }
                        v.findViewById(R.id.message_photo).setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        ((TextView) v.findViewById(R.id.message_text)).setText(R.string.audio_message);
                        v.findViewById(R.id.message_photo).setVisibility(View.GONE);
                        break;
                    case 6:
                        // Shows the contact's name and number on two lines, or an empty text when
                        // the JSON cannot be read.
                        String text = getContactNameAndMsisdn(reply_message.getText());
                        Log.d(TAG, "getView: text isss " + text);
                        ((TextView) v.findViewById(R.id.message_text)).setText(text);
                        v.findViewById(R.id.message_photo).setVisibility(View.GONE);
                        break;
                    case 7:
                        ((TextView) v.findViewById(R.id.message_text)).setText("Location request");
                        v.findViewById(R.id.message_photo).setVisibility(View.GONE);
                        break;
                    case 10:
                        ((TextView) v.findViewById(R.id.message_text)).setText(R.string.thisMessageIsRemoved);
                        ((TextView) v.findViewById(R.id.message_text)).setTextColor(context.getResources().getColor(R.color.colorRed));
                        v.findViewById(R.id.message_photo).setVisibility(View.GONE);
                        break;
                    default:
                        v.findViewById(R.id.message_photo).setVisibility(View.GONE);
                        ((TextView) v.findViewById(R.id.message_text)).setText(reply_message.getText());
                        break;
                }


            } else {
                ((TextView) v.findViewById(R.id.message_author)).setText(R.string.unknown);
                ((TextView) v.findViewById(R.id.message_text)).setText(R.string.thisMessageIsRemoved);
                ((TextView) v.findViewById(R.id.message_text)).setTextColor(context.getResources().getColor(R.color.colorRed));
            }
            // The preview goes into the bubble on the same side as the replying message, using the
            // same sender test as the main branch.
            if (currentUser.getMsisdn().equals(message.getFrom())) {
                // Removes the child with the replyView id before adding the new preview, so a
                // recycled row does not pile up previews from earlier binds.
                viewHolder.right_message_reply.removeView(viewHolder.right_message_reply.findViewById(R.id.replyView));
                viewHolder.right_message_reply.addView(v);
                // A tap on the preview hands the replied message to the listener's
                // onMessageSelected. The message is read from the store again here rather than
                // reusing the lookup above.
                if (db.checkMessage(message.getReply())) {
                    final Message reply_message = db.getMessage(message.getReply());
                    viewHolder.right_message_reply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.onMessageSelected(reply_message);
                        }
                    });
                }
            } else {
                viewHolder.left_message_reply.removeView(viewHolder.left_message_reply.findViewById(R.id.replyView));
                viewHolder.left_message_reply.addView(v);
                if (db.checkMessage(message.getReply())) {
                    final Message reply_message = db.getMessage(message.getReply());
                    viewHolder.left_message_reply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.onMessageSelected(reply_message);
                        }
                    });
                }
            }
        } else {
            // Both preview areas are hidden whichever side the message is on, since a recycled row
            // may have shown a preview on either side.
            viewHolder.left_message_reply.setVisibility(View.GONE);
            viewHolder.right_message_reply.setVisibility(View.GONE);
        }

        /*****
         * date
         */

        if (isCurrentItemDateDifferent) {
            viewHolder.dateChanged.setVisibility(View.VISIBLE);
            String dateString;
            if (DateUtils.isToday(date.getTime())) {
                dateString = "Today";
            } else if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
                dateString = "Yesterday";
            } else {
                // Older days show day, short month name and year, formatted with the device's
                // default locale and zone.
                simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
                dateString = simpleDateFormat.format(date);
            }
            viewHolder.dateChanged.setText(dateString);
        } else {
            viewHolder.dateChanged.setVisibility(View.GONE);
        }

        // Built on each bind and capturing this bind's message, so every view it is set on opens
        // the menu for the message the row shows now.
        View.OnLongClickListener displayAlert = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                viewOnclickListenerForOpeningDialog(message);
                return false;
            }
        };

        // Rows whose sender equals the signed-in user's msisdn use the right bubble; any other
        // sender goes to the left branch.
        if (currentUser.getMsisdn().equals(message.getFrom())) // Me
        {
            Log.d(TAG, "getView: right");
            viewHolder.leftMessage.setVisibility(View.GONE);
            viewHolder.rightMessage.setVisibility(View.VISIBLE);
            viewHolder.notification_message.setVisibility(View.GONE);
            // Only messages whose deleted flag is "0" are drawn; any other value hides the right
            // bubble and skips status icons, time text and click wiring.
            if (message.getDeleted().equals("0")) {
                // Type -1 is shown in the notification text view, with both bubbles hidden.
                if (message.getMessage_type() == -1) {
                    viewHolder.notification_message.setVisibility(View.VISIBLE);
                    viewHolder.notification_message.setText(message.getText());

                    viewHolder.leftMessage.setVisibility(View.GONE);
                    viewHolder.rightMessage.setVisibility(View.GONE);
                } else if (message.getMessage_type() == 0) {
                    viewHolder.right_txtMsg.setVisibility(View.VISIBLE);
                    viewHolder.right_txtMsg.setText(message.getText());
                    viewHolder.right_imgMsg.setVisibility(View.GONE);
                    viewHolder.rightVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.right_removed_message.setVisibility(View.GONE);
                    viewHolder.rightAudioMessageHolder.setVisibility(View.GONE);
                    // The progress bar is used only by photos still going out, so every other type
                    // hides it.
                    viewHolder.right_downloading_bar.setVisibility(View.GONE);
                    convertView.setOnLongClickListener(displayAlert);
                } else if (message.getMessage_type() == 1) {
                    viewHolder.right_txtMsg.setVisibility(View.GONE);
                    viewHolder.right_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.right_imgMsg.setVisibility(View.VISIBLE);
                    viewHolder.rightVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_removed_message.setVisibility(View.GONE);
                    viewHolder.rightAudioMessageHolder.setVisibility(View.GONE);


                    // Photo at status "[-2]": the message text holds a local file URI, whose path
                    // is loaded from disk while the progress bar stays visible.
                    if (message.getStatus().equals("[-2]")) {
                        Glide.with(context)
                                .load(new File(Uri.parse(message.getText()).getPath()))
                                .into(viewHolder.right_imgMsg);
                        viewHolder.right_downloading_bar.setVisibility(View.VISIBLE);
                    } else if (message.getStatus().equals("[-1]")) {
                        Glide.with(context)
                                .load(new File(Uri.parse(message.getText()).getPath()))
                                .into(viewHolder.right_imgMsg);
                        viewHolder.right_downloading_bar.setVisibility(View.GONE);
                    } else if (message.getStatus().equals("[-5]")) {
                        Log.e(TAG, "getView: downloadPhoto status downloading");
                        // Photo URLs are the configured base followed by the signed-in user's
                        // msisdn, the session uuid and the message id, joined with slashes.
                        String photoUrl = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                        Glide.with(context)
                                .load(photoUrl)
                                .into(viewHolder.right_imgMsg);

                    } else {
                        // Any other status: a copy already saved under the photos folder is loaded
                        // from disk; otherwise the server copy is shown at once and
                        // PhotoDownloaderUtil is asked to fetch the file a second later.
                        final PhotoDownloaderUtil photoDownloaderUtil = new PhotoDownloaderUtil();
                        if (photoDownloaderUtil.checkPhotoExist(message.getId())) {
                            Glide.with(context).load(getPhotoFullPath(message.getId())).into(viewHolder.right_imgMsg);
                        } else {
                            String photoUrl = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                            Glide.with(context)
                                    .load(photoUrl)
                                    .into(viewHolder.right_imgMsg);
                            Log.d(TAG, "onCreate: photo is " + message.getId());
                            // new Handler() binds to the calling thread's looper, the main one
                            // inside getView, so downloadPhoto is called on the UI thread after
                            // 1000 ms, once Glide has begun loading the server copy.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    photoDownloaderUtil.downloadPhoto(message);
                                }
                            }, 1000);
                        }
                        viewHolder.right_downloading_bar.setVisibility(View.GONE);
                    }
                    convertView.setOnLongClickListener(displayAlert);

                } else if (message.getMessage_type() == 3) {
                    viewHolder.right_txtMsg.setVisibility(View.GONE);
                    viewHolder.right_contact_message_holder.setVisibility(View.GONE);

                    viewHolder.rightVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_imgMsg.setVisibility(View.VISIBLE);
                    viewHolder.right_removed_message.setVisibility(View.GONE);
                    viewHolder.rightAudioMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_downloading_bar.setVisibility(View.GONE);
                    // Location: the message text is passed unchanged into the static map URL, and
                    // the map picture is loaded like a photo with Glide's full disk cache.
                    String locationUrl1 = staticMapUrl(message.getText());
                    Glide.with(context)
                            .load(locationUrl1)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(viewHolder.right_imgMsg);
                    Log.d(TAG, "onCreate: path is " + locationUrl1);
                    convertView.setOnLongClickListener(displayAlert);
                } else if (message.getMessage_type() == 6) {
                    viewHolder.right_txtMsg.setVisibility(View.GONE);
                    viewHolder.right_imgMsg.setVisibility(View.GONE);
                    viewHolder.rightVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_contact_message_holder.setVisibility(View.VISIBLE);
                    viewHolder.right_removed_message.setVisibility(View.GONE);
                    viewHolder.rightAudioMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_downloading_bar.setVisibility(View.GONE);
                    // Contact: the text is a JSON object with name and msisdn strings. On a parse
                    // error only the stack trace is printed and the name and number views keep
                    // whatever text they already had.
                    try {
                        JSONObject contactJson = new JSONObject(message.getText());
                        String name = contactJson.getString("name");
                        String msisdn = contactJson.getString("msisdn");

                        viewHolder.right_contact_message_name.setText(name);
                        viewHolder.right_contact_message_msisdn.setText(msisdn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The tap parses the text again at click time and offers to dial the number or
                    // save it as a contact.
                    viewHolder.right_contact_message_holder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Log.d(TAG, "onClick: clicked");
                                JSONObject contactJson = new JSONObject(message.getText());
                                String msisdn = contactJson.getString("msisdn");
                                String name = contactJson.getString("name");
                                askForCallOrAddContact(msisdn, name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    convertView.setOnLongClickListener(displayAlert);
                } else if (message.getMessage_type() == 10) {
                    Log.e(TAG, "getView: DELETED MESSAGE");
                    viewHolder.right_txtMsg.setVisibility(View.GONE);
                    viewHolder.right_imgMsg.setVisibility(View.GONE);
                    viewHolder.rightVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.rightAudioMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_removed_message.setVisibility(View.VISIBLE);
                    viewHolder.right_downloading_bar.setVisibility(View.GONE);
                    convertView.setLongClickable(false);
                } else if (message.getMessage_type() == 4) {
                    viewHolder.right_removed_message.setVisibility(View.GONE);
                    viewHolder.right_txtMsg.setVisibility(View.GONE);
                    viewHolder.rightAudioMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_imgMsg.setVisibility(View.GONE);
                    viewHolder.right_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.rightVideoMessageHolder.setVisibility(View.VISIBLE);
                    viewHolder.right_downloading_bar.setVisibility(View.GONE);
                    viewHolder.rightVideoThumbImage.setLongClickable(true);
                    View.OnLongClickListener longClickListener = null;
                    // Status "[-2]": thumbnail from the local file and a progress bar, with no
                    // buttons; the long-press menu offers only delete.
                    if (message.getStatus().equals("[-2]")) {
                        viewHolder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                        viewHolder.rightVideoPlayBtn.setVisibility(View.GONE);
                        viewHolder.rightVideoUploadBtn.setVisibility(View.GONE);
                        viewHolder.rightVideoDownloadBtn.setVisibility(View.GONE);
                        viewHolder.rightVideoProgressBar.setVisibility(View.VISIBLE);
                        if (checkVideoFrameExist(message.getId())) {
                            Glide.with(context)
                                    .load(getVideoFramePath(message.getId()))
                                    .into(viewHolder.rightVideoThumbImage);
                        } else {
                            // A frame pulled from the local file, or null when that fails, which
                            // leaves the thumbnail empty.
                            viewHolder.rightVideoThumbImage.setImageBitmap(retriveVideoFrameFromVideo(message.getId()));
                        }
                        longClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                alertForUploadingAudioAndVideoMessage(message);
                                return false;
                            }
                        };//mesaj yuklenirken
                    } else if (message.getStatus().equals("[-5]")) {
                        Glide.with(context)
                                .load(R.drawable.video)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(viewHolder.rightVideoThumbImage);
                        viewHolder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                        viewHolder.rightVideoPlayBtn.setVisibility(View.GONE);
                        viewHolder.rightVideoUploadBtn.setVisibility(View.GONE);
                        viewHolder.rightVideoDownloadBtn.setVisibility(View.GONE);
                        viewHolder.rightVideoProgressBar.setVisibility(View.VISIBLE);
                        longClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                alertForDownloadingAudioAndVideoMessage(message);
                                return false;
                            }
                        };//mesaj yuklenirken
                    } else if (message.getStatus().equals("[-1]")) {
                        viewHolder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                        viewHolder.rightVideoPlayBtn.setVisibility(View.GONE);
                        viewHolder.rightVideoUploadBtn.setVisibility(View.VISIBLE);
                        viewHolder.rightVideoDownloadBtn.setVisibility(View.GONE);
                        viewHolder.rightVideoProgressBar.setVisibility(View.GONE);
                        if (checkVideoFrameExist(message.getId())) {
                            Glide.with(context)
                                    .load(getVideoFramePath(message.getId()))
                                    .into(viewHolder.rightVideoThumbImage);
                        } else {
                            viewHolder.rightVideoThumbImage.setImageBitmap(retriveVideoFrameFromVideo(message.getId()));
                        }
                        viewHolder.rightVideoUploadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                VideoSenderUtil videoSenderUtil = new VideoSenderUtil();
                                videoSenderUtil.resendVideo(message);
                            }
                        });
                        longClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                alertForNotUploadedAudioAndVideoMessage(message);
                                return false;
                            }
                        };//yuklenmedi
                    } else {
                        final VideoDownloaderUtil videoDownloaderUtil = new VideoDownloaderUtil();
                        if (!videoDownloaderUtil.checkVideoExist(message.getId())) {
                            Glide.with(context)
                                    .load(R.drawable.video)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(viewHolder.rightVideoThumbImage);
                            viewHolder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                            viewHolder.rightVideoPlayBtn.setVisibility(View.GONE);
                            viewHolder.rightVideoUploadBtn.setVisibility(View.GONE);
                            viewHolder.rightVideoDownloadBtn.setVisibility(View.VISIBLE);
                            viewHolder.rightVideoProgressBar.setVisibility(View.GONE);
                            viewHolder.rightVideoDownloadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    videoDownloaderUtil.downloadVideo(message);
                                }
                            });
                            longClickListener = new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    alertForNotExistedAudioAndVideoMessage(message);
                                    return false;
                                }
                            };//mevcud deyil download butonu ile yuklenir
                        } else {
                            viewHolder.rightVideoThumbImage.setVisibility(View.VISIBLE);
                            viewHolder.rightVideoPlayBtn.setVisibility(View.VISIBLE);
                            viewHolder.rightVideoUploadBtn.setVisibility(View.GONE);
                            viewHolder.rightVideoDownloadBtn.setVisibility(View.GONE);
                            viewHolder.rightVideoProgressBar.setVisibility(View.GONE);
                            if (checkVideoFrameExist(message.getId())) {
                                Glide.with(context)
                                        .load(getVideoFramePath(message.getId()))
                                        .into(viewHolder.rightVideoThumbImage);
                            } else {
                                viewHolder.rightVideoThumbImage.setImageBitmap(retriveVideoFrameFromVideo(message.getId()));
                            }
                            viewHolder.rightVideoPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + getFullPath(message.getId())));
                                    intent.setDataAndType(Uri.parse("file://" + getFullPath(message.getId())), "video/mp4");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            });
                            // alertForAudioAndVideoMessage only builds the listener; its menu of
                            // forward, delete and reply appears on the long press itself.
                            longClickListener = alertForAudioAndVideoMessage(message);// yuklenib
                        }
                    }
                    // Set on the thumbnail as well as the row, since the long-clickable thumbnail
                    // handles a long press on itself through its own listener rather than the
                    // row's.
                    if (longClickListener != null) {
                        viewHolder.rightVideoThumbImage.setOnLongClickListener(longClickListener);
                        convertView.setOnLongClickListener(longClickListener);
                    }
                } else if (message.getMessage_type() == 5) {
                    viewHolder.right_txtMsg.setVisibility(View.GONE);
                    viewHolder.right_imgMsg.setVisibility(View.GONE);
                    viewHolder.rightVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.right_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.right_removed_message.setVisibility(View.GONE);
                    viewHolder.right_downloading_bar.setVisibility(View.GONE);
                    viewHolder.rightAudioMessageHolder.setVisibility(View.VISIBLE);
                    viewHolder.rightAudioMessageHolder.setLongClickable(true);
                    View.OnLongClickListener longClickListener = null;
                    // Status "[-2]": progress bar and a cancel button; cancel asks AppController
                    // to cancel pending requests for the message id.
                    if (message.getStatus().equals("[-2]")) {
                        viewHolder.rightAudioPlayBtn.setVisibility(View.GONE);
                        viewHolder.rightAudioDownloadBtn.setVisibility(View.GONE);
                        viewHolder.rightAudioPauseBtn.setVisibility(View.GONE);
                        viewHolder.rightAudioCancelBtn.setVisibility(View.VISIBLE);
                        viewHolder.rightAudioUploadBtn.setVisibility(View.GONE);
                        viewHolder.rightAudioProgressBar.setVisibility(View.VISIBLE);
                        viewHolder.rightAudioCancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.e(TAG, "onClick: audio sending is cancelled");
                                AppController.getInstance().cancelPendingRequests(message.getId());
                            }
                        });
                        longClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                alertForUploadingAudioAndVideoMessage(message);
                                return false;
                            }//mesaj yuklenirken
                        };
                    } else if (message.getStatus().equals("[-1]")) {
                        viewHolder.rightAudioPlayBtn.setVisibility(View.GONE);
                        viewHolder.rightAudioCancelBtn.setVisibility(View.GONE);
                        viewHolder.rightAudioDownloadBtn.setVisibility(View.GONE);
                        viewHolder.rightAudioPauseBtn.setVisibility(View.GONE);
                        viewHolder.rightAudioUploadBtn.setVisibility(View.VISIBLE);
                        viewHolder.rightAudioProgressBar.setVisibility(View.GONE);
                        viewHolder.rightAudioUploadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AudioSenderUtil audioSenderUtil = new AudioSenderUtil();
                                audioSenderUtil.resendAudio(message);
                            }
                        });
                        longClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                alertForNotUploadedAudioAndVideoMessage(message);
                                return false;
                            }
                        };//yuklenmedi
                    } else {
                        final AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
                        // Any other status: play controls when the clip is on disk, otherwise a
                        // download button.
                        if (audioDownloaderUtil.checkAudioExist(message.getId())) {
                            viewHolder.rightAudioPlayBtn.setVisibility(View.VISIBLE);
                            viewHolder.rightAudioCancelBtn.setVisibility(View.GONE);
                            viewHolder.rightAudioUploadBtn.setVisibility(View.GONE);
                            viewHolder.rightAudioProgressBar.setVisibility(View.GONE);
                            viewHolder.rightAudioDownloadBtn.setVisibility(View.GONE);
                            viewHolder.rightAudioPauseBtn.setVisibility(View.GONE);
                            // Final copies so the click handlers below keep this bind's row and
                            // holder.
                            final View finalConvertView = convertView;
                            final ViewHolder holder = viewHolder;
                            viewHolder.rightAudioPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Keeps the previous clip before marking this one current, so
                                    // the steps below can tell a repeat tap on the same clip from
                                    // a switch to another.
                                    Message oldPlayingMessage = currentPlayingMessage;
                                    currentPlayingMessage = message;
                                    try {
                                        // A missing player is created here; an existing one is
                                        // paused before anything else changes.
                                        if (mediaPlayer == null) {
                                            mediaPlayer = new MediaPlayer();
                                        } else {
                                            mediaPlayer.pause();
                                        }

                                        // Same clip as before: the data source stays. A different
                                        // clip, or none before, resets the player and points it at
                                        // the message's local audio file.
                                        if (oldPlayingMessage != null && oldPlayingMessage.getId().equals(currentPlayingMessage.getId())) {
                                            Log.e("SEHV", "onClick: oldplayingmessage is not null ve idler beraberdi");

                                        } else {
                                            Log.e("SEHV", "onClick: oldplayingmessage is  null ya da idler beraber deyil");
                                            mediaPlayer.reset();
                                            mediaPlayer.setDataSource(new AudioDownloaderUtil().getFullPath(message.getId()));
                                        }
                                        // The previous clip's row returns to its idle look;
                                        // currentPlayingMessage already names the new clip, so
                                        // resetView shows play there.
                                        if (currentPlayingAudioViewHolder != null && oldPlayingMessage != null) {
                                            resetView(currentPlayingAudioViewHolder, oldPlayingMessage);
                                        }
                                        // The tapped row becomes the one that startMedia,
                                        // onCompletion and updateTimer draw into.
                                        currentPlayingAudioViewHolder = holder;
                                        currentPlayingAudioView = finalConvertView;
                                        // Preparation runs in the background and ends in
                                        // onPrepared, which calls startMedia. Any exception from
                                        // the steps above is only printed, and the button update
                                        // and loop set-up below still run.
                                        mediaPlayer.prepareAsync();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // With this message now current, resetView shows the pause
                                    // button and enables the seek bar.
                                    resetView(holder, message);
                                    holder.rightAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            if (fromUser) {
                                                // Only drags by the user move playback; progress set
                                                // by updateTimer also fires this listener, with
                                                // fromUser false. The bar's max is the duration in
                                                // milliseconds, so progress goes straight to seekTo,
                                                // and dividing the position by 1000 gives whole
                                                // seconds for the timer text.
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

                                    // The runnable is only built here. startMedia posts it, and it
                                    // reposts itself every 100 ms until the pause handler, the
                                    // next play or onCompletion removes it. An exception thrown
                                    // before postDelayed ends the loop, because the catch does not
                                    // repost. The loop of the message played before ends here.
                                    handler.removeCallbacks(runnable);
                                    // Built after prepareAsync was called, yet in time: when the
                                    // player's callbacks come through the main looper, onPrepared
                                    // cannot run before this click handler returns, so startMedia
                                    // posts this new loop and not the old one.
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                // The timer moves only while sound plays, though the
                                                // loop keeps reposting during preparation or a
                                                // pause.
                                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                                    updateTimer(message, mediaPlayer.getCurrentPosition() / 1000);
                                                }
                                                handler.postDelayed(this, 100);
                                            } catch (Exception e) {
                                            }
                                        }
                                    };
                                }
                            });
                            viewHolder.rightAudioPauseBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Pause stops and resets the player and clears the current
                                    // clip, so the next play tap takes the reset and setDataSource
                                    // path and starts the clip from its beginning.
                                    currentPlayingMessage = null;
                                    mediaPlayer.pause();
                                    mediaPlayer.reset();
                                    handler.removeCallbacks(runnable);
                                    resetView(holder, message);
                                }
                            });
                            // At bind time the row shows pause only if this message is the one
                            // playing; otherwise play, with the bar cleared and the time hidden.
                            resetView(viewHolder, message);
                            longClickListener = alertForAudioAndVideoMessage(message);// yuklenib
                        } else {
                            // Not on disk: only a download button, which passes the message to
                            // AudioDownloaderUtil.downloadAudio.
                            viewHolder.rightAudioPlayBtn.setVisibility(View.GONE);
                            viewHolder.rightAudioCancelBtn.setVisibility(View.GONE);
                            viewHolder.rightAudioUploadBtn.setVisibility(View.GONE);
                            viewHolder.rightAudioProgressBar.setVisibility(View.GONE);
                            viewHolder.rightAudioPauseBtn.setVisibility(View.GONE);
                            viewHolder.rightAudioDownloadBtn.setVisibility(View.VISIBLE);
                            viewHolder.rightAudioDownloadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
                                    audioDownloaderUtil.downloadAudio(message);
                                }
                            });
                            longClickListener = new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    alertForNotExistedAudioAndVideoMessage(message);
                                    return false;
                                }
                            };//mevcud deyil download butonu ile yuklenir
                        }
                    }

                    if (longClickListener != null) {
                        viewHolder.rightAudioMessageHolder.setOnLongClickListener(longClickListener);
                        convertView.setOnLongClickListener(longClickListener);
                    }
                }
                List<String> myList = new ArrayList<>(Arrays.asList("[-1]", "[-2]", "[-6]"));
                // Status icons for own messages: these three statuses get the first icon, "[0]"
                // and "[-5]" the second, and any other value the third.
                if (myList.contains(message.getStatus()))
                    showMessageStatusIcon(viewHolder, -1); //not sent
                else {
                    if (message.getStatus().equals("[0]") || message.getStatus().equals("[-5]"))
                        showMessageStatusIcon(viewHolder, 0); //unseen
                    else showMessageStatusIcon(viewHolder, 1);//seen
                }
                // An own message still at "[0]" makes the adapter call sendIsSeen with its id on
                // every bind in that status.
                if (message.getStatus().equals("[0]")) {
                    callback.sendIsSeen(message.getId());
                }
                date = new Date();
                // The time label shows the local HH:mm worked out at the top of getView.
                viewHolder.right_msgTime.setText(timeOfMessage);
                // Image taps look at the type at tap time: a photo opens the viewer with its
                // server URL, a location opens the map labelled "You".
                viewHolder.right_imgMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.getMessage_type() == 1) {
                            String path = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                            viewImage(path, message);
                        } else if (message.getMessage_type() == 3) {
                            open_map(message.getText(), "You");
                        }
                    }
                });
            } else {
                viewHolder.rightMessage.setVisibility(View.GONE);
            }

        } else // Other
        {
            // Other party's messages: left bubble shown, right bubble, removed view and
            // notification hidden before the branches below choose the content.
            viewHolder.rightMessage.setVisibility(View.GONE);
            viewHolder.leftMessage.setVisibility(View.VISIBLE);
            viewHolder.left_removed_message.setVisibility(View.GONE);
            viewHolder.notification_message.setVisibility(View.GONE);
            if (message.getDeleted().equals("0")) {
                if (message.getMessage_type() == -1) {
                    viewHolder.notification_message.setVisibility(View.VISIBLE);
                    viewHolder.notification_message.setText(message.getText());

                    viewHolder.leftMessage.setVisibility(View.GONE);
                    viewHolder.rightMessage.setVisibility(View.GONE);
                } else if (message.getMessage_type() == 0) {
                    viewHolder.left_txtMsg.setVisibility(View.VISIBLE);
                    // The send-location button is used only by location requests, so every other
                    // left branch hides it.
                    viewHolder.left_btn_send_location.setVisibility(View.GONE);
                    viewHolder.left_txtMsg.setText(message.getText());
                    viewHolder.left_imgMsg.setVisibility(View.GONE);
                    viewHolder.leftVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.left_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.left_removed_message.setVisibility(View.GONE);
                    viewHolder.leftAudioMessageHolder.setVisibility(View.GONE);
                    convertView.setOnLongClickListener(displayAlert);
                } else if (message.getMessage_type() == 1) {
                    viewHolder.left_txtMsg.setVisibility(View.GONE);
                    viewHolder.left_btn_send_location.setVisibility(View.GONE);
                    viewHolder.leftVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.left_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.left_imgMsg.setVisibility(View.VISIBLE);
                    viewHolder.left_removed_message.setVisibility(View.GONE);
                    viewHolder.leftAudioMessageHolder.setVisibility(View.GONE);
                    // Received photo: a saved copy if present, else the server copy with Glide's
                    // full disk cache plus a download to disk a second later, as on the right
                    // side.
                    final PhotoDownloaderUtil photoDownloaderUtil = new PhotoDownloaderUtil();
                    if (photoDownloaderUtil.checkPhotoExist(message.getId())) {
                        Glide.with(context).load(getPhotoFullPath(message.getId())).into(viewHolder.left_imgMsg);
                    } else {
                        String photoUrl = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                        Glide.with(context)
                                .load(photoUrl)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(viewHolder.left_imgMsg);
                        Log.d(TAG, "onCreate: photo is " + message.getId());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                photoDownloaderUtil.downloadPhoto(message);
                            }
                        }, 1000);
                    }
                    convertView.setOnLongClickListener(displayAlert);
                } else if (message.getMessage_type() == 3) {
                    viewHolder.left_txtMsg.setVisibility(View.GONE);
                    viewHolder.left_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.left_btn_send_location.setVisibility(View.GONE);
                    viewHolder.leftVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.left_imgMsg.setVisibility(View.VISIBLE);
                    viewHolder.left_removed_message.setVisibility(View.GONE);
                    viewHolder.leftAudioMessageHolder.setVisibility(View.GONE);
                    String locationUrl1 = staticMapUrl(message.getText());
                    Glide.with(context)
                            .load(locationUrl1)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(viewHolder.left_imgMsg);
                    Log.d(TAG, "onCreate: path is " + locationUrl1);
                    convertView.setOnLongClickListener(displayAlert);
                } else if (message.getMessage_type() == 6) {
                    viewHolder.left_txtMsg.setVisibility(View.GONE);
                    viewHolder.left_contact_message_holder.setVisibility(View.VISIBLE);
                    viewHolder.left_btn_send_location.setVisibility(View.GONE);
                    viewHolder.left_imgMsg.setVisibility(View.GONE);
                    viewHolder.leftVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.left_removed_message.setVisibility(View.GONE);
                    viewHolder.leftAudioMessageHolder.setVisibility(View.GONE);
                    try {
                        // Same JSON shape and the same fallback as the right-hand contact branch.
                        JSONObject contactJson = new JSONObject(message.getText());
                        String name = contactJson.getString("name");
                        String msisdn = contactJson.getString("msisdn");
                        viewHolder.left_contact_message_name.setText(name);
                        viewHolder.left_contact_message_msisdn.setText(msisdn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    viewHolder.left_contact_message_holder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject contactJson = new JSONObject(message.getText());
                                String msisdn = contactJson.getString("msisdn");
                                String name = contactJson.getString("name");
                                askForCallOrAddContact(msisdn, name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    convertView.setOnLongClickListener(displayAlert);
                } else if (message.getMessage_type() == 7) {
                    // Location request: the text view shows who asked, and the send-location
                    // button appears beside it.
                    viewHolder.left_txtMsg.setVisibility(View.VISIBLE);
                    viewHolder.left_btn_send_location.setVisibility(View.VISIBLE);
                    viewHolder.left_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.leftVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.left_imgMsg.setVisibility(View.GONE);
                    viewHolder.left_removed_message.setVisibility(View.GONE);
                    viewHolder.leftAudioMessageHolder.setVisibility(View.GONE);
                    // A saved contact's name shows as it is; otherwise a "+" is put in front of
                    // the name field.
                    if (user.getIsMyContact() == 1)
                        viewHolder.left_txtMsg.setText(user.getName() + " sent location request");
                    else viewHolder.left_txtMsg.setText("+" + user.getName() + " sent location request");
                } else if (message.getMessage_type() == 10) {
                    viewHolder.left_txtMsg.setVisibility(View.GONE);
                    viewHolder.left_btn_send_location.setVisibility(View.GONE);
                    viewHolder.left_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.leftVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.left_imgMsg.setVisibility(View.GONE);
                    viewHolder.leftAudioMessageHolder.setVisibility(View.GONE);
                    viewHolder.left_removed_message.setVisibility(View.VISIBLE);
                    // As on the right, a removed message turns off the row's long-press until the
                    // next bind.
                    convertView.setLongClickable(false);
                } else if (message.getMessage_type() == 4) {
                    viewHolder.left_txtMsg.setVisibility(View.GONE);
                    viewHolder.left_imgMsg.setVisibility(View.GONE);
                    viewHolder.left_btn_send_location.setVisibility(View.GONE);
                    viewHolder.left_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.leftAudioMessageHolder.setVisibility(View.GONE);
                    viewHolder.leftVideoMessageHolder.setVisibility(View.VISIBLE);
                    viewHolder.left_removed_message.setVisibility(View.GONE);
                    viewHolder.leftVideoThumbImage.setLongClickable(true);
                    View.OnLongClickListener longClickListener = null;
                    // Received video has no upload states: "[-5]" shows the placeholder with a
                    // progress bar, and every other status depends on whether the file is on disk.
                    if (message.getStatus().equals("[-5]")) {
                        Glide.with(context)
                                .load(R.drawable.video)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(viewHolder.leftVideoThumbImage);
                        viewHolder.leftVideoPlayBtn.setVisibility(View.GONE);
                        viewHolder.leftVideoThumbImage.setVisibility(View.VISIBLE);
                        viewHolder.leftVideoDownloadBtn.setVisibility(View.GONE);
                        viewHolder.leftVideoProgressBar.setVisibility(View.VISIBLE);
                        longClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                alertForDownloadingAudioAndVideoMessage(message);
                                return false;
                            }//mesaj yuklenirken
                        };
                    } else {
                        final VideoDownloaderUtil videoDownloaderUtil = new VideoDownloaderUtil();
                        if (!videoDownloaderUtil.checkVideoExist(message.getId())) {
                            Glide.with(context)
                                    .load(R.drawable.video)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(viewHolder.leftVideoThumbImage);
                            viewHolder.leftVideoPlayBtn.setVisibility(View.GONE);
                            viewHolder.leftVideoThumbImage.setVisibility(View.VISIBLE);
                            viewHolder.leftVideoDownloadBtn.setVisibility(View.VISIBLE);
                            viewHolder.leftVideoProgressBar.setVisibility(View.GONE);
                            // The download button hands the message to the VideoDownloaderUtil
                            // created for this bind.
                            viewHolder.leftVideoDownloadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    videoDownloaderUtil.downloadVideo(message);
                                }
                            });
                            longClickListener = new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    alertForNotExistedAudioAndVideoMessage(message);
                                    return false;
                                }
                            };//mevcud deyil download butonu ile yuklenir
                        } else {
                            viewHolder.leftVideoPlayBtn.setVisibility(View.VISIBLE);
                            viewHolder.leftVideoThumbImage.setVisibility(View.VISIBLE);
                            viewHolder.leftVideoDownloadBtn.setVisibility(View.GONE);
                            viewHolder.leftVideoProgressBar.setVisibility(View.GONE);
                            if (checkVideoFrameExist(message.getId())) {
                                Glide.with(context)
                                        .load(getVideoFramePath(message.getId()))
                                        .into(viewHolder.leftVideoThumbImage);
                            } else {
                                viewHolder.leftVideoThumbImage.setImageBitmap(retriveVideoFrameFromVideo(message.getId()));
                            }
                            viewHolder.leftVideoPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "onClick: " + Uri.parse("file://" + getFullPath(message.getId())));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + getFullPath(message.getId())));
                                    intent.setDataAndType(Uri.parse("file://" + getFullPath(message.getId())), "video/mp4");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            });
                            longClickListener = alertForAudioAndVideoMessage(message);// yuklenib
                        }
                    }
                    if (longClickListener != null) {
                        viewHolder.leftVideoThumbImage.setOnLongClickListener(longClickListener);
                        convertView.setOnLongClickListener(longClickListener);
                    }
                } else if (message.getMessage_type() == 5) {
                    viewHolder.left_txtMsg.setVisibility(View.GONE);
                    viewHolder.left_btn_send_location.setVisibility(View.GONE);
                    viewHolder.leftVideoMessageHolder.setVisibility(View.GONE);
                    viewHolder.left_contact_message_holder.setVisibility(View.GONE);
                    viewHolder.left_imgMsg.setVisibility(View.GONE);
                    viewHolder.left_removed_message.setVisibility(View.GONE);
                    viewHolder.leftAudioMessageHolder.setVisibility(View.VISIBLE);
                    viewHolder.leftAudioMessageHolder.setLongClickable(true);
                    View.OnLongClickListener longClickListener = null;
                    // Received audio at "[-5]": only the progress bar shows, and the long-press
                    // menu offers delete and reply.
                    if (message.getStatus().equals("[-5]")) {
                        viewHolder.leftAudioPlayBtn.setVisibility(View.GONE);
                        viewHolder.leftAudioDownloadBtn.setVisibility(View.GONE);
                        viewHolder.leftAudioPauseBtn.setVisibility(View.GONE);
                        viewHolder.leftAudioProgressBar.setVisibility(View.VISIBLE);
                        longClickListener = new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                alertForDownloadingAudioAndVideoMessage(message);
                                return false;
                            }//mesaj yuklenirken
                        };
                    } else {
                        final AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
                        if (audioDownloaderUtil.checkAudioExist(message.getId())) {
                            viewHolder.leftAudioPlayBtn.setVisibility(View.VISIBLE);
                            viewHolder.leftAudioDownloadBtn.setVisibility(View.GONE);
                            viewHolder.leftAudioProgressBar.setVisibility(View.GONE);
                            viewHolder.leftAudioPauseBtn.setVisibility(View.GONE);
                            File audioFile = new File(audioDownloaderUtil.getFullPath(message.getId()));
                            final View finalConvertView1 = convertView;
                            final ViewHolder holder = viewHolder;
                            viewHolder.leftAudioPlayBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Message oldPlayingMessage = currentPlayingMessage;
                                    currentPlayingMessage = message;
                                    try {
                                        mediaPlayer.pause();
                                        // The same test as on the right side, written the other
                                        // way round: reset and load the file unless the tapped
                                        // clip is the one already current.
                                        if (oldPlayingMessage == null || !oldPlayingMessage.getId().equals(currentPlayingMessage.getId())) {
                                            mediaPlayer.reset();
                                            mediaPlayer.setDataSource(new AudioDownloaderUtil().getFullPath(message.getId()));
                                        }
                                        if (currentPlayingAudioViewHolder != null && oldPlayingMessage != null) {
                                            resetView(currentPlayingAudioViewHolder, oldPlayingMessage);
                                        }
                                        currentPlayingAudioViewHolder = holder;
                                        currentPlayingAudioView = finalConvertView1;
                                        // As on the right, preparation ends in onPrepared and
                                        // startMedia; exceptions above are printed and the steps
                                        // after the catch still run.
                                        mediaPlayer.prepareAsync();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    resetView(holder, message);

                                    holder.leftAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
                                            } catch (Exception e) {
                                            }
                                        }
                                    };
                                }
                            });
                            viewHolder.leftAudioPauseBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Same pause steps as on the right: clear the current clip,
                                    // stop and reset the player, end the loop and redraw the row
                                    // idle.
                                    currentPlayingMessage = null;
                                    mediaPlayer.pause();
                                    mediaPlayer.reset();
                                    handler.removeCallbacks(runnable);
                                    resetView(holder, message);
                                }
                            });
                            // At bind time the row shows pause only if its message is the one
                            // playing.
                            resetView(viewHolder, message);
                            longClickListener = alertForAudioAndVideoMessage(message);// yuklenib
                        } else {
                            viewHolder.leftAudioPlayBtn.setVisibility(View.GONE);
                            viewHolder.leftAudioDownloadBtn.setVisibility(View.VISIBLE);
                            viewHolder.leftAudioProgressBar.setVisibility(View.GONE);
                            viewHolder.leftAudioPauseBtn.setVisibility(View.GONE);
                            viewHolder.leftAudioDownloadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AudioDownloaderUtil audioDownloaderUtil = new AudioDownloaderUtil();
                                    audioDownloaderUtil.downloadAudio(message);
                                }
                            });
                            longClickListener = new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    alertForNotExistedAudioAndVideoMessage(message);
                                    return false;
                                }
                            };
                            //mevcud deyil download butonu ile yuklenir
                        }
                    }

                    if (longClickListener != null) {
                        viewHolder.leftAudioMessageHolder.setOnLongClickListener(longClickListener);
                        convertView.setOnLongClickListener(longClickListener);
                    }
                }
                viewHolder.left_msgTime.setText(timeOfMessage);
                // Unseen incoming message: with the seen setting equal to 1 a receipt goes out
                // through the listener's sendSeen; otherwise no receipt is sent and only the
                // stored status changes.
                if (message.getStatus().equals("[0]")) {
                    Log.d(TAG, "getView: unseen message" + message.getId());
                    if (currentUser.getSettingSeen() == 1) {//seen
                        callback.sendSeen(message.getId());
                    } else {
                        // The new stored status is the signed-in user's msisdn in square brackets.
                        String newStatus = "[" + currentUser.getMsisdn() + "]";
                        db.updateMessageStatus(message.getId(), newStatus);
                    }
                } else {
                    Log.d(TAG, "getView: seen message" + message.getId());
                }
                // Same as the right side, except that a location is labelled with the other
                // party's name; open_map falls back to their number when that name is null or
                // empty.
                viewHolder.left_imgMsg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (message.getMessage_type() == 1) {
                            String path = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                            viewImage(path, message);
                        } else if (message.getMessage_type() == 3) {
                            open_map(message.getText(), user.getName());
                        }
                    }
                });
            } else viewHolder.leftMessage.setVisibility(View.GONE);

        }
        // Set at the end of every bind, these replace the long-press listeners given at inflation,
        // so a long press on these six views opens the menu for the message bound now.
        viewHolder.left_txtMsg.setOnLongClickListener(displayAlert);
        viewHolder.left_imgMsg.setOnLongClickListener(displayAlert);
        viewHolder.left_contact_message_holder.setOnLongClickListener(displayAlert);
        viewHolder.right_txtMsg.setOnLongClickListener(displayAlert);
        viewHolder.right_imgMsg.setOnLongClickListener(displayAlert);
        viewHolder.right_contact_message_holder.setOnLongClickListener(displayAlert);
        return convertView;
    }

    /**
     * Picks the menu from type and status: for text, contact, photo and location, status "[-1]"
     * selects the shorter menu without reply. Any other type opens nothing from here.
     */
    public void viewOnclickListenerForOpeningDialog(Message message) {
        if (message.getMessage_type() == 0) {
            if (message.getStatus().equals("[-1]")) {
                alertForNotSentTextMessage(message);
            } else
                alertForSentTextMessage(message);
        } else if (message.getMessage_type() == 6) {
            if (message.getStatus().equals("[-1]"))
                alertForNotSentContactMessage(message);
            else alertForSentContactMessage(message);
        } else if (message.getMessage_type() == 1 || message.getMessage_type() == 3) {
            if (message.getStatus().equals("[-1]")) {
                alertForNotSentLocationAndImageMessage(message);
            } else
                alertForSentLocationAndImageMessage(message);
        }
    }

    // Returns true when the two dates fall on different days.
    private boolean isDateChanged(Date date1, Date date2) {
        // Calendar.getInstance uses the device's default zone, so days are compared in local time,
        // and year, month and day of month must all match for false; messages at 23:50 and 00:10
        // on consecutive local days give true.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2
                .get(Calendar.YEAR);
        boolean sameMonth = calendar1.get(Calendar.MONTH) == calendar2
                .get(Calendar.MONTH);
        boolean sameDay = calendar1.get(Calendar.DAY_OF_MONTH) == calendar2
                .get(Calendar.DAY_OF_MONTH);

        System.out.println((!sameDay || !sameMonth || !sameYear) + "   is date changed");
        return !sameDay || !sameMonth || !sameYear;
    }

    /**
     * Places the location text unchanged as both the centre and a red labelled marker of a Static
     * Maps image request at zoom 17, size 640x400 and scale 2.
     */
    public String staticMapUrl(String loc) {
        String imgUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + loc + "&zoom=17&size=640x400&scale=2&maptype=roadmap&markers=color:red%7Clabel:C%7C" + loc + "&key=YOUR_GOOGLE_MAPS_API_KEY";

        return imgUrl;
    }

    public void open_map(String txtMsg, String user) {
        // For label L and text T the URI is geo:T?q=T(L); a null or empty label falls back to "+"
        // and the other party's msisdn. FLAG_ACTIVITY_NEW_TASK lets the adapter's context start
        // the map app.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + txtMsg + "?q=" + txtMsg + "(" + (user == null || user.length() == 0 ? "+" + this.user.getMsisdn() : user) + ")"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Menu for photo and location messages not at status "[-1]". The case numbers are positions in
     * items, so any change to the array must move the cases with it. Delete passes true to
     * deleteMessage only when the signed-in user sent the message.
     */
    public void alertForSentLocationAndImageMessage(final Message message) {
        final CharSequence[] items = {
                context.getString(R.string.forward_message), context.getString(R.string.replyMessage), "View", context.getString(R.string.delete)
        };

        // Built on the activity, not the adapter's context, since an AlertDialog needs an activity
        // window.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {

                        case 0:
                            callback.onForwardSelected(message);
                            break;
                        case 1:
                            callback.onReplySelected(message, "");
                            break;
                        case 2:
                            // View opens the photo viewer with the server URL or, for a location,
                            // the map labelled with the other party's name.
                            if (message.getMessage_type() == 1) {
                                String path = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                                viewImage(path, message);
                                break;
                            } else if (message.getMessage_type() == 3) {
                                open_map(message.getText(), user.getName());
                            }
                            break;

                        case 3:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * The same menu without reply, used at status "[-1]"; View becomes case 1 and Delete case 2.
     */
    public void alertForNotSentLocationAndImageMessage(final Message message) {
        final CharSequence[] items = {
                context.getString(R.string.forward_message), "View", "Delete"
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {

                        case 0:
                            callback.onForwardSelected(message);
                            break;
                        case 1:
                            if (message.getMessage_type() == 1) {
                                String path = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                                viewImage(path, message);
                                break;
                            } else if (message.getMessage_type() == 3) {
                                open_map(message.getText(), user.getName());
                            }
                            break;

                        case 2:
                            if (message.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(message.getId(), true);
                            } else {
                                callback.deleteMessage(message.getId(), false);
                            }
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Menu for text messages not at "[-1]": forward, reply, copy and delete, in that order.
     */
    public void alertForSentTextMessage(final Message txtMessage) {
        final CharSequence[] items = {
                context.getString(R.string.forward_message), context.getString(R.string.replyMessage), context.getString(R.string.copy), context.getString(R.string.delete)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {

                        case 0:
                            callback.onForwardSelected(txtMessage);
                            break;

                        case 1:
                            callback.onReplySelected(txtMessage, "");
                            break;

                        case 2:

                            // Copies the raw message text to the system clipboard under the label
                            // "copy".
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("copy", txtMessage.getText());
                            clipboard.setPrimaryClip(clip);
                            break;
                        case 3:
                            if (txtMessage.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(txtMessage.getId(), true);
                            } else {
                                callback.deleteMessage(txtMessage.getId(), false);
                            }
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Text at "[-1]": reply is left out, so copy moves to case 1 and delete to case 2.
     */
    public void alertForNotSentTextMessage(final Message txtMessage) {
        final CharSequence[] items = {
                context.getString(R.string.forward_message), context.getString(R.string.copy), context.getString(R.string.delete)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {

                        case 0:
                            callback.onForwardSelected(txtMessage);
                            break;

                        case 1:

                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("copy", txtMessage.getText());
                            clipboard.setPrimaryClip(clip);
                            break;
                        case 2:
                            if (txtMessage.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(txtMessage.getId(), true);
                            } else {
                                callback.deleteMessage(txtMessage.getId(), false);
                            }
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Contact messages not at "[-1]": forward, reply and delete.
     */
    public void alertForSentContactMessage(final Message txtMessage) {
        final CharSequence[] items = {
                context.getString(R.string.forward_message), context.getString(R.string.replyMessage), context.getString(R.string.delete)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {

                        case 0:
                            callback.onForwardSelected(txtMessage);
                            break;
                        case 1:
                            callback.onReplySelected(txtMessage, "");
                            break;
                        case 2:
                            if (txtMessage.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(txtMessage.getId(), true);
                            } else {
                                callback.deleteMessage(txtMessage.getId(), false);
                            }
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Contact at "[-1]": forward and delete only.
     */
    public void alertForNotSentContactMessage(final Message txtMessage) {
        final CharSequence[] items = {
                context.getString(R.string.forward_message), context.getString(R.string.delete)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    Log.d(TAG, "onClick: clicked " + item);
                    switch (item) {

                        case 0:
                            callback.onForwardSelected(txtMessage);
                            break;
                        case 1:
                            if (txtMessage.getFrom().equals(currentUser.getMsisdn())) {
                                callback.deleteMessage(txtMessage.getId(), true);
                            } else {
                                callback.deleteMessage(txtMessage.getId(), false);
                            }
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Long-press menu for a video or audio message whose file is not on disk; download goes
     * through the listener's download rather than the row's download button handler.
     */
    public void alertForNotExistedAudioAndVideoMessage(final Message message) {
        final CharSequence[] items = {
                context.getString(R.string.download), context.getString(R.string.delete), context.getString(R.string.replyMessage)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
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
                            callback.onReplySelected(message, "");
                            break;

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Menu for media at "[-5]" on either side: delete and reply only.
     */
    public void alertForDownloadingAudioAndVideoMessage(final Message message) {
        final CharSequence[] items = {
                context.getString(R.string.delete), context.getString(R.string.replyMessage)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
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
                            callback.onReplySelected(message, "");
                            break;


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Menu for own media at "[-1]": delete, or send again through the listener's reUpload.
     */
    public void alertForNotUploadedAudioAndVideoMessage(final Message message) {
        final CharSequence[] items = {
                context.getString(R.string.delete), context.getString(R.string.upload)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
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
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Menu for own media at "[-2]": a single delete item, so only case 0 exists.
     */
    public void alertForUploadingAudioAndVideoMessage(final Message message) {
        final CharSequence[] items = {
                context.getString(R.string.delete)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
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
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Returns a listener rather than showing a dialog, so callers attach the same menu to both the
     * media view and the row; it is used for media whose file is on disk.
     */
    public View.OnLongClickListener alertForAudioAndVideoMessage(final Message message) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final CharSequence[] items = {
                        context.getString(R.string.forward_message), context.getString(R.string.delete), context.getString(R.string.replyMessage)
                };

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setItems(items, new DialogInterface.OnClickListener() {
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
                                    callback.onReplySelected(message, "");
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
                // False marks the long press as not consumed.
                return false;
            }
        };
    }

    /**
     * Hides all three right-side status icons, then shows the one for -1, 0 or 1; any other value
     * leaves all three hidden.
     */
    private void showMessageStatusIcon(ViewHolder viewHolder, int status) {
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
     * Opens ImageViewerActivity with the photo URL, message id and time, whether the signed-in
     * user sent it, and a display name that falls back to "+" plus the other party's msisdn when
     * their name is null or empty.
     */
    public void viewImage(String photoUrl, Message message) {
        Boolean isMe = false;
        if (message.getFrom().equals(currentUser.getMsisdn())) {
            isMe = true;
        }
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        intent.putExtra("imagePath", photoUrl);
        intent.putExtra("isMessage", true);
        intent.putExtra("messageId", message.getId());
        intent.putExtra("isMe", isMe);
        intent.putExtra("name", user.getName() == null || user.getName().length() == 0 ? "+" + user.getMsisdn() : user.getName());
        intent.putExtra("date", message.getTime());
        context.startActivity(intent);
    }

    /**
     * Formats a contact JSON as name, newline, number; a missing key or bad JSON gives an empty
     * string.
     */
    public String getContactNameAndMsisdn(String text) {
        String res = "";
        try {
            JSONObject contactJson = new JSONObject(text);
            String name = contactJson.getString("name");
            String msisdn = contactJson.getString("msisdn");
            res = name + "\n" + msisdn;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Two-button dialog for a shared contact: the yes button is relabelled Call and opens the
     * dialer, the no button is relabelled Add contact and leads to addContactToMyPhoneDialog. The
     * buttons are looked up by id after show().
     */
    public void askForCallOrAddContact(final String msisdn, final String name) {
        final CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(activity);
        // A transparent window background lets the dialog's own layout supply the visible shape.
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(activity.getResources().getString(R.string.doYouWantToCallOrAddNumber));
        cdd.show();
        Button callButton = (Button) cdd.findViewById(R.id.yes_button);
        callButton.setText(R.string.call);
        callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills the dialer with the number; the user still places the
                // call, so no call permission is needed.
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
            public void onClick(View v) {
                addContactToMyPhoneDialog(msisdn, name);
                cdd.hide();
            }
        });
        newButton.setText(R.string.addContact);
    }

    /**
     * Second step of adding a contact: Existing asks for read and write contact access and opens
     * the insert-or-edit picker, New asks for write access and opens a new contact filled with
     * number and name. A denial on either path hides this dialog and shows a one-button notice.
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
            public void onClick(View v) {
                Dexter.withActivity(activity)
                        .withPermissions(
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // Both requested permissions must be granted; the count of 2
                                // matches the two permissions listed above and must change with
                                // them.
                                if (report.getGrantedPermissionResponses().size() == 2) {
                                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                    // This path puts "+" before the number, while the new-contact
                                    // path below passes the number unchanged.
                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + msisdn);
                                    activity.startActivity(intent);
                                    cdd.hide();
                                } else {
                                    cdd.hide();
                                    // A new local dialog shadows the outer cdd, which was hidden
                                    // just before.
                                    CustomDialogClass cdd = new CustomDialogClass(activity);
                                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    cdd.setText(activity.getString(R.string.contactPermissionDenied));
                                    cdd.show();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues the request without showing any explanation first.
                                token.continuePermissionRequest();
                                Log.e(TAG, "onPermissionsChecked: okee");
                            }
                        }).check();
                // Runs as soon as the request has been started, so this dialog is hidden before
                // the permission answer arrives.
                cdd.hide();
            }
        });
        Button newButton = (Button) cdd.findViewById(R.id.no_button);
        newButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dexter.withActivity(activity)
                        .withPermission(Manifest.permission.WRITE_CONTACTS)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                Intent intent2 = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                                // The new contact gets the number as given and the name from the
                                // shared contact.
                                intent2.putExtra(ContactsContract.Intents.Insert.PHONE, msisdn);
                                intent2.putExtra(ContactsContract.Intents.Insert.NAME, name);
                                activity.startActivity(intent2);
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
                cdd.hide();
            }
        });
        newButton.setText(R.string.newContact);
    }

    /**
     * Pulls a frame from this message's local mp4 and saves it as the cached JPEG, so later binds
     * find it through checkVideoFrameExist and load it with Glide. Any failure is printed and null
     * is returned, which clears the image view it is given to.
     */
    public Bitmap retriveVideoFrameFromVideo(String id) {
        String inputPath = getFullPath(id);

        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        Uri uri = Uri.parse(inputPath);
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // From API 14 on, the source is the parsed URI's path; for a plain file path that is
            // the same string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(uri.getPath());
            else
                mediaMetadataRetriever.setDataSource(inputPath);
            // The time is in microseconds, so 1000 asks for a frame near the first millisecond of
            // the video.
            bitmap = mediaMetadataRetriever.getFrameAtTime(1000); //unit in microsecond
            saveVideoFrameToStorage(bitmap, id);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) {
                // Released in finally, so the retriever is freed on success and on failure.
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return bitmap;
    }

    /**
     * Writes the frame to the screens folder under the videos folder as <messageId>.jpg at JPEG
     * quality 90, the same path getVideoFramePath returns. A null bitmap fails inside the try and
     * is only printed.
     */
    private void saveVideoFrameToStorage(Bitmap bmp, String messageId) {
        File myDir = new File(getDirectory() + "screens");
        // Creates the screens folder and any missing parents; the result is not checked.
        myDir.mkdirs();
        String fname = messageId + ".jpg";
        File file = new File(myDir, fname);
        Log.i("MessagesAdapter", "" + file);
        // An earlier frame file for the same message is deleted before writing, so the new frame
        // replaces it.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True when the cached frame file for the message exists.
     */
    private boolean checkVideoFrameExist(String messageId) {
        File file = new File(getVideoFramePath(messageId));
        Log.e(TAG, "checkVideoFrameExist: " + getFullPath(messageId) + "   " + file.exists());
        return file.exists();
    }

    public String getVideoFramePath(String messageId) {
        String mFormat = "jpg";
        // For message id abc this gives <videos folder>screens/abc.jpg.
        String localpath = getDirectory() + "screens/" + messageId + "." + mFormat.toLowerCase();
        Log.d(TAG, "getVideoFramePath: " + localpath);
        return localpath;
    }

    /**
     * Local mp4 path of a video message, for id abc <videos folder>abc.mp4; frame extraction and
     * the play intents both use it.
     */
    public String getFullPath(String id) {
        String mFormat = "mp4";
        String localpath = getDirectory() + id + "." + mFormat.toLowerCase();
        Log.d("ADAPTER", "getFullPath: " + localpath);
        return localpath;
    }

    /**
     * Folder for videos and, below it, cached frames: Android/data/<package name>/videos/ on the
     * primary external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + (File.separator) + "Android/data/" + context.getPackageName() + "/videos/";
    }

    /**
     * Local JPEG path of a photo, for id abc <photos folder>abc.jpg, loaded when
     * PhotoDownloaderUtil reports the file present.
     */
    public String getPhotoFullPath(String messageId) {
        String mFormat = "jpg";
        String localpath = getPhotosDirectory() + messageId + "." + mFormat.toLowerCase();
        Log.d(TAG, "getFullPath: " + localpath);
        return localpath;
    }

    /**
     * Sibling of the videos folder, built the same way with photos in place of videos.
     */
    public String getPhotosDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + (File.separator) + "Android/data/" + context.getPackageName() + "/photos/";
    }

    /**
     * Holds the looked-up views of one row and is kept in the row's tag; it is given the row view
     * but in this adapter is used only through that tag.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView right_txtMsg, right_msgTime, notification_message;
        ImageView right_imgMsg, right_msgStatus_notSent, right_msgStatus_Sent, right_msgStatus_Read;
        ProgressBar right_downloading_bar;
        LinearLayout leftMessage, rightMessage;

        TextView left_txtMsg, left_msgTime;
        ImageView left_imgMsg, right_contact_message_photo, left_contact_message_photo;
        RelativeLayout left_contact_message_holder, right_contact_message_holder, right_message_reply, left_message_reply, right_removed_message, left_removed_message;
        TextView dateChanged, right_contact_message_name, right_contact_message_msisdn,
                left_contact_message_name, left_contact_message_msisdn;
        Button left_btn_send_location;
        RelativeLayout rightAudioMessageHolder, rightVideoMessageHolder, leftAudioMessageHolder, leftVideoMessageHolder;
        TextView rightAudioDurationTxtView, leftAudioDurationTxtView;
        ImageView rightAudioPlayBtn, rightAudioPauseBtn, rightAudioCancelBtn,
                rightAudioUploadBtn, rightAudioDownloadBtn,
                rightVideoDownloadBtn, rightVideoUploadBtn, rightVideoPlayBtn, rightVideoThumbImage,
                leftAudioPlayBtn, leftAudioPauseBtn,
                leftAudioDownloadBtn, leftVideoDownloadBtn, leftVideoPlayBtn, leftVideoThumbImage;
        SeekBar rightAudioSeekBar, leftAudioSeekBar;
        ProgressBar rightAudioProgressBar, rightVideoProgressBar, leftAudioProgressBar, leftVideoProgressBar;
        /**
         * Id of the message this row was bound to last, set on every bind; updateTimer writes into
         * the row only when it matches the playing message.
         */
        String currentPlayingMessageId;
        /**
         * Set by pauseMedia and read by resumeMedia; starts true.
         */
        boolean isPaused = true;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Swaps in a new shared player and registers this adapter for its callbacks, so that
     * onPrepared and onCompletion keep reaching the adapter.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Clears the current clip without touching the player or the tick loop; rows bound afterwards
     * show play, and the next play tap reloads the data source.
     */
    public void resetFromActivity() {
        currentPlayingMessage = null;
    }

    /**
     * Draws a row's audio controls from whether its message is currentPlayingMessage: pause
     * visible and bar enabled when it is, otherwise play visible, bar disabled at 0 and elapsed
     * time hidden. The side is chosen by sender, as in getView.
     */
    private void resetView(ViewHolder holder, Message message) {
        if (currentPlayingMessage != null && message.getId().equals(currentPlayingMessage.getId())) {
            // The playing clip's ticks follow it to the row that shows it now.
            currentPlayingAudioViewHolder = holder;
            // Only the playing row's visibility and enabled state change; its bar max and progress
            // stay as startMedia and updateTimer left them.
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
                holder.rightAudioDurationTxtView.setVisibility(View.INVISIBLE);
            } else {
                holder.leftAudioPlayBtn.setVisibility(View.VISIBLE);
                holder.leftAudioPauseBtn.setVisibility(View.INVISIBLE);
                holder.leftAudioSeekBar.setEnabled(false);
                holder.leftAudioSeekBar.setProgress(0);
                holder.leftAudioDurationTxtView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void pauseMedia(Message message) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // Needs currentPlayingAudioViewHolder to be set; the flag is what resumeMedia checks
            // later.
            currentPlayingAudioViewHolder.isPaused = true;
            if (message.getFrom().equals(currentUser.getMsisdn())) {
                currentPlayingAudioViewHolder.rightAudioPlayBtn.setVisibility(View.VISIBLE);
                currentPlayingAudioViewHolder.rightAudioPauseBtn.setVisibility(View.INVISIBLE);
            } else {
                currentPlayingAudioViewHolder.leftAudioPlayBtn.setVisibility(View.VISIBLE);
                currentPlayingAudioViewHolder.leftAudioPauseBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the player again only when the current holder is marked paused and the player is not
     * playing, and reports whether it did.
     */
    private boolean resumeMedia(Message message) {
        boolean isResumed = false;
        if (currentPlayingAudioViewHolder.isPaused) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                if (message.getFrom().equals(currentUser.getMsisdn())) {
                    currentPlayingAudioViewHolder.rightAudioPlayBtn.setVisibility(View.GONE);
                    currentPlayingAudioViewHolder.rightAudioPauseBtn.setVisibility(View.VISIBLE);
                } else {
                    currentPlayingAudioViewHolder.leftAudioPlayBtn.setVisibility(View.GONE);
                    currentPlayingAudioViewHolder.leftAudioPauseBtn.setVisibility(View.VISIBLE);
                }
                isResumed = true;
            }

        }
        return isResumed;
    }

    /**
     * Preparation begun by a play tap ends here; startMedia then draws the row and starts the
     * sound.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        startMedia();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // End of clip: the current row goes back to play with an empty, disabled bar and hidden
        // time, chosen by the sender of the playing message.
        if (currentPlayingMessage.getFrom().equals(currentUser.getMsisdn())) {
            currentPlayingAudioViewHolder.rightAudioPlayBtn.setVisibility(View.VISIBLE);
            currentPlayingAudioViewHolder.rightAudioPauseBtn.setVisibility(View.GONE);
            currentPlayingAudioViewHolder.rightAudioSeekBar.setEnabled(false);
            currentPlayingAudioViewHolder.rightAudioSeekBar.setProgress(0);
            currentPlayingAudioViewHolder.rightAudioDurationTxtView.setVisibility(View.INVISIBLE);
        } else {
            currentPlayingAudioViewHolder.leftAudioPlayBtn.setVisibility(View.VISIBLE);
            currentPlayingAudioViewHolder.leftAudioPauseBtn.setVisibility(View.GONE);
            currentPlayingAudioViewHolder.leftAudioSeekBar.setEnabled(false);
            currentPlayingAudioViewHolder.leftAudioSeekBar.setProgress(0);
            currentPlayingAudioViewHolder.leftAudioDurationTxtView.setVisibility(View.INVISIBLE);
        }
        mediaPlayer.reset();
        // Stopping the loop here ends the 100 ms ticks for the finished clip.
        handler.removeCallbacks(runnable);
        // Cleared last, so the next tap on the same clip finds no current clip and reloads its
        // source.
        currentPlayingMessage = null;

    }

    /**
     * Needs currentPlayingMessage and currentPlayingAudioViewHolder from the play tap. The tick
     * loop is posted before start, so the first update comes about 100 ms after the sound begins.
     */
    private void startMedia() {
        // This is the total duration in milliseconds. A 95-second clip gives
        // 95000, which becomes the seek bar max so that progress and getCurrentPosition share
        // units.
        int duration = mediaPlayer.getDuration();
        if (currentPlayingMessage.getFrom().equals(currentUser.getMsisdn())) {
            currentPlayingAudioViewHolder.rightAudioPlayBtn.setVisibility(View.INVISIBLE);
            currentPlayingAudioViewHolder.rightAudioPauseBtn.setVisibility(View.VISIBLE);
            // A max in milliseconds lets the seek listener pass progress straight to seekTo and
            // lets updateTimer write getCurrentPosition as progress unchanged.
            currentPlayingAudioViewHolder.rightAudioSeekBar.setMax(duration);
            currentPlayingAudioViewHolder.rightAudioSeekBar.setEnabled(true);
        } else {
            currentPlayingAudioViewHolder.leftAudioPlayBtn.setVisibility(View.INVISIBLE);
            currentPlayingAudioViewHolder.leftAudioPauseBtn.setVisibility(View.VISIBLE);
            currentPlayingAudioViewHolder.leftAudioSeekBar.setMax(duration);
            currentPlayingAudioViewHolder.leftAudioSeekBar.setEnabled(true);
        }
        handler.postDelayed(runnable, 100);
        mediaPlayer.start();
    }

    /**
     * Requires currentPlayingMessage to be non-null. Only the message that is currently playing
     * may write to the shared holder, and only while that holder's row still shows it.
     */
    private void updateTimer(Message message, int elapsedSeconds) {
        // The first test keeps a loop or seek listener of another clip from drawing; the second
        // keeps the playing clip from drawing into a recycled row now bound to a different
        // message.
        if (currentPlayingMessage.getId().equals(message.getId()) && message.getId().equals(currentPlayingAudioViewHolder.currentPlayingMessageId)) {
            // Example: 754 elapsed seconds give 12 minutes and 34 seconds, shown as 12:34; %02d
            // pads 5 seconds to 05, and minutes beyond 99 print in full.
            int minutes = elapsedSeconds / 60;
            int seconds = elapsedSeconds - minutes * 60;
            if (message.getFrom().equals(currentUser.getMsisdn())) {
                currentPlayingAudioViewHolder.rightAudioDurationTxtView.setVisibility(View.VISIBLE);
                currentPlayingAudioViewHolder.rightAudioSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                currentPlayingAudioViewHolder.rightAudioDurationTxtView.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            } else {
                currentPlayingAudioViewHolder.leftAudioDurationTxtView.setVisibility(View.VISIBLE);
                currentPlayingAudioViewHolder.leftAudioSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                currentPlayingAudioViewHolder.leftAudioDurationTxtView.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            }
        }
    }


}
