/*
 * Keeps the logged-in user's session in the private "MessengerLogin" preferences: phone number
 * (msisdn), uuid, a login flag, the chosen locale and the user object serialized to JSON with
 * Gson. One editor, created in the constructor, is reused by every setter, and each setter commits
 * synchronously, so a value is on disk before the call returns. clearCache resets the login fields
 * but leaves the locale in place.
 */
package com.calvivia.messenger.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.calvivia.messenger.model.User;

public class SessionManager {
    private static String TAG = SessionManager.class.getSimpleName();



    Context _context;


    SharedPreferences pref;
    SharedPreferences.Editor editor;

    private static final String PREF_NAME = "MessengerLogin";

    private static final String KEY_MSISDN = "msisdn";
    private static final String KEY_UUID = "uuid";

    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";
    private static final String KEY_LOCALE = "locale";
    private static  final String KEY_MY_DATA_JSON="myData";

    Gson gson;


    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
        gson = new Gson();


    }

    public void setMsisdn(String msisdn) {

        editor.putString(KEY_MSISDN, msisdn);
        editor.commit();
    }

    public String getMsisdn() {
        return pref.getString(KEY_MSISDN, "");
    }

    public void setUuid(String uuidString) {

        editor.putString(KEY_UUID, uuidString);
        editor.commit();
    }

    public String getUuid() {
        return pref.getString(KEY_UUID, "");
    }

    public void setLogin(boolean isLoggedIn) {

        editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }


    public void setMyData(User user) {
        Log.e(TAG, "setMyData: setting my DATA to session" );
        String json = gson.toJson(user);
        editor.putString(KEY_MY_DATA_JSON,json);
        editor.commit();
    }


    public void setLocalization(String locale) {
        editor.putString(KEY_LOCALE,locale);
        editor.commit();
    }

    public String getLocalization() {
       // Falls back to "az" when no locale has been saved.
       return pref.getString(KEY_LOCALE, "az");
    }


    /**
     * Before setMyData has run, and after clearCache has stored an empty string, Gson parses "" to
     * null, so callers must handle a null User.
     */
    public User getMyData() {
        Log.e(TAG, "getMyData: getting my DATA from session" );
        String userAsString = pref.getString(KEY_MY_DATA_JSON,"");
        return gson.fromJson(userAsString,User.class);
    }


    /**
     * Writes default values instead of removing keys, so the getters afterwards return what a
     * fresh install returns: false and empty strings.
     */
    public void clearCache(){
        editor.putBoolean(KEY_IS_LOGGEDIN, false);
        editor.putString(KEY_MY_DATA_JSON,"");
        editor.putString(KEY_MSISDN,"");
        editor.putString(KEY_UUID,"");
        editor.commit();
    }
}
