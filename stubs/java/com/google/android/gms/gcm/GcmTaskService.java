/*
 * Stand-in for the GCM Network Manager (play-services-gcm, not served here): the Service whose
 * onRunTask GcmNetworkManager calls for each run of a scheduled task. The stand-in creates it
 * itself on the application context.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attachTo(Context base) {
        attachBaseContext(base);
    }
}
