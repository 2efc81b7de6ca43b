package com.calvivia.messenger.app;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.calvivia.messenger.helper.DatabaseHelper;
import com.calvivia.messenger.helper.DatabaseManager;

/**
 * The application: process-wide context, owner of the single Volley request queue, and the place
 * where the local database and the activity lifecycle tracker are set up.
 */
public class AppController extends Application {

    private static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // A new Application replaces the previous database manager (one per process in normal use).
        DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Tags the request (the default tag when empty) so that it can be cancelled by that tag.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
