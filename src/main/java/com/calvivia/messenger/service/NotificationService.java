package com.calvivia.messenger.service;

import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;

/**
 * Shows the notification of all unseen messages outside a push (on MainActivity resume and when
 * the app is closed). It is not started as a component: it runs FirebaseMessageService's
 * getNotification (single-chat or combined notification, launcher badge) on the application
 * context.
 */
public class NotificationService extends FirebaseMessageService {

    public NotificationService() {
        attachBaseContext(AppController.getInstance().getApplicationContext());
        db = new SQLiteHandler(getApplicationContext());
    }

    /**
     * Shows the unseen-messages notification again.
     */
    public void setNotification() {
        getNotification();
    }
}
