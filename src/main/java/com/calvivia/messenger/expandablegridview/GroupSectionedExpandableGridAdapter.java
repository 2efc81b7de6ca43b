/*
 * Binds a RecyclerView grid that mixes Section headers with photo and video Message tiles from one
 * flat list, where each Section spans a whole row and each Message fills one cell. The constructor
 * keeps the list as given, builds an msisdn-to-name map from the group members and installs the
 * span lookup on the grid manager. At bind time a Section shows its name and a toggle that reports
 * to the SectionStateChangeListener, while a Message shows its sender, a relative time and a
 * thumbnail, and forwards taps and long presses to the MediaInteractionListener. Thumbnails come
 * from files under the app's external photos and videos folders; a missing photo is loaded from
 * the server and downloaded, and a missing video frame is extracted from the local video and saved
 * for later binds.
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
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.PhotoDownloaderUtil;
import com.calvivia.messenger.util.VideoDownloaderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter with support for sections and expandable sections.
 */
public class GroupSectionedExpandableGridAdapter extends RecyclerView.Adapter<SectionedExpandableGridAdapter.ViewHolder> {

    private static final String TAG = "SectionedExpandableGrid";

    /**
     * Sections and media messages in the order they are displayed in the sectioned grid
     */
    private ArrayList<Object> mDataArrayList;
    /**
     * Used for inflating rows, for Glide requests and for the package name in every local storage
     * path.
     */
    private final Context mContext;

    /**
     * Listener for item clicks in the grid
     */
    private final MediaInteractionListener mItemClickListener;

    /**
     * Listener for sectioned view changes
     */
    private final SectionStateChangeListener mSectionStateChangeListener;

    /**
     * Resource id's for the different view types
     */
    private static final int VIEW_TYPE_SECTION = R.layout.layout_section;
    /**
     * Both view types are layout resource ids, so onCreateViewHolder can inflate the viewType it
     * receives directly without a mapping step.
     */
    private static final int VIEW_TYPE_ITEM = R.layout.list_media_item;

    Activity activity;
    SessionManager sessionManager;
    User currentUser;
    /**
     * Part of the server photo URL built in onBindViewHolder, next to the current user's msisdn.
     */
    String uuid;
    /**
     * Matches names made only of digits; such names are shown with a leading "+" as if they were
     * phone numbers.
     */
    String pattern = "^[0-9]*$";

    SQLiteHandler db;
    /**
     * Maps each group member's msisdn to their display name, used to label the sender of each
     * tile.
     */
    private HashMap<String, String> group_member_msisdn_and_name_map;

    public GroupSectionedExpandableGridAdapter(Context context,
                                               ArrayList<Object> dataArrayList,
                                               List<GroupMember> groupMembers,
                                               final GridLayoutManager gridLayoutManager,
                                               MediaInteractionListener itemClickListener,
                                               SectionStateChangeListener sectionStateChangeListener) {
        // Initialize
        mContext = context;
        mItemClickListener = itemClickListener;
        mSectionStateChangeListener = sectionStateChangeListener;
        // The reference is stored, not copied, so the list the caller later changes is the one the
        // adapter reads for positions, counts and span sizes.
        mDataArrayList = dataArrayList;

        sessionManager = new SessionManager(mContext);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();

        db = new SQLiteHandler(mContext);

        group_member_msisdn_and_name_map = new HashMap<>();

        for (GroupMember member : groupMembers) {
            // If two members share an msisdn, the later member's name overwrites the earlier one.
            group_member_msisdn_and_name_map.put(member.getUser().getMsisdn(), member.getUser().getName());
        }

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A Section takes the whole row and a media item one cell; with a span count of 3,
                // a header fills a row and items are laid out three per row beneath it.
                return isSection(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Validates is the item on a given position is a section or not
     */
    private boolean isSection(int position) {
        // Every entry that is not a Section is taken to be a Message, which onBindViewHolder casts
        // it to.
        return mDataArrayList.get(position) instanceof Section;
    }

    @Override
    public SectionedExpandableGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because viewType is a layout id, this inflates either the section header or the media
        // tile layout.
        return new SectionedExpandableGridAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(viewType, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(SectionedExpandableGridAdapter.ViewHolder holder, int position) {
        switch (holder.viewType) {
            case VIEW_TYPE_SECTION:
                final Section section = (Section) mDataArrayList.get(position);
                holder.sectionTextView.setText(section.getName());
                // Initialize the toggle so it displays the current state (without the listener of the
                // section a recycled holder showed before)
                holder.sectionToggleButton.setOnCheckedChangeListener(null);
                // The listener was cleared first so that setting the checked state here does not
                // fire the previous section's callback and report a change nobody made.
                holder.sectionToggleButton.setChecked(section.isExpanded);
                // on Toggle listener catch the toggle event
                holder.sectionToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Captures this bind's section, so the callback always reports the section
                        // currently shown by the holder.
                        mSectionStateChangeListener.onSectionStateChanged(section, isChecked);
                    }
                });
                break;
            case VIEW_TYPE_ITEM:
                final Message message = (Message) mDataArrayList.get(position);
                SimpleDateFormat simpleDateFormat;
                String timeFormat;
                String time = message.getTime();
                Date messageDate = new Date();

                SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                parserSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    // Expects UTC timestamps with milliseconds and a literal Z; if parsing fails,
                    // messageDate keeps the current time from its initialisation and the tile
                    // shows as TODAY.
                    messageDate = parserSDF.parse(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Output formats use the device's default time zone, so a UTC 23:30 message can
                // show a different local hour and even a different day label.
                if (DateUtils.isToday(messageDate.getTime())) {
                    simpleDateFormat = new SimpleDateFormat("HH:mm");
                    timeFormat = "TODAY " + simpleDateFormat.format(messageDate);
                } else if (DateUtils.isToday(messageDate.getTime() + DateUtils.DAY_IN_MILLIS)) {
                    simpleDateFormat = new SimpleDateFormat("HH:mm");
                    timeFormat = "YESTERDAY " + simpleDateFormat.format(messageDate);
                } else {
                    simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    timeFormat = simpleDateFormat.format(messageDate);
                }

                // Sender label order: the current user is "You", an msisdn absent from the member
                // map is shown as "+" plus the msisdn, a digits-only name gets a "+" prefix and
                // any other name is shown as is.
                if (message.getFrom().equals(currentUser.getMsisdn())) {
                    holder.ownerNameTxt.setText("You");
                } else {
                    if (group_member_msisdn_and_name_map.get(message.getFrom()) == null) {
                        holder.ownerNameTxt.setText("+" + message.getFrom());
                    } else {
                        if (group_member_msisdn_and_name_map.get(message.getFrom()).matches(pattern)) {
                            holder.ownerNameTxt.setText("+" + group_member_msisdn_and_name_map.get(message.getFrom()));
                        } else {
                            holder.ownerNameTxt.setText(group_member_msisdn_and_name_map.get(message.getFrom()));
                        }
                    }
                }
                holder.timeAndDateTxt.setText(timeFormat);

                // Message type 1 is a photo, everything else is treated as a video
                if (message.getMessage_type() == 1) {
                    PhotoDownloaderUtil photoDownloaderUtil = new PhotoDownloaderUtil();
                    // A photo already saved in the photos folder is loaded from disk; otherwise it
                    // is streamed from the server with Glide caching all data, and a download is
                    // started so later binds can use the local file.
                    if (photoDownloaderUtil.checkPhotoExist(message.getId())) {
                        Glide.with(mContext)
                                .load(getPhotoFullPath(message.getId())).into(holder.imageView);
                    } else {
                        // The server path is the base URL followed by the current user's msisdn,
                        // the session uuid and the message id, separated by slashes.
                        String path = AppConfig.URL_CHAT_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + message.getId();
                        Glide.with(mContext)
                                .load(path).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView);
                        Log.d(TAG, "onCreate: photo is " + message.getId());
                        photoDownloaderUtil.downloadPhoto(message);
                    }

                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mItemClickListener.onPhotoSelected(message);
                        }
                    });
                    // Holders are recycled between photos and videos, so the play button must be
                    // hidden explicitly here and shown again in the video branch.
                    holder.playBtn.setVisibility(View.GONE);
                } else {
                    Log.e(TAG, "getView: message -> " + message.getId() + "checkVideoExist -> " + new VideoDownloaderUtil().checkVideoExist(message.getId()) + "   ; checkVideoFrameExist -> " + checkVideoFrameExist(message.getId()));
                    // A saved frame in videos/screens is reused; without one the frame is
                    // extracted from the local video during binding, which also saves it so the
                    // next bind takes the cheaper path.
                    if (checkVideoFrameExist(message.getId())) {
                        Glide
                                .with(mContext)
                                .load(getVideoFramePath(message.getId()))
                                .into(holder.imageView);
                    } else {
                        holder.imageView.setImageBitmap(retriveVideoFrameFromVideo(message.getId()));
                    }

                    // One shared listener makes both the thumbnail and the play button open the
                    // same video.
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mItemClickListener.onVideoPlaySelected(message);
                        }
                    };
                    holder.imageView.setOnClickListener(clickListener);
                    holder.playBtn.setOnClickListener(clickListener);
                    holder.playBtn.setVisibility(View.VISIBLE);
                }

                holder.imageView.setLongClickable(true);
                holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        mItemClickListener.onLongPressed(message);
                        // Returning true consumes the long press so it does not also count as a
                        // normal click.
                        return true;
                    }
                });

                break;
            default:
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
     * ViewHolder class. Depending on the viewType, a different binding is done.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        int viewType;

        View view;
        /**
         * The holder's fields are filled for its own view type only; the other type's fields stay
         * null.
         */
        ImageView imageView;
        ImageView playBtn;

        TextView ownerNameTxt;
        TextView timeAndDateTxt;
        TextView sectionTextView;
        ToggleButton sectionToggleButton;

        public ViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            this.view = view;

            if (viewType == VIEW_TYPE_ITEM) {
                imageView = (ImageView) view.findViewById(R.id.image);

                playBtn=(ImageView)view.findViewById(R.id.playBtn);
                ownerNameTxt = (TextView) view.findViewById(R.id.senderName);
                timeAndDateTxt = (TextView) view.findViewById(R.id.timeAndDate);
            } else {
                // VIEW_TYPE_SECTION handles:
                sectionTextView = (TextView) view.findViewById(R.id.text_section);
                sectionToggleButton = (ToggleButton) view.findViewById(R.id.toggle_button_section);
            }
        }
    }

    /**
     * Reads the local video at videos/<id>.mp4, grabs the frame nearest 1000 microseconds (1 ms),
     * saves it as that video's thumbnail and returns it; on any exception the result is null.
     */
    public Bitmap retriveVideoFrameFromVideo(String messageId) {
        String videoPath = getFullPath(messageId);
        Bitmap bitmap = null;
        Uri uri = Uri.parse(videoPath);
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(uri.getPath());
            else mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime(1000L); //unit in microsecond
            saveVideoFrameToStorage(bitmap, messageId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) {
                // Released in finally so the retriever's native resources are freed whether
                // extraction succeeded or failed.
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return bitmap;
    }

    /**
     * Writes the frame as videos/screens/<name>.jpg at JPEG quality 90, the same path
     * getVideoFramePath returns, so checkVideoFrameExist finds it on the next bind.
     */
    private void saveVideoFrameToStorage(Bitmap videoFrame, String videoName) {
        File myDir = new File(getDirectory() + "screens");
        // Creates the screens folder and any missing parents before the first frame is written.
        myDir.mkdirs();
        String fname = videoName + ".jpg";
        File file = new File(myDir, fname);
        Log.i(TAG, "" + file);
        // An older file of the same name is removed before the new frame is written.
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            videoFrame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkVideoFrameExist(String videoName) {
        File file = new File(getVideoFramePath(videoName));
        Log.e(TAG, "checkVideoFrameExist: " + getFullPath(videoName) + "   " + file.exists());
        return file.exists();
    }

    /**
     * For id "abc" the result is the videos directory followed by "screens/abc.jpg".
     */
    public String getVideoFramePath(String messageId) {
        String mPath, mFormat = "jpg";
        mPath = getDirectory() + "screens/";
        String localpath = mPath + messageId + "." + mFormat.toLowerCase();
        Log.d(TAG, "getVideoFramePath: " + localpath);
        return localpath;
    }

    /**
     * For id "abc" the result is the videos directory followed by "abc.mp4".
     */
    public String getFullPath(String id) {
        String mPath, mFormat = "mp4";
        mPath = getDirectory();
        String localpath = mPath + id + "." + mFormat.toLowerCase();
        Log.d("ADAPTER", "getFullPath: " + localpath);
        return localpath;
    }

    public String getDirectory() {
        // Ends in a slash, so callers append names directly; saveVideoFrameToStorage relies on
        // this to build videos/screens.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + mContext.getPackageName() + "/videos/";
    }

    public String getPhotoFullPath(String messageId) {
        String mFormat = "jpg";
        // For id "abc" the result is the photos directory followed by "abc.jpg", the file that
        // checkPhotoExist is asked about in onBindViewHolder.
        String localpath = getPhotosDirectory() + messageId + "." + mFormat.toLowerCase();
        Log.d(TAG, "getFullPath: " + localpath);
        return localpath;
    }

    public String getPhotosDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + mContext.getPackageName() + "/photos/";
    }
}
