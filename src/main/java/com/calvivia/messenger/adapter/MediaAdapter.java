/*
 * Shows the photos and videos of one conversation as tiles, one per message, each labelled with
 * its sender and a relative time. A photo loads from the local photos folder once downloaded.
 * Until then it loads from a server URL while PhotoDownloaderUtil fetches a local copy. A video
 * shows a thumbnail: a cached JPEG under videos/screens if present, or else a frame pulled from
 * the local MP4 by retriveVideoFrameFromVideo, which also writes that JPEG so later binds reuse
 * it. Taps are passed to the MediaInteractionListener.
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
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.PhotoDownloaderUtil;
import com.calvivia.messenger.util.VideoDownloaderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MediaAdapter extends BaseAdapter {
    private static final String TAG = "MediaAdapter";
    SQLiteHandler db;
    User user;
    User currentUser;
    /**
     * Session uuid, read once at construction; together with the current user's number it forms
     * part of every remote photo URL.
     */
    String uuid;
    Activity activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list, read by position on every getCount and getView call.
     */
    private List<Message> messages;
    MediaInteractionListener callback;

    SessionManager sessionManager;

    public MediaAdapter(Context context, List<Message> messages, User user, Activity activity, MediaInteractionListener callback) {
        this.context = context;
        db = new SQLiteHandler(context);
        this.messages = messages;
        this.user = user;
        sessionManager = new SessionManager(context);
        // The current user is read once; getView compares each message's sender with this user's
        // number to label the user's own messages.
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.callback = callback;
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // An empty list or a position past the end returns the recycled view unchanged, which is
        // null when there is none, instead of throwing.
        if (messages.size() == 0 || messages.size() <= position)
            return convertView;
        final Message message = messages.get(position);

        // Message times are parsed as UTC ISO-8601 with milliseconds; if parsing fails the current
        // time is kept, so the tile reads as today.
        SimpleDateFormat dateToShow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateToShow.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateOfMessage = new Date();
        try {
            dateOfMessage = dateToShow.parse(message.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String timeOfMessage = "";
        // Labels use the device's default time zone. For example, a message from two hours ago
        // gives "TODAY 14:05". The second test adds one day, so a message from yesterday lands in
        // today and gets "YESTERDAY". Anything older shows day, month and year.
        if (DateUtils.isToday(dateOfMessage.getTime())) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            timeOfMessage = "TODAY " + sdf.format(dateOfMessage);
        } else if (DateUtils.isToday(dateOfMessage.getTime() + DateUtils.DAY_IN_MILLIS)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            timeOfMessage = "YESTERDAY " + sdf.format(dateOfMessage);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            timeOfMessage = sdf.format(dateOfMessage);
        }
        ViewHolder holder;
        // A new row is inflated and its views looked up once; the holder is attached as the tag
        // further down, before returning, so a recycled row finds it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_media_item, null);
            holder = new ViewHolder(convertView);

            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.playBtn = (ImageView) convertView.findViewById(R.id.playBtn);
            holder.ownerNameTxt = (TextView) convertView.findViewById(R.id.senderName);
            holder.timeAndDateTxt = (TextView) convertView.findViewById(R.id.timeAndDate);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The user's own messages read "You"; every other sender is shown with the name of the
        // user passed to the constructor.
        if (message.getFrom().equals(currentUser.getMsisdn())) {
            holder.ownerNameTxt.setText("You");
        } else {
            holder.ownerNameTxt.setText(user.getName());
        }
        holder.timeAndDateTxt.setText(timeOfMessage);

        // message type 1 is a photo, anything else a video
        if (message.getMessage_type() == 1) {
            PhotoDownloaderUtil photoDownloaderUtil = new PhotoDownloaderUtil();
            // A photo that was already downloaded loads straight from its local file.
            if (photoDownloaderUtil.checkPhotoExist(message.getId())) {
                Glide.with(context).load(getPhotoFullPath(message.getId())).into(holder.imageView);
            } else {
                // Otherwise the tile shows the server copy; for message id 42 the URL ends in
                // <msisdn>/<uuid>/42. Glide caches it on disk while the local download starts, so
                // later binds take the file branch.
                String path = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                Glide.with(context).load(path).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView);
                Log.d(TAG, "onCreate: loading photo " + message.getId());
                photoDownloaderUtil.downloadPhoto(message);
            }
            // Photos hide the play overlay and videos show it; both are set on every bind because
            // rows are recycled between the two types.
            holder.playBtn.setVisibility(View.GONE);
        } else {

            Log.e(TAG, "getView: message -> " + message.getId() + "checkVideoExist -> " + new VideoDownloaderUtil().checkVideoExist(message.getId()) + "   ; checkVideoFrameExist -> " + checkVideoFrameExist(message.getId()));
            // A cached frame JPEG is used when present. Otherwise a frame is extracted on the
            // calling thread from the local MP4 and stored for next time. A null frame clears the
            // image.
            if (checkVideoFrameExist(message.getId())) {
                Glide.with(context).load(getVideoFramePath(message.getId())).into(holder.imageView);
            } else {
                holder.imageView.setImageBitmap(retriveVideoFrameFromVideo(message.getId()));
            }


            holder.playBtn.setVisibility(View.VISIBLE);

        }

        convertView.setTag(holder);
        // The listener is replaced on every bind so that it captures this message, not one from a
        // recycled row.
        if (message.getMessage_type() == 1) {
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    callback.onPhotoSelected(message);
                }
            });
        } else {
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    VideoDownloaderUtil videoDownloaderUtil = new VideoDownloaderUtil();
                    // A video tap does nothing until the MP4 exists locally.
                    if (videoDownloaderUtil.checkVideoExist(message.getId())) {
                        callback.onVideoPlaySelected(message);
                    }
                }
            });
        }
        return convertView;

    }

    /**
     * Reads the frame at 1000 microseconds (one millisecond in) from videos/<id>.mp4, saves it as
     * the thumbnail JPEG and returns it. Any failure, such as a missing file, is printed and
     * yields null. The retriever is released in every case.
     */
    public Bitmap retriveVideoFrameFromVideo(String messageId) {
        String videoPath = getFullPath(messageId);
        Bitmap bitmap = null;
        Uri uri = Uri.parse(videoPath);
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // From API 14 on, the path part of the parsed URI is passed; for a plain absolute path
            // this is the same string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(uri.getPath());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime(1000);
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
     * Writes the frame to videos/screens/<id>.jpg as a JPEG at quality 90, creating the folder and
     * replacing any existing file. Errors are only printed and leave no file, so the next bind
     * extracts the frame again.
     */
    private void saveVideoFrameToStorage(Bitmap bitmap, String messageId) {
        String root = getDirectory();
        File myDir = new File(root + "screens");
        myDir.mkdirs();
        String fname = messageId + ".jpg";
        File file = new File(myDir, fname);
        Log.i(TAG, "" + file);
        if (file.exists())
            file.delete();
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
     * Caches the four views of a tile and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView, playBtn;
        TextView ownerNameTxt, timeAndDateTxt;


        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * True when the thumbnail JPEG for this message already exists under videos/screens.
     */
    private boolean checkVideoFrameExist(String messageId) {
        File f = new File(getVideoFramePath(messageId));
        Log.e(TAG, "checkVideoFrameExist: " + getFullPath(messageId) + "   " + f.exists());
        return f.exists();
    }

    public String getVideoFramePath(String id) {
        String mFormat = "jpg";
        // For example, id 42 gives <external>/Android/data/<package>/videos/screens/42.jpg, the
        // same file that saveVideoFrameToStorage writes.
        String localpath = getDirectory() + "screens/" + id + "." + mFormat.toLowerCase();
        Log.d("MediaAdapter", "getVideoFramePath: " + localpath);
        return localpath;

    }

    public String getFullPath(String id) {
        String mFormat = "mp4";
        // Local video file, videos/<id>.mp4, which is what retriveVideoFrameFromVideo reads.
        String localpath = getDirectory() + id + "." + mFormat.toLowerCase();
        Log.d("ADAPTER", "getFullPath: " + localpath);
        return localpath;
    }

    public String getDirectory() {
        // Root for videos and their thumbnails on shared external storage; it ends in a separator
        // so callers append file names directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + context.getPackageName() + "/videos/";
    }

    public String getPhotoFullPath(String id) {
        String mFormat = "jpg";
        // Local downloaded photo, photos/<id>.jpg; getView loads this path when checkPhotoExist
        // reports the photo present.
        String localpath = getPhotosDirectory() + id + "." + mFormat.toLowerCase();
        Log.d(TAG, "getFullPath: " + localpath);
        return localpath;
    }


    public String getPhotosDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + context.getPackageName() + "/photos/";
    }
}
