/*
 * Fills a list of a group's shared photos and videos, one row per message, showing the sender, a
 * relative timestamp and a thumbnail. The constructor builds a number-to-name map from the group
 * members and reads the signed-in user and uuid from the session. getView uses the map to label
 * senders and the user and uuid to build photo URLs. Photos load through Glide from the server.
 * For videos, a JPEG frame cached under the app's external videos folder is reused; when it is
 * absent, a frame is pulled from the local MP4 and written there, so later binds can take the
 * cached path.
 */
package com.calvivia.messenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.MediaInteractionListener;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GroupMediaAdapter extends BaseAdapter {

    private static final String TAG = "MediaAdapter";
    private Context context;
    private LayoutInflater inflater;
    private List<Message> messages;

    /**
     * Maps each member's msisdn to their display name; if two members share an msisdn, the later
     * one in the list wins.
     */
    private HashMap<String, String> group_member_msisdn_and_name_map;
    SessionManager sessionManager;
    Activity activity;
    MediaInteractionListener callback;
    User currentUser;
    String uuid;
    SQLiteHandler db;
    /**
     * Digits-only test; a display name that matches it is treated as a phone number and shown with
     * a leading plus.
     */
    String pattern = "^[0-9]*$";

    public GroupMediaAdapter(Context context, List<Message> messages, List<GroupMember> group_members, Activity activity, MediaInteractionListener callback) {
        this.context = context;
        db = new SQLiteHandler(context);
        this.messages = messages;

        group_member_msisdn_and_name_map = new HashMap<>();
        for (GroupMember member: group_members) {
            group_member_msisdn_and_name_map.put(member.getUser().getMsisdn(), member.getUser().getName());
        }

        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the Message, so callers get the message from
        // their own list.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup root) {

        // Guards against a position past the end of the list, e.g. after the list shrank; the
        // passed view is then returned unchanged, possibly null.
        if (messages.size() != 0 && messages.size() > i) {

            final Message message = messages.get(i);

            String time = "";

            // Message times are parsed as UTC in ISO form with milliseconds, while the display
            // formatters below use the device's default zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            // If parsing fails, d keeps the current time, so the row shows as TODAY with the
            // present clock time.
            Date d = new Date();
            try {
                d = sdf.parse(message.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (DateUtils.isToday(d.getTime())) {
                SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");

                time = "TODAY " + formatter2.format(d);
            } else if (DateUtils.isToday(d.getTime() + DateUtils.DAY_IN_MILLIS)) {
                SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");

                time = "YESTERDAY " + formatter2.format(d);

            } else {
                SimpleDateFormat formatter2 = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                time = formatter2.format(d);
            }

            ViewHolder holder;

            if (view == null) {
                // LayoutInflater is inflating views
                view = inflater.inflate(R.layout.list_media_item, null);

                // A fresh holder is filled here and attached as the view's tag further down, which
                // is what the recycled branch reads back.
                holder = new ViewHolder(view);
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.playBtn = (ImageView) view.findViewById(R.id.playBtn);
                holder.ownerNameTxt = (TextView) view.findViewById(R.id.senderName);
                holder.timeAndDateTxt = (TextView) view.findViewById(R.id.timeAndDate);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (message.getFrom().equals(currentUser.getMsisdn())) {
                holder.ownerNameTxt.setText("You");
            } else {
                // A sender missing from the group map is shown by raw number with a plus.
                if (group_member_msisdn_and_name_map.get(message.getFrom()) == null) {
                    holder.ownerNameTxt.setText("+" + message.getFrom());
                } else {
                    if (group_member_msisdn_and_name_map.get(message.getFrom()).matches(pattern))
                        holder.ownerNameTxt.setText("+" + group_member_msisdn_and_name_map.get(message.getFrom()));
                    else
                        holder.ownerNameTxt.setText(group_member_msisdn_and_name_map.get(message.getFrom()));
                }
            }

            holder.timeAndDateTxt.setText(time);

            // Type 1 is a photo; every other type is handled as a video.
            if (message.getMessage_type() == 1) {
                // The URL path is the base, the current user's msisdn, the session uuid, then the
                // message id, with Glide caching both source and resized images on disk.
                Glide.with(context)
                        .load(AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.imageView);

                holder.playBtn.setVisibility(View.GONE);
            } else {

                // A cached frame file lets Glide load it asynchronously; otherwise the frame is
                // extracted synchronously on the UI thread and saved, so when the save succeeds
                // later binds of the same video take this cached branch.
                if (checkVideoFrameExist(message.getId())) {
                    Glide.with(context)
                            .load(getVideoFramePath(message.getId()))
                            .into(holder.imageView);
                } else {
                    holder.imageView.setImageBitmap(retriveVideoFrameFromVideo(message.getId()));
                }

                holder.playBtn.setVisibility(View.VISIBLE);
            }

            // Set after binding so that a newly inflated view carries its holder for reuse.
            view.setTag(holder);

            // Only photo rows get a click handler, which passes the message to the callback; a
            // recycled row drops the one of the photo it showed before.
            if (message.getMessage_type() == 1) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        callback.onPhotoSelected(message);
                    }
                });
            } else {
                view.setOnClickListener(null);
            }

        }

        return view;
    }



    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }

        ImageView imageView;
        ImageView playBtn;
        TextView ownerNameTxt;
        TextView timeAndDateTxt;
    }

    /**
     * Reads a frame 1000 microseconds (one millisecond) into this message's local MP4 and caches
     * it as JPEG. Any failure, including a missing file, is caught and yields null, which leaves
     * the image view empty.
     */
    public Bitmap retriveVideoFrameFromVideo(String messageId) {
        String videoPath = getFullPath(messageId);
        Uri uri = Uri.parse(videoPath);
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // Both branches give the retriever the same local file path; the newer branch takes it
            // from the parsed Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(uri.getPath());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime(1l * 1000);

            saveVideoFrameToStorage(bitmap, messageId);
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
     * Writes the frame as JPEG at quality 90 to screens/<id>.jpg under getDirectory(), creating
     * the folder and replacing any older file; errors are only logged.
     */
    private void saveVideoFrameToStorage(Bitmap bitmap, String videoName) {
        File myDir = new File(getDirectory() + "screens");
        myDir.mkdirs();
        String fname = videoName + ".jpg";
        File file = new File(myDir, fname);
        Log.i(TAG, "" + file);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the path from getVideoFramePath, which is the same file saveVideoFrameToStorage
     * writes.
     */
    private boolean checkVideoFrameExist(String id) {
        File file = new File(getVideoFramePath(id));
        Log.e(TAG, "checkVideoFrameExist: " + getFullPath(id) + "   " + file.exists());
        return file.exists();
    }

    /**
     * For example, name 42 gives <external storage>/Android/data/<package>/videos/screens/42.jpg.
     */
    public String getVideoFramePath(String name) {
        String mFormat = "jpg";
        String localpath = getDirectory() + "screens/" + name + "." + mFormat.toLowerCase();
        Log.d(TAG, "getVideoFramePath: " + localpath);
        return localpath;
    }

    /**
     * For example, id 42 gives <directory>/42.mp4; this adapter only reads that file and never
     * writes it.
     */
    public String getFullPath(String id) {
        String mFormat = "mp4";

        String localpath = getDirectory() + id + "." + mFormat.toLowerCase();

        Log.d("ADAPTER", "getFullPath: " + localpath);

        return localpath;
    }

    /**
     * Root folder for both videos and their frames, under the app's package folder on external
     * storage; it ends in a separator so callers can append names directly.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + "Android/data/"
                + context.getPackageName()
                + "/videos/";
    }
}
