/*
 * Tracks activity lifecycle with static counters to tell whether the app is in the foreground or
 * fully closed. It clears the app's notification and launcher badge when an activity is created,
 * started or resumed. It asks NotificationService to post a notification once every started
 * activity has stopped. The counters are shared by all instances and only increase, so state is
 * judged by comparing pairs of them.
 */
package com.calvivia.messenger.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.calvivia.messenger.service.NotificationService;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppLifecycleTracker";
    private static int resumed;
    private static int paused;
    private static int stopped;
    private static int started;

    Context context;

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Stores the application context that clearAllNotification needs. This callback runs
        // before the start and resume callbacks, which also clear.
        context = activity.getApplicationContext();
        clearAllNotification();
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        ++resumed;
        clearAllNotification();
    }

    /**
     * showAllNotification runs on pause as well as stop, but it posts only when started equals
     * stopped. The pausing activity's own start keeps those counts unequal until it stops.
     */
    public void onActivityPaused(Activity activity) {
        ++paused;
        showAllNotification();
        Log.w("test", "application is in foreground: " + (resumed > paused));
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityStarted(Activity activity) {
        ++started;
        clearAllNotification();
    }

    public void onActivityStopped(Activity activity) {
        ++stopped;
        showAllNotification();
    }

    /**
     * Returns true when each started activity has also stopped. For example, after two screens are
     * started and both are left, started and stopped are both 2. Before any activity starts, both
     * are 0, which also reads as closed.
     */
    public static boolean isApplicationClosed() {
        return started == stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }


    public void clearAllNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(AppConfig.NOTIFICATION_ID);
        // Badge removal uses the AppController application context, not the stored one.
        ShortcutBadger.removeCount(AppController.getInstance().getApplicationContext());
    }

    public void showAllNotification() {
        if (isApplicationClosed()){
            Log.e(TAG, "onActivityStopped: APP CLOSED" );
            NotificationService notificationService=new NotificationService();
            notificationService.setNotification();
        }

    }



}
