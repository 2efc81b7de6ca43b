/*
 * Re-arms connectivity-change scheduling on Android versions above M: any pending schedule is
 * cancelled first, then a new one is made, both with the application context.
 */
package com.calvivia.messenger.helper;

import android.os.Build;

import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.service.ConnectivityChangeService;

public class ConctivityServiceHelper {

    public static void runNetworkConnectedUpdater(){
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
            ConnectivityChangeService.cancelConnectivityChange(AppController.getInstance().getApplicationContext());
            ConnectivityChangeService.scheduleConnectivityChange(AppController.getInstance().getApplicationContext());
        }
    }
}
