/*
 * Sets up a list adapter from session data and a listener but reports zero rows, so a list using
 * it displays nothing and never asks it for a view.
 */
package com.calvivia.messenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.UserInteractionListener;
import com.calvivia.messenger.model.User;

import java.util.ArrayList;

public class LanguageSelectorActivityAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private static final String TAG = "LanguageSelectorActivit";

    SessionManager sessionManager;
    Activity activity;
    private UserInteractionListener callback;
    User currentUser;
    String uuid;

    /**
     * The no-argument form leaves every field null; each method here still returns its fixed
     * value.
     */
    public LanguageSelectorActivityAdapter() {

    }

    public LanguageSelectorActivityAdapter(Activity activity, Context context, ArrayList<User> users, UserInteractionListener callback) {
        this.context = context;
        this.activity = activity;
        this.callback = callback;

        sessionManager = new SessionManager(context);
        // Reads the signed-in user and uuid once at construction, so later session changes are not
        // seen.
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // With zero rows the framework never calls getView, so its null return is not reached
        // through a list.
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }
}
