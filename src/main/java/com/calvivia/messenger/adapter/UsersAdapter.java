/*
 * Feeds a ListView of contacts. Each row shows a display name (falling back to the number), the
 * number prefixed with "+", and either a circular avatar loaded by Glide or a button holding
 * initials. The session's own msisdn and uuid are read once in the constructor and form part of
 * every avatar URL. Tapping a row hands its User to the listener.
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
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.UserInteractionListener;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.StringUtils;
import com.calvivia.messenger.view.CircleTransform;

import java.util.ArrayList;

import static com.calvivia.messenger.app.AppConfig.URL_PHOTO_PATH_BASE;

public class UsersAdapter extends BaseAdapter {
	private ArrayList<User> users;
	private static final String TAG = "UsersAdapter";
	private static final String LOG_TAG = "UsersAdapter";
	SQLiteHandler db;
	Activity activity;
	private Context context;
	private LayoutInflater inflater;
	private UserInteractionListener callback;
	String uuid;
	SessionManager sessionManager;
	User currentUser;

	/**
	 * Session data is read only here, so rows built later use the msisdn and uuid that were
	 * current when the adapter was created.
	 */
	public UsersAdapter(Activity activity, Context context,
			ArrayList<User> users, UserInteractionListener callback) {
		this.context = context;
		this.activity = activity;
		this.db = new SQLiteHandler(context);

		this.users = users;
		this.callback = callback;
		this.sessionManager=new SessionManager(context);
		currentUser=sessionManager.getMyData();
		this.uuid=sessionManager.getUuid();

		inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * Caches a row's child views so that recycled rows skip findViewById. It is stored as the row
     * view's tag.
     */
    private class ViewHolder {
        ImageView profile_image;
        int position;
		Button profile_image_text;
        RelativeLayout profile_image_holder;
        TextView username;
        TextView msisdn_view;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views are looked up once. Otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.user_list_item, null);
            holder = new ViewHolder();
            holder.profile_image =(ImageView) vi.findViewById(R.id.profile_image);
			holder.profile_image_text =(Button) vi.findViewById(R.id.profile_image_text);
            holder.profile_image_holder =(RelativeLayout) vi.findViewById(R.id.profile_image_holder);
            holder.username = (TextView) vi.findViewById(R.id.txt_audio_name);
            holder.msisdn_view = (TextView) vi.findViewById(R.id.msisdn_view);
            vi.setTag(holder);
        }else{
            holder = (ViewHolder)vi.getTag();
        }


		final User user = users.get(position);
		Log.e(TAG, "getView: "+user.toString() );
		// A null or empty name falls back to the number. For example, a user with no name and
		// msisdn 12345 shows 12345 here and +12345 on the line below.
		if (user.getName()!=null && user.getName().length()!=0)
			holder.username.setText(user.getName());
		else
			holder.username.setText(String.valueOf(user.getMsisdn()));

		holder.msisdn_view.setText(String.valueOf("+"+user.getMsisdn()));

		// The literal string "null" also counts as no avatar; then the image is hidden and the
		// initials button is shown. Initials come from the name or, without one, from the number.
		// Both visibilities are set on every call because a recycled row may carry the other
		// state.
		if (user.getAvatar()==null || user.getAvatar().length()==0 || user.getAvatar().equals("null")){
			holder.profile_image.setVisibility(View.GONE);
			holder.profile_image_text.setVisibility(View.VISIBLE);
			if (user.getName()!=null && user.getName().length()!=0)
				holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(user.getName()));
			else
				holder.profile_image_text.setText(new StringUtils().getFirstLettersOfWords(String.valueOf(user.getMsisdn())));

		}else{
			holder.profile_image.setVisibility(View.VISIBLE);
			holder.profile_image_text.setVisibility(View.GONE);

			// The URL is the base, the viewer's msisdn, "/", the session uuid, "/", then the
			// avatar name. For example, avatar a.jpg for viewer 123 with uuid u gives base +
			// "123/u/a.jpg".
			String path=URL_PHOTO_PATH_BASE +
					currentUser.getMsisdn()+"/"+
					this.uuid+"/"+
					user.getAvatar();
			Log.d(TAG, "getView: avatar is : "+user.getAvatar());

			Glide.with(context)
					.load(path)
					.transform(new CircleTransform(context))
					.into(holder.profile_image);
		}
		vi.setTag(holder);


		// The listener is replaced on each bind, so a recycled row reports the user now at its
		// position, not the one it showed before.
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onUserSelected(user);
			}
		});

		return vi;
	}

	
	/**
	 * Both the item id and the item are the row position itself. The count follows the list passed
	 * to the constructor, which is held by reference, so later changes to that list change the
	 * count.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return users.size();
	}

}
