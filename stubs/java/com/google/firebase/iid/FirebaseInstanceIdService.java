/*
 * Stand-in for Firebase Instance ID (old firebase-iid API, not served here): the Service an app
 * extends to hear that its token changed. The stand-in's token never changes after it is made.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
