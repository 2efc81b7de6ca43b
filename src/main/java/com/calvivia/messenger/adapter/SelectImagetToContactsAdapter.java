/*
 * Lists contacts as rows showing a name, a "+number" and an avatar or initials. A user with id 0
 * gets an invite button, and tapping that row also invites. A user with a positive id is picked
 * through onContactSelected when tapped. Remote avatar URLs combine the current user's number with
 * the session uuid, both read once in the constructor.
 */
package com.calvivia.messenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.OnContactSelectedListener;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.StringUtils;
import com.calvivia.messenger.view.CircleTransform;

import java.util.ArrayList;

public class SelectImagetToContactsAdapter extends BaseAdapter {
    private static final String TAG = "ContactsAdapter";
    private static final String LOG_TAG = "ContactsAdapter";
    Activity activity;
    private Context context;
    SQLiteHandler db;
    User currentUser;
    String uuid;
    /**
     * The caller's list, read by position in getCount and getView.
     */
    private ArrayList<User> users;
    private LayoutInflater inflater;
    private OnContactSelectedListener callback;
    SessionManager sessionManager;

    public SelectImagetToContactsAdapter(Activity activity, Context context, ArrayList<User> users, OnContactSelectedListener callback) {
        this.context = context;
        this.activity = activity;
        db = new SQLiteHandler(context);
        this.users = users;
        this.callback = callback;
        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.contact_list_item, null);

            holder = new ViewHolder();
            holder.profile_image = (ImageView) view.findViewById(R.id.profile_image);
            holder.profile_image_text = (Button) view.findViewById(R.id.profile_image_text);
            holder.profile_image_holder = (RelativeLayout) view.findViewById(R.id.profile_image_holder);
            holder.username = (TextView) view.findViewById(R.id.txt_audio_name);
            holder.msisdn_view = (TextView) view.findViewById(R.id.msisdn_view);
            holder.invite_btn = (Button) view.findViewById(R.id.invite_btn);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();

        }
        final User user = users.get(position);
        Log.e(TAG, "getView: " + user.toString());
        // The invite button is hidden first so a row recycled from an id-0 user does not keep it;
        // only the id-0 branch shows it again.
        holder.invite_btn.setVisibility(View.GONE);
        // Id 0 always gets initials and an invite button, never a photo.
        if (user.getId() == 0) {
            holder.profile_image.setVisibility(View.GONE);
            holder.profile_image_text.setVisibility(View.VISIBLE);
            if (user.getName() == null || user.getName().length() == 0) {
                // Without a name, both the initials and the title come from the number text.
                holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(String.valueOf(user.getMsisdn())));
                holder.username.setText(String.valueOf(user.getMsisdn()));
                holder.msisdn_view.setText(String.valueOf("+" + user.getMsisdn()));

            } else {
                holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(user.getName()));
                holder.username.setText(user.getName());
                holder.msisdn_view.setText(String.valueOf("+" + user.getMsisdn()));
            }
            holder.invite_btn.setVisibility(View.VISIBLE);
            holder.invite_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onInviteContact(user.getMsisdn());
                }
            });
        } else {
            // Any nonzero id takes this branch, which shows the name, or the bare number when
            // there is no name.
            if (user.getName() == null || user.getName().length() == 0) {
                holder.username.setText(String.valueOf(user.getMsisdn()));
            } else {
                holder.username.setText(user.getName());
            }
            holder.msisdn_view.setText(String.valueOf("+" + user.getMsisdn()));
            // An avatar that is null, empty or the literal text "null" counts as missing and falls
            // back to initials.
            if (user.getAvatar() == null || user.getAvatar().length() == 0 || user.getAvatar().equals("null")) {
                holder.profile_image.setVisibility(View.GONE);
                holder.profile_image_text.setVisibility(View.VISIBLE);
                if (user.getName() == null || user.getName().length() == 0) {
                    holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(String.valueOf(user.getMsisdn())));
                } else {
                    holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(user.getName()));
                }
            } else {
                holder.profile_image.setVisibility(View.VISIBLE);
                holder.profile_image_text.setVisibility(View.GONE);

                // The URL is the photo base, then the user's own number, "/", the uuid, "/" and
                // the avatar name, loaded cropped round.
                String path = AppConfig.URL_PHOTO_PATH_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + user.getAvatar();
                Log.d(TAG, "getView: loading avatar " + user.getAvatar());
                Glide.with(context).load(path).transform(new CircleTransform(context))
                        .into(holder.profile_image);
            }
        }

        view.setTag(holder);
        // A positive id selects the contact, and any other id invites. A negative id is therefore
        // drawn like a contact above, yet its row tap invites, because the two checks differ.
        if (user.getId() > 0) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onContactSelected(user.getMsisdn());
                }
            });
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onInviteContact(user.getMsisdn());
                }
            });
        }
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the User.
        return position;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    /**
     * Caches a row's views through its tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        int position;
        ImageView profile_image;
        Button profile_image_text;
        TextView username;
        TextView msisdn_view;
        Button invite_btn;
        RelativeLayout profile_image_holder;
    }
}
