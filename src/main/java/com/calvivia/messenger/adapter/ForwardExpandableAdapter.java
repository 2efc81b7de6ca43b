/*
 * Shows forward targets in an expandable list. Header strings form the groups, and each header's
 * ForwardItem list, looked up in a map by the header text, forms its children. Child rows follow
 * the same rules as the flat forward list. A "direct" target gets a name or number title, a "+"
 * number subtitle, and a Glide avatar or lettered badge. Any other target gets the subtitle
 * "Group" and a group photo. Avatar URLs use the signed-in user's msisdn and uuid, read from
 * SessionManager once in the constructor. Tapping a child calls OnForwardCallback.onSelected;
 * group rows only show their header text.
 */
package com.calvivia.messenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.OnForwardCallback;
import com.calvivia.messenger.model.ForwardItem;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.StringUtils;
import com.calvivia.messenger.view.CircleTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForwardExpandableAdapter extends BaseExpandableListAdapter {

    private String TAG = ForwardExpandableAdapter.class.getSimpleName();
    private Context context;
    /**
     * Holds the same application context as the context field; getGroupView inflates through it.
     */
    private Context _context;
    private List<String> _listDataHeader;
    /**
     * Every header in _listDataHeader needs an entry here. getChild and getChildrenCount call
     * methods directly on the map result, so a missing key ends in a NullPointerException.
     */
    private HashMap<String, List<ForwardItem>> _listDataChild;
    private LayoutInflater inflater;
    private ArrayList<ForwardItem> items;
    private OnForwardCallback callback;
    Activity activity;
    SQLiteHandler db;
    SessionManager sessionManager;
    User currentUser;
    String uuid;


    public ForwardExpandableAdapter(Activity activity, Context applicationContext, List<String> listDataHeader,
                                    HashMap<String, List<ForwardItem>> listChildData, OnForwardCallback callback) {
        this.context = applicationContext;
        this.activity = activity;
        db = new SQLiteHandler(applicationContext);
        this._context = applicationContext;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.callback = callback;
        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group index to its header text, then takes the child index within that
        // header's list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only inside one group; child 0 of every group has id 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        View vi = convertView;
        final ForwardItem item = (ForwardItem) getChild(groupPosition, childPosition);

        // New rows look up their child views once; recycled rows reuse the holder stored as the
        // tag.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.forward_list_item, null);
            holder = new ViewHolder();
            holder.profile_image = (ImageView) vi.findViewById(R.id.profile_image);
            holder.profile_image_text = (Button) vi.findViewById(R.id.profile_image_text);
            holder.profile_image_holder = (RelativeLayout) vi.findViewById(R.id.profile_image_holder);
            holder.username = (TextView) vi.findViewById(R.id.txt_audio_name);
            holder.status_view = (TextView) vi.findViewById(R.id.status);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        Log.e(TAG, "getView: " + item.toString());

        // Only the exact text "direct" counts as a person; every other target is drawn as a group.
        if (item.getTarget().equals("direct")) {
            // A missing name shows the number, for example "+123", and skips any avatar.
            if (item.getName() == null || item.getName().length() == 0) {
                holder.username.setText("+" + item.getMsisdnOrGroupId());
                holder.profile_image.setVisibility(View.GONE);
                holder.profile_image_text.setVisibility(View.VISIBLE);
                holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(item.getMsisdnOrGroupId()));
            } else {
                // Null, empty or the literal text "null" all mean no avatar, so the badge shows
                // the name's letters.
                if (item.getAvatarPath() == null || item.getAvatarPath().length() <= 0 || item.getAvatarPath().equals("null")) {
                    holder.username.setText(item.getName());
                    holder.profile_image.setVisibility(View.GONE);
                    holder.profile_image_text.setVisibility(View.VISIBLE);
                    holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(item.getName()));
                } else {

                    holder.username.setText(item.getName());
                    holder.profile_image.setVisibility(View.VISIBLE);
                    holder.profile_image_text.setVisibility(View.GONE);

                    // With current msisdn 123, uuid "u1" and avatar "a.jpg", the URL is
                    // URL_PHOTO_PATH_BASE followed by "123/u1/a.jpg".
                    String photoPath = AppConfig.URL_PHOTO_PATH_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + item.getAvatarPath();

                    Glide.with(context)
                            .load(photoPath)
                            .transform(new CircleTransform(context))
                            .into(holder.profile_image);
                }
            }
            holder.status_view.setText("+" + item.getMsisdnOrGroupId());
        } else {
            // Group rows set the image view visible and the badge hidden, so a recycled person row
            // does not keep its badge.
            holder.status_view.setText("Group");

            holder.username.setText(item.getName());
            holder.profile_image.setVisibility(View.VISIBLE);
            holder.profile_image_text.setVisibility(View.GONE);

            // Group photos add the group id as a path segment. Group "g7" with avatar "b.png"
            // gives URL_CHAT_GROUP_PHOTO_BASE plus "123/u1/g7/b.png".
            String photoPath = AppConfig.URL_CHAT_GROUP_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + item.getMsisdnOrGroupId() + "/" + item.getAvatarPath();
            Log.d(TAG, "getView: group avatar is : " + item.getAvatarPath());

            // The placeholder shows while the group photo loads.
            Glide.with(context)
                    .load(photoPath)
                    .transform(new CircleTransform(context))
                    .placeholder(R.drawable.ic_user_photo)
                    .into(holder.profile_image);

        }


        // Rebound on every call so a recycled row reports the item it now shows.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onSelected(item);
            }
        });
        vi.setTag(holder);
        return vi;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same two-step lookup as getChild; the count is the size of that header's list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // Header rows have no holder; a recycled header view is reused and only its text is reset.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.forward_expandible_group, null);
        }
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);

        // Reads the header straight from the list, the same value getGroup returned above.
        lblListHeader.setText(this._listDataHeader.get(groupPosition));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Stays false because group and child ids are just positions.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for taps on child rows to be delivered.
        return true;
    }

    private class ViewHolder {
        TextView username, status_view;
        Button profile_image_text;
        ImageView profile_image;
        RelativeLayout profile_image_holder;
        int position;
    }

}
