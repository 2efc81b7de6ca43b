/*
 * Keeps the chat socket and the queued-event backlog moving through a periodic GCM task.
 * scheduleConnectivityChange registers one persisted task that runs about every 30 seconds, and
 * onInitializeTasks cancels and re-registers it whenever GcmNetworkManager asks for tasks to be
 * set up again. Each run posts a job to the main looper that reconnects the socket for a signed-in
 * user and flushes queued events. It then runs the network-connected updater on the task thread.
 * The tag constant links scheduling, cancelling and the tag check in onRunTask, so all three must
 * use the same value.
 */
package com.calvivia.messenger.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.ConctivityServiceHelper;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.util.EventQueueHandler;

@SuppressWarnings("MissingPermission")
public class ConnectivityChangeService extends GcmTaskService {


    /**
     * Scheduling, cancelling and the tag check in onRunTask all match on this string, so changing
     * it leaves any task already registered under the old tag running without ever passing that
     * check.
     */
    public static final String GCM_TAG_REPEAT_CONNECTIVITY_CHANGE = "UPDATE_WEATHER_CONNECTIVITY_CHANGE";

    private static final String TAG = ConnectivityChangeService.class.getSimpleName();


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onInitializeTasks()
    {
        super.onInitializeTasks();

        // Removing any task under this tag before scheduling leaves exactly one periodic task
        // after the platform re-initialises tasks.
        cancelConnectivityChange(getApplicationContext());
        scheduleConnectivityChange(getApplicationContext());
    }

    @Override
    public int onRunTask(TaskParams taskParams)
    {
        // GcmTaskService calls onRunTask on a background thread, so this handler moves the socket
        // and event-queue work onto the main thread.
        Handler h = new Handler(getMainLooper())
        {
        };

        // Reconnect the socket if needed and flush queued events
        if (taskParams.getTag().equals(GCM_TAG_REPEAT_CONNECTIVITY_CHANGE))
        {

            Log.i(TAG, "Connectivity changed task fired");
            h.post(new Runnable()
            {
                @Override
                public void run()
                {

                    // The socket is reconnected only when the session holds the current user's
                    // data; with no signed-in user only the event queue is processed.
                    if(new SessionManager(AppController.getInstance().getApplicationContext()).getMyData() != null) {
                        // A missing socket and a socket that exists but is disconnected both lead
                        // to connectSocket; a connected socket is left alone.
                        if(SocketManager.getInstance().getSocket() == null || (SocketManager.getInstance().getSocket() !=null && !SocketManager.getInstance().getSocket().connected())){
                            SocketManager.getInstance().connectSocket();
                        }
                    }

                    // The queue is flushed on every run, whether or not a reconnect was attempted,
                    // and after any reconnect within the same posted job.
                    callEventQueueHandler();

                }
            });

            // This runs right away on the task thread and does not wait for the posted reconnect,
            // so the two may run in either order.
            ConctivityServiceHelper.runNetworkConnectedUpdater();

        }
        // The result is returned before the posted job has run, so the scheduler sees every run as
        // finished whatever the reconnect does.
        return 0;
    }


    /**
     * Builds a new EventQueueHandler on each call, so no queue-handler state is kept between runs.
     */
    public void callEventQueueHandler() {

        EventQueueHandler eventQueueHandler = new EventQueueHandler();
        eventQueueHandler.handleEvents();
    }

    public static void scheduleConnectivityChange(Context context)
    {

        try
        {
            // The 30-second period with 10 seconds of flex lets a run fall anywhere in the last 10
            // seconds of each period.
            PeriodicTask task = new PeriodicTask.Builder()
                    //specify target service
                    .setService(ConnectivityChangeService.class)
                    //repeat every 30 seconds
                    .setPeriod(30)
                    //allow task to run a little earlier
                    .setFlex(10)
                    .setTag(GCM_TAG_REPEAT_CONNECTIVITY_CHANGE)
                    //whether the task persists after device reboot
                    .setPersisted(true)
                    //if another task with same tag is already scheduled, replace it with this task
                    .setUpdateCurrent(true)
                    //only run when a network is connected
                    .setRequiredNetwork(0)
                    //charging is not required
                    .setRequiresCharging(false)
                    .build();
            //Everything is set. Schedule the task
            GcmNetworkManager.getInstance(context).schedule(task);
            Log.i(TAG, "Connectivity change task scheduled");
        }
        catch (Exception e)
        {
            // Any failure while building or scheduling is logged here and not rethrown, so callers
            // cannot tell whether the task was registered.
            Log.e(TAG, "Connectivity change task failed to schedule");
            e.printStackTrace();
        }
    }

    public static void cancelConnectivityChange(Context context)
    {
        // The task is cancelled by its tag together with this service class, the same pair it was
        // scheduled under.
        GcmNetworkManager.getInstance(context).cancelTask(GCM_TAG_REPEAT_CONNECTIVITY_CHANGE, ConnectivityChangeService.class);

        Log.v(TAG, "Connectivity change task cancelled");
    }
}
