/*
 * Answers whether the device has an active, connected network through a Context stored once by
 * init. init must run first; otherwise isConnected and checkConnection dereference a null context.
 */
package com.calvivia.messenger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check over the application context given to init.
 */
public class NetworkUtil {

    private static Context context;

    public static void init(Context ctx) {
        // Only the application context is kept, so the static field holds no activity.
        context = ctx.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean checkConnection() {
        return isConnected();
    }
}
