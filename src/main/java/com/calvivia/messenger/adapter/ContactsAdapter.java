/*
 * Feeds a list of contacts into an Android list view, one row per User. The constructor reads the
 * signed-in user's data and uuid from SessionManager once, and getView joins them with each
 * contact's avatar name to build photo URLs for Glide. Without an avatar, a button shows letters
 * taken from the name or number. A contact whose id is zero is drawn as not registered, with an
 * invite button. Row taps go through OnContactSelectedListener: onContactSelected for ids above
 * zero, and onInviteContact for any other id. Rows are recycled through a ViewHolder kept as each
 * view's tag.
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

public class ContactsAdapter extends BaseAdapter {

    private static final String LOG_TAG = "ContactsAdapter";
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<User> users;
    private OnContactSelectedListener callback;
    Activity activity;
    SQLiteHandler db;
    SessionManager sessionManager;
    /**
     * Captured once in the constructor from SessionManager, so a later change of session is not
     * seen until a new adapter is built.
     */
    User currentUser;
    String uuid;
    private static final String TAG = ContactsAdapter.class.getSimpleName();


    /**
     * Inflation, database, session and Glide work all use applicationContext; the activity is only
     * stored.
     */
    public ContactsAdapter(Activity activity, Context applicationContext, ArrayList<User> users, OnContactSelectedListener callback) {
        this.context = applicationContext;
        this.activity = activity;
        db = new SQLiteHandler(applicationContext);
        this.users = users;
        this.callback = callback;
        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts the list passed in by reference, so changes the caller makes to it show once the
        // list view is told to refresh.
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the User, so callers that want the contact must index
        // the list themselves.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;
        // A new row is inflated and its child views are looked up once; a recycled row gets them
        // back from its tag.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.contact_list_item, null);
            holder = new ViewHolder();
            holder.profile_image = (ImageView) vi.findViewById(R.id.profile_image);
            holder.profile_image_text = (Button) vi.findViewById(R.id.profile_image_text);
            holder.profile_image_holder = (RelativeLayout) vi.findViewById(R.id.profile_image_holder);
            holder.username = (TextView) vi.findViewById(R.id.txt_audio_name);
            holder.msisdn_view = (TextView) vi.findViewById(R.id.msisdn_view);
            holder.invite_btn = (Button) vi.findViewById(R.id.invite_btn);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        final User user = users.get(position);

        Log.e(LOG_TAG, "getView: " + user.toString());

        // A recycled row keeps the state of whatever contact it showed before. For that reason the
        // invite button is hidden first, and each branch below sets the visibility of both avatar
        // views.
        holder.invite_btn.setVisibility(View.GONE);
        // Id zero marks a contact with no account; only these rows show the invite button.
        if (user.getId() == 0) {
            //non registered user
            holder.profile_image.setVisibility(View.GONE);
            holder.profile_image_text.setVisibility(View.VISIBLE);
            // A null or empty name falls back to the number for both the title and the badge
            // letters. For example, msisdn 123 gives the title "123" and the subtitle "+123".
            if (user.getName() == null || user.getName().length() == 0) {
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
                public void onClick(View view) {
                    callback.onInviteContact(user.getMsisdn());
                }
            });

        } else {
            if (user.getName() == null || user.getName().length() == 0) {
                holder.username.setText(String.valueOf(user.getMsisdn()));
            } else {
                holder.username.setText(user.getName());
            }
            holder.msisdn_view.setText(String.valueOf("+" + user.getMsisdn()));

            // An avatar counts only if it is non-null, non-empty and not the literal text "null";
            // otherwise the lettered badge is shown.
            if (user.getAvatar() != null && user.getAvatar().length() != 0 && !user.getAvatar().equals("null")) {
                holder.profile_image.setVisibility(View.VISIBLE);
                holder.profile_image_text.setVisibility(View.GONE);
                // For a current user with msisdn 123, uuid "u1" and avatar "a.jpg", the URL is
                // URL_PHOTO_PATH_BASE followed by "123/u1/a.jpg".
                String photoPath = AppConfig.URL_PHOTO_PATH_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + user.getAvatar();
                Log.d(LOG_TAG, "getView: avatar is : " + user.getAvatar());
                Glide.with(context)
                        .load(photoPath)
                        .transform(new CircleTransform(context))
                        .into(holder.profile_image);
            } else {
                holder.profile_image.setVisibility(View.GONE);
                holder.profile_image_text.setVisibility(View.VISIBLE);
                if (user.getName() == null || user.getName().length() == 0) {
                    holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(String.valueOf(user.getMsisdn())));
                } else {
                    holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(user.getName()));

                }

            }

        }
        vi.setTag(holder);

        // The listener is replaced on every bind so a recycled row reports the contact it now
        // shows. A negative id is drawn as registered but lands in the invite branch here.
        if (user.getId() > 0) {
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onContactSelected(user.getMsisdn());
                }
            });
        } else {
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onInviteContact(user.getMsisdn());
                }
            });
        }
        return vi;

    }

    private class ViewHolder {
        TextView username, msisdn_view;
        Button profile_image_text, invite_btn;
        ImageView profile_image;
        RelativeLayout profile_image_holder;
        int position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is reordered.
        return position;
    }
}
