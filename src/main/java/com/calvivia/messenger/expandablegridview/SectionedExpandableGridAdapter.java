/*
 * Shows a flat list of Section and Message objects in a RecyclerView grid, where each section row
 * spans the full grid width and each message is one media tile. The constructor loads the current
 * user, a session id and the chat partner once, and onBindViewHolder uses them to fill each tile
 * with a sender label, a relative timestamp and an image. Photos load from a local file if one
 * exists; otherwise they load from a server URL and a download is started. Video tiles use a
 * cached frame JPEG, or pull a frame from the local mp4 and save it for later binds. Taps, long
 * presses and section toggles go to the two listeners.
 */
package com.calvivia.messenger.expandablegridview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An adapter that serves as an adapter to a {@link RecyclerView}
 * and provides support for displaying Sections using only a {@link GridLayoutManager}
 */

public class SectionedExpandableGridAdapter extends RecyclerView.Adapter<SectionedExpandableGridAdapter.ViewHolder> {
    private static final String TAG = "SectionedExpandableGrid";

   /**
    * Both view types are layout resource IDs, so onCreateViewHolder can inflate the viewType value
    * directly with no mapping.
    */
   private static final int VIEW_TYPE_ITEM = R.layout.list_media_item;
    private static final int VIEW_TYPE_SECTION = R.layout.layout_section;

    private final Context mContext;
    private final MediaInteractionListener mItemClickListener;
    private final SectionStateChangeListener mSectionStateChangeListener;

    Activity activity;

    /**
     * Holds the caller's list as passed, mixing Section and Message entries; any entry that is not
     * a Section is cast to Message when bound.
     */
    private ArrayList<Object> mDataArrayList;
    SessionManager sessionManager;
    User currentUser;
    String uuid;
    SQLiteHandler db;
    /**
     * Chat partner looked up by the msisdn given to the constructor; its name labels every message
     * whose sender is not the current user.
     */
    User user;


    public SectionedExpandableGridAdapter(final Context context, ArrayList<Object> dataArrayList, final String userMsisdn, final GridLayoutManager gridLayoutManager,
                                           final MediaInteractionListener itemClickListener, final SectionStateChangeListener sectionStateChangeListener) {
        mContext = context;
        mItemClickListener = itemClickListener;
        mSectionStateChangeListener = sectionStateChangeListener;
        mDataArrayList = dataArrayList;


        sessionManager = new SessionManager(mContext);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();

        db = new SQLiteHandler(mContext);
        user = db.getUser(userMsisdn);

        // Change the span size of the sections depending upon the span count provided by user
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a span count of 3, a section row takes all 3 columns and each media tile
                // takes 1, so tiles under a header wrap three per row.
                return isSection(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });

    }

    private boolean isSection(int position) {
        return mDataArrayList.get(position) instanceof Section;
    }


    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // viewType is the layout ID returned by getItemViewType.
        View view = LayoutInflater.from(mContext).inflate(viewType, parent, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // holder.viewType was set at creation from getItemViewType, so the branch always matches
        // the layout the holder inflated.
        switch (holder.viewType) {
            case VIEW_TYPE_SECTION:
                Section section = (Section) mDataArrayList.get(position);

                holder.sectionTextView.setText(section.getName());
                // A recycled holder still has the listener of the section it showed before.
                holder.sectionToggleButton.setOnCheckedChangeListener(null);
                holder.sectionToggleButton.setChecked(section.isExpanded);
                holder.sectionToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mSectionStateChangeListener.onSectionStateChanged(section, isChecked);
                    }
                });
                break;

            case VIEW_TYPE_ITEM:

                final Message message = (Message) mDataArrayList.get(position);
                // Message times are parsed as UTC with milliseconds and a literal Z. If parsing
                // fails, dateValue keeps the current time, so the label reads TODAY with the
                // present time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date dateValue = new Date();
                try {
                    dateValue = sdf.parse(message.getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String datePiece = "";
                // DateUtils.isToday compares in the device's time zone, and these display formats
                // set no zone, so a UTC time is shown as local time.
                if (DateUtils.isToday(dateValue.getTime())) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    datePiece = "TODAY " + dateFormat.format(dateValue);
                } else if (DateUtils.isToday(dateValue.getTime() + DateUtils.DAY_IN_MILLIS)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    datePiece = "YESTERDAY " + dateFormat.format(dateValue);
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    datePiece = dateFormat.format(dateValue);
                }

                // Messages sent by the logged-in user are labelled "You" rather than by name.
                if (message.getFrom().equals(currentUser.getMsisdn())) {
                    holder.ownerNameTxt.setText("You");
                } else {
                    holder.ownerNameTxt.setText(user.getName());
                }

                holder.timeAndDateTxt.setText(datePiece);

                // Type 1 is a photo; every other type value is handled as a video.
                if (message.getMessage_type() == 1) {

                    PhotoDownloaderUtil photoDownloaderUtil = new PhotoDownloaderUtil();
                    if (photoDownloaderUtil.checkPhotoExist(message.getId())) {
                        Glide.with(mContext)
                                .load(getPhotoFullPath(message.getId()))
                                .into(holder.imageView);
                    } else {
                        // The server path is the photo base URL plus the current user's msisdn,
                        // the session uuid and the message id. DiskCacheStrategy.ALL makes Glide
                        // keep the fetched image on disk, and downloadPhoto is called on each bind
                        // until checkPhotoExist finds the local file.
                        String downloadUrl = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();

                        Glide.with(mContext)
                                .load(downloadUrl)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.imageView);

                        Log.d(TAG, "onCreate: loading photo " + message.getId());

                        photoDownloaderUtil.downloadPhoto(message);
                    }

                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mItemClickListener.onPhotoSelected(message);
                        }
                    });
                    // Holders are recycled between photos and videos, so the play button's
                    // visibility is set in both branches.
                    holder.playBtn.setVisibility(View.GONE);
                } else {
                    Log.e(TAG, "getView: message -> " + message.getId() + "checkVideoExist -> " + new VideoDownloaderUtil().checkVideoExist(message.getId()) + "   ; checkVideoFrameExist -> " + checkVideoFrameExist(message.getId()));
                    // A saved frame JPEG is loaded through Glide. Without one, the frame is pulled
                    // from the mp4 on the binding thread, and that also saves the JPEG so later
                    // binds take the first path.
                    if (checkVideoFrameExist(message.getId())) {
                        Glide.with(mContext).load(getVideoFramePath(message.getId()))
                                .into(holder.imageView);
                    } else {
                        // retriveVideoFrameFromVideo returns null if the video is missing or
                        // unreadable, which leaves the ImageView without a bitmap.
                        holder.imageView.setImageBitmap(retriveVideoFrameFromVideo(message.getId()));
                    }

                    // One listener serves both the thumbnail and the play button, so a tap on
                    // either starts playback of the same message.
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mItemClickListener.onVideoPlaySelected(message);
                        }
                    };
                    holder.imageView.setOnClickListener(onClickListener);
                    holder.playBtn.setOnClickListener(onClickListener);
                    holder.playBtn.setVisibility(View.VISIBLE);
                }

                holder.imageView.setLongClickable(true);
                // Returning true consumes the long press, so the click listener set above does not
                // also fire for the same gesture.
                holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mItemClickListener.onLongPressed(message);
                        return true;
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDataArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }


    /**
     * Builds the local mp4 path from the message id, grabs the frame at 1000 microseconds (1 ms
     * in), and writes it to the frame cache. Any exception is printed and the method returns
     * whatever bitmap it had, null if the grab failed. The retriever is released in finally on
     * every path.
     */
    public Bitmap retriveVideoFrameFromVideo(String messageId) {
        Bitmap bitmap = null;
        String videoPath = getFullPath(messageId);
        Uri uri = Uri.parse(videoPath);
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // On ICE_CREAM_SANDWICH and later, the path is taken back out of the parsed Uri; on
            // older versions the raw string is used.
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
     * Writes the frame as a JPEG at quality 90 to videos/screens/<id>.jpg, the same path
     * getVideoFramePath builds, so checkVideoFrameExist finds it on the next bind.
     */
    private void saveVideoFrameToStorage(Bitmap bmp, String messageId) {
        File myDir = new File(getDirectory() + "screens");
        // mkdirs creates the screens folder on first use and does nothing if it already exists.
        myDir.mkdirs();
        String fname = messageId + ".jpg";
        File file = new File(myDir, fname);
        Log.i(TAG, "" + file);
        // Any older frame for the same message is removed before the new one is written.
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkVideoFrameExist(String messageId) {
        // The answer depends only on whether the frame file exists; the logged path is that of the
        // video.
        File file = new File(getVideoFramePath(messageId));
        Log.e(TAG, "checkVideoFrameExist: " + getFullPath(messageId) + "   " + file.exists());
        return file.exists();
    }

    public String getVideoFramePath(String messageId) {
        String mFormat = "jpg";
        // For message id 42 this gives <external
        // storage>/Android/data/<package>/videos/screens/42.jpg.
        String localpath = getDirectory() + "screens/" + messageId + "." + mFormat.toLowerCase();
        Log.d(TAG, "getVideoFramePath: " + localpath);
        return localpath;
    }

    public String getFullPath(String id) {
        String mFormat = "mp4";
        // For id 42 this gives <external storage>/Android/data/<package>/videos/42.mp4, the file
        // the frame is taken from.
        String localpath = getDirectory() + id + "." + mFormat.toLowerCase();
        Log.d("ADAPTER", "getFullPath: " + localpath);
        return localpath;
    }

    /**
     * The result ends with a separator, so callers append file or folder names directly.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator
                + "Android/data/"
                + mContext.getPackageName()
                + "/videos/";
    }

    public String getPhotoFullPath(String messageId) {
        String mFormat = "jpg";
        // For id 42 this gives .../photos/42.jpg, the file whose presence decides between local
        // and server loading.
        String localpath = getPhotosDirectory() + messageId + "." + mFormat.toLowerCase();
        Log.d(TAG, "getFullPath: " + localpath);
        return localpath;
    }

    public String getPhotosDirectory() {
        return Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator
                + "Android/data/"
                + mContext.getPackageName()
                + "/photos/";
    }

    /**
     * Each holder looks up only the views of its own layout; the fields of the other type stay
     * null, which is why binding switches on viewType before touching them.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView sectionTextView;
        ToggleButton sectionToggleButton;

        ImageView imageView, playBtn;

        TextView ownerNameTxt;
        TextView timeAndDateTxt;

        int viewType;
        View view;

        public ViewHolder(final View itemView, final int viewType) {
            super(itemView);
            this.viewType = viewType;
            this.view = itemView;
            if (viewType == VIEW_TYPE_ITEM) {
                imageView = (ImageView) itemView.findViewById(R.id.image);
                playBtn = (ImageView) itemView.findViewById(R.id.playBtn);

                ownerNameTxt = (TextView) itemView.findViewById(R.id.senderName);
                timeAndDateTxt = (TextView) itemView.findViewById(R.id.timeAndDate);
            } else {
                sectionTextView = (TextView) itemView.findViewById(R.id.text_section);
                sectionToggleButton = (ToggleButton) itemView.findViewById(R.id.toggle_button_section);
            }
        }
    }


}
