/*
 * Builds an expandable list of forward targets: each group header is a title string, and its
 * children are the ForwardItems stored under that title in the child map. A child row shows either
 * a direct contact (name or "+number", avatar or initials) or a group (name, the label "Group",
 * group photo). Tapping a row hands its item to OnForwardCallback. Avatar URLs are built from the
 * current user's number and the session uuid, both read once in the constructor.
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

import java.util.HashMap;
import java.util.List;

public class SelectContactExpandableAdapter extends BaseExpandableListAdapter {
    private String TAG = "ForwardExpandableAdapter";
    private Context context;
    /**
     * Holds the same object as context; getGroupView inflates through it.
     */
    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<ForwardItem>> _listDataChild;
    Activity activity;
    SQLiteHandler db;
    private LayoutInflater inflater;
    private OnForwardCallback callback;
    SessionManager sessionManager;
    User currentUser;
    String uuid;

    public SelectContactExpandableAdapter(Activity activity, Context context, List<String> listDataHeader,
                                          HashMap<String, List<ForwardItem>> listChildData, OnForwardCallback callback) {
        this.context = context;
        this.activity = activity;
        db = new SQLiteHandler(context);
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.callback = callback;
        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A two-step lookup: the header title at groupPosition, then that title's list at
        // childPosition.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ForwardItem item = (ForwardItem) getChild(groupPosition, childPosition);

        View view = convertView;
        ViewHolder holder;
        // The holder is built once per inflated row and read back from the tag when the row is
        // recycled.
        if (convertView == null) {

            view = inflater.inflate(R.layout.forward_list_item, null);

            holder = new ViewHolder();
            holder.profile_image = (ImageView) view.findViewById(R.id.profile_image);
            holder.profile_image_text = (Button) view.findViewById(R.id.profile_image_text);
            holder.profile_image_holder = (RelativeLayout) view.findViewById(R.id.profile_image_holder);
            holder.username = (TextView) view.findViewById(R.id.txt_audio_name);
            holder.status_view = (TextView) view.findViewById(R.id.status);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();

        }

        Log.e(TAG, "getView: " + item.toString());
        // Only the target "direct" is drawn as a person; every other target value takes the group
        // branch.
        if (item.getTarget().equals("direct")) {
            // With no name, the "+number" becomes the title and the initials of the number stand
            // in for the avatar.
            if (item.getName() == null || item.getName().length() == 0) {
                holder.username.setText("+"+item.getMsisdnOrGroupId());
                holder.profile_image.setVisibility(View.GONE);
                holder.profile_image_text.setVisibility(View.VISIBLE);
                holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(item.getMsisdnOrGroupId()));
            } else {
                // An avatar path that is null, empty or the literal text "null" counts as missing,
                // so the initials button replaces the image.
                if (item.getAvatarPath() == null || item.getAvatarPath().length() <= 0 || item.getAvatarPath().equals("null")) {
                    holder.username.setText(item.getName());
                    holder.profile_image.setVisibility(View.GONE);
                    holder.profile_image_text.setVisibility(View.VISIBLE);
                    holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(item.getName()));
                } else {
                    holder.username.setText(item.getName());
                    holder.profile_image.setVisibility(View.VISIBLE);
                    holder.profile_image_text.setVisibility(View.GONE);
                    // The URL is the photo base, then the user's own number, "/", the uuid, "/"
                    // and the avatar path; CircleTransform crops the image round.
                    String path = AppConfig.URL_PHOTO_PATH_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + item.getAvatarPath();
                    Glide.with(context).load(path).transform(new CircleTransform(context))
                            .into(holder.profile_image);
                }
            }
            // Every direct row's subtitle is its "+number", whichever avatar branch ran.
            holder.status_view.setText("+"+item.getMsisdnOrGroupId());
        } else {
            holder.status_view.setText("Group");
            holder.username.setText(item.getName());
            // Visibility is set both ways in each branch because rows are recycled between direct
            // and group items.
            holder.profile_image.setVisibility(View.VISIBLE);
            holder.profile_image_text.setVisibility(View.GONE);
            // The group photo URL also carries the group id before the avatar path; the
            // placeholder icon shows while it loads.
            String path = AppConfig.URL_CHAT_GROUP_PHOTO_BASE + currentUser.getMsisdn() + "/" + uuid + "/" + item.getMsisdnOrGroupId() + "/" + item.getAvatarPath();
            Log.d(TAG, "getView: loading group photo for " + item.getMsisdnOrGroupId());
            Glide.with(context).load(path).transform(new CircleTransform(context))
                    .placeholder(R.drawable.ic_user_photo)
                    .into(holder.profile_image);
        }
        // The listener is set again on each bind so that it captures this item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelected(item);
            }
        });
        view.setTag(holder);


        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if a header has no list in the child map.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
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
        // IDs are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.forward_expandible_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        // The header text is the title string itself.
        lblListHeader.setText(_listDataHeader.get(groupPosition));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the child row's views so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        int position;
        ImageView profile_image;
        Button profile_image_text;
        TextView username;
        TextView status_view;
        RelativeLayout profile_image_holder;
    }

}
