/*
 * Sends each new Firebase instance ID token to the server, together with the signed-in user's
 * msisdn and the session uuid, through ChatVolleyRequest. With no signed-in user the token is only
 * logged and nothing is sent.
 */
package com.calvivia.messenger.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.Gson;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;

public class FirebaseIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIDService";

    /**
     * Replaced by a new request helper on every token refresh.
     */
    ChatVolleyRequest chatVR;

    @Override
    public void onTokenRefresh() {
        // Read when Firebase reports a refresh, so the value sent is the token current at that
        // moment.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        chatVR = new ChatVolleyRequest(AppController.getInstance().getApplicationContext());

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext());
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        final SessionManager sessionManager = new SessionManager(AppController.getInstance().getApplicationContext());
        final User currentUser = sessionManager.getMyData();
        // The uuid comes from the same session store as the user, and is passed along with the
        // msisdn so the server can associate the token with this session.
        final String uuid = sessionManager.getUuid();


        // The send depends on the session holding user data; a refresh before sign-in is not sent
        // again here once the user signs in.
        if (currentUser != null) {
            chatVR.setFireBaseID(new ChatVolleyRequest.SetFirebaseIDListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "onSuccess: firebase id sent");
                }

                @Override
                public void onError() {

                }

                @Override
                public void onVolleyNetworkError() {

                }
            }, currentUser.getMsisdn(), uuid, refreshedToken);
        }
        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.

        Log.d(TAG, "Refreshed token received");
    }
}
