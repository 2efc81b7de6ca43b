package com.calvivia.messenger.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.ContactHandler;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.OnSelectChatListener;
import com.calvivia.messenger.model.Chat;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.StringUtils;
import com.calvivia.messenger.view.CircleTransform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChatsAdapter extends BaseAdapter {

    private static final String LOG_TAG = "ChatsAdapter";
    private ArrayList<Chat> chats;
    private Context context;
    private OnSelectChatListener onSelectChatListener;
    private LayoutInflater inflater;
    private static final String TAG = "ChatsAdapter";
    SQLiteHandler db;
    ContactHandler contactHandler;
    String uuid;
    Activity activity;
    User currentUser;
    SessionManager sessionManager;

    public ChatsAdapter() {

    }

    public ChatsAdapter(Context context, Activity activity, ArrayList<Chat> chats, OnSelectChatListener onSelectChatListener) {
        this.context = context;
        db = new SQLiteHandler(context);
        this.chats = chats;
        this.onSelectChatListener = onSelectChatListener;
        contactHandler = new ContactHandler();
        this.activity = activity;
        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        uuid = sessionManager.getUuid();
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.chat_list_item, null);
            holder = new ViewHolder();
            holder.profile_image_text = vi.findViewById(R.id.profile_image_text);
            holder.profile_image = vi.findViewById(R.id.profile_image);
            holder.username = vi.findViewById(R.id.name);
            holder.message_time =  vi.findViewById(R.id.message_time);
            holder.not_seen_count =  vi.findViewById(R.id.mcount);
            holder.message =  vi.findViewById(R.id.message);
            holder.group_icon = vi.findViewById(R.id.group_icon);
            holder.message_status_icon = vi.findViewById(R.id.status_icon);

            vi.setTag(holder);
        } else {
            holder=(ViewHolder)vi.getTag();
        }

        final Chat chat = chats.get(position);
        String timeOfMessage = "";
        SimpleDateFormat displaySdf;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date today = new Date();
            Date ms = format.parse(chat.getMessage().getTime());
            if (DateUtils.isToday(ms.getTime())) {
                displaySdf = new SimpleDateFormat("HH:mm");
                timeOfMessage = displaySdf.format(ms);
            } else if (DateUtils.isToday(ms.getTime() + DateUtils.DAY_IN_MILLIS)) {
                timeOfMessage = context.getResources().getString(R.string.yesterday);
            } else {
                displaySdf = new SimpleDateFormat("dd MMM");
                timeOfMessage = displaySdf.format(ms);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.message.setTextColor(context.getResources().getColor(R.color.colorGreyText));
        Log.d(LOG_TAG, "getView: chat  is : " + chat.toString());
        if (chat.getName() == null || chat.getName().length() == 0 || chat.getName().equals("null")) {
            holder.username.setText("+" + chat.getMsisdnOrGroupid());
        } else if (chat.getName().startsWith("9")) {
            holder.username.setText("+" + chat.getName());
        } else {
            holder.username.setText(chat.getName());
        }
        if (chat.getMessage().getMessage_type() == 1) {
            holder.message.setText(context.getResources().getString(R.string.photo));
            holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
        } else if (chat.getMessage().getMessage_type() == 3) {
            holder.message.setText(context.getResources().getString(R.string.location));
            holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
        } else if (chat.getMessage().getMessage_type() == 4) {
            holder.message.setText(context.getResources().getString(R.string.video));
            holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
        } else if (chat.getMessage().getMessage_type() == 5) {
            holder.message.setText(R.string.audio);
            holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
        } else if (chat.getMessage().getMessage_type() == 6) {
            holder.message.setText(context.getResources().getString(R.string.contact));
            holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
        } else if (chat.getMessage().getMessage_type() == 10) {
            holder.message.setText(R.string.thisMessageIsRemoved);
            holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
        } else if (chat.getMessage().getMessage_type() == 2) {
            holder.message.setTextColor(context.getResources().getColor(R.color.colorGreyText));
            String messageJsonString = chat.getMessage().getText();
            JSONObject notification_json;
            try {
                notification_json = new JSONObject(messageJsonString);
                String action = notification_json.getString("action");
                switch (action) {
                    case "CreateGroup":
                        holder.message.setText(context.getResources().getString(R.string.groupCreated));
                        holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        break;
                    case "AddUser":
                        holder.message.setText(context.getResources().getString(R.string.newUserAdded));
                        holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        break;
                    case "LeaveGroup":
                        holder.message.setText(context.getResources().getString(R.string.userLeft));
                        holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        break;
                    case "AddGroupPhoto":
                        holder.message.setText(context.getResources().getString(R.string.groupPhotoChanged));
                        holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        break;
                    case "RemoveUser":
                        holder.message.setText(context.getResources().getString(R.string.userRemoved));
                        holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        break;
                    case "SetAdmin":
                        holder.message.setText(context.getResources().getString(R.string.adminChanged));
                        holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        break;
                    case "RemoveAdmin":
                        holder.message.setText(context.getResources().getString(R.string.adminRemoved));
                        holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        break;
                    case "PauseGroup":
                        JSONObject payload = notification_json.getJSONObject("payload");
                        String chatGroupStatus = payload.getString("chatGroupStatus");
                        if (chatGroupStatus.equals("1")) {
                            holder.message.setText(context.getResources().getString(R.string.groupDisabled));
                            holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        } else {
                            holder.message.setText(context.getResources().getString(R.string.groupEnabled));
                            holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        }
                        break;
                    case "ChangeGroupName":
                        holder.message.setText(context.getResources().getString(R.string.groupRenamed));
                        holder.message.setTextColor(context.getResources().getColor(R.color.colorBlue));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (chat.getMessage().getMessage_type() == -1) {
            holder.message.setText(chat.getMessage().getText());

        } else {
            holder.message.setText(chat.getMessage().getText());
        }
        holder.profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chat.getAvatarPath() != null && !chat.getAvatarPath().equals("0")) {
                    if (chat.getMessage().getTarget().equals("direct")) {
                        String photoPath = AppConfig.URL_PHOTO_PATH_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + chat.getAvatarPath();
                        viewImage(photoPath);
                    } else {
                        String photoPath = AppConfig.URL_CHAT_GROUP_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + chat.getMsisdnOrGroupid() + "/" + chat.getAvatarPath();
                        viewImage(photoPath);
                    }
                }
            }
        });

        if (chat.getMessage().getTarget().equals("direct")) {
            if (chat.getAvatarPath() != null && chat.getAvatarPath().length() != 0 && !chat.getAvatarPath().toLowerCase().equals("null")) {
                holder.profile_image.setVisibility(View.VISIBLE);
                holder.profile_image_text.setVisibility(View.GONE);
                String photoPath = AppConfig.URL_PHOTO_PATH_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + chat.getAvatarPath();
                Log.e(TAG, "getView: " + chat.getAvatarPath());
                Log.d("ChatsAdapter", "getView: avatar is : " + chat.getAvatarPath());
                Glide.with(context).load(photoPath).diskCacheStrategy(DiskCacheStrategy.SOURCE).transform(new CircleTransform(context)).into(holder.profile_image);
                Log.d(LOG_TAG, "onCreate: avatar is " + chat.getAvatarPath());
            } else {
                holder.profile_image.setVisibility(View.GONE);
                holder.profile_image_text.setVisibility(View.VISIBLE);
                if (chat.getName() == null || chat.getName().length() == 0) {
                    holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(String.valueOf(chat.getMsisdnOrGroupid())));
                } else {
                    holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(chat.getName()));
                }
            }
        } else {
            holder.profile_image.setVisibility(View.VISIBLE);
            holder.profile_image_text.setVisibility(View.GONE);
            String photoPath = AppConfig.URL_CHAT_GROUP_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + chat.getMsisdnOrGroupid() + "/" + chat.getAvatarPath();
            Log.d("ChatsAdapter", "getView: group avatar is : " + chat.getAvatarPath());
            Glide.with(context).load(photoPath).transform(new CircleTransform(context)).placeholder(R.drawable.ic_user_photo).into(holder.profile_image);
        }
        holder.message_time.setVisibility(View.VISIBLE);

        if (chat.getNotSeenCount() > 0) {
            holder.not_seen_count.setVisibility(View.VISIBLE);
            holder.not_seen_count.setText(String.valueOf(chat.getNotSeenCount()));
        } else {
            holder.not_seen_count.setVisibility(View.GONE);
        }
        holder.message_time.setText(timeOfMessage);

        if (chat.getMessage().getTarget().equals("direct")) {
            Log.e(LOG_TAG, "getView: DIRECTT");
            holder.group_icon.setVisibility(View.GONE);
        } else {
            holder.group_icon.setVisibility(View.VISIBLE);
            Log.e(LOG_TAG, "getView: NONDIRECTT");
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat.getMessage().getTarget().equals("direct"))
                    onSelectChatListener.onSelectChat(chat.getMsisdnOrGroupid());
                else
                    onSelectChatListener.onSelectGroupChat(chat.getMsisdnOrGroupid());
            }
        });
        if (chat.getMessage().getTarget().equals("direct")) {
            if (chat.getMessage().getFrom().equals(currentUser.getMsisdn())) {
                if (chat.getMessage().getMessage_type() == -1) {
                    holder.message_status_icon.setVisibility(View.GONE);
                } else if (chat.getMessage().getStatus().equals("[-1]") || chat.getMessage().getStatus().equals("[-2]") || chat.getMessage().getStatus().equals("[-6]")) {
                    holder.message_status_icon.setVisibility(View.VISIBLE);
                    holder.message_status_icon.setImageResource(R.drawable.ic_clock_gray);
                } else if (chat.getMessage().getStatus().equals("[0]")) {
                    holder.message_status_icon.setVisibility(View.VISIBLE);
                    holder.message_status_icon.setImageResource(R.drawable.ic_sent);
                } else {
                    holder.message_status_icon.setVisibility(View.VISIBLE);
                    holder.message_status_icon.setImageResource(R.drawable.ic_seen);
                }
            } else {
                holder.message_status_icon.setVisibility(View.GONE);
            }
        } else if (chat.getMessage().getFrom().equals(currentUser.getMsisdn())) {
            if (chat.getMessage().getMessage_type() == -1) {
                holder.message_status_icon.setVisibility(View.GONE);
            } else if (chat.getMessage().getStatus().equals("[-1]") || chat.getMessage().getStatus().equals("[-2]") || chat.getMessage().getStatus().equals("[-6]")) {
                holder.message_status_icon.setVisibility(View.VISIBLE);
                holder.message_status_icon.setImageResource(R.drawable.ic_clock_gray);
            } else {
                holder.message_status_icon.setVisibility(View.VISIBLE);
                holder.message_status_icon.setImageResource(R.drawable.ic_sent);
            }
        } else {
            holder.message_status_icon.setVisibility(View.GONE);
        }

        vi.setLongClickable(true);
        vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onSelectChatListener.onLongClickChat(chat);
                return true;
            }
        });
        return vi;
    }

    public void viewImage(String photoPath) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.profile_photo_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().getAttributes().dimAmount = 0.9f;

        ImageView profilePhotoImageView = (ImageView) dialog.findViewById(R.id.profilePhotoImageView);

        Glide.with(activity).load(photoPath).into(profilePhotoImageView);

        Log.e(TAG, "viewImage: " + photoPath.substring(photoPath.lastIndexOf("/") + 1));

        profilePhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        Log.e(TAG, "onClick: IMAGE CLICKED" + photoPath.substring(photoPath.lastIndexOf("/") + 1));
    }

    private class ViewHolder {
        ImageView group_icon, profile_image, message_status_icon;
        Button profile_image_text;
        TextView username, message_time, not_seen_count, message;
        int position;
    }
}
