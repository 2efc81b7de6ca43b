/*
 * Stand-in for Firebase Cloud Messaging (old firebase-messaging API, not served here): the
 * Service an app extends to receive pushes in onMessageReceived. No push transport is rebuilt;
 * a RemoteMessage made from a data map is handed to onMessageReceived directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
