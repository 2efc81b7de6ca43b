/*
 * Remembers one string, the current activity's identifier, in the private "ACTIVITY_STATUS"
 * preferences file so it survives process restarts; set, remove and get all work on the single
 * "current_activity" key.
 */
package com.calvivia.messenger.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class ActivityHelper {


    Context _context;


    SharedPreferences pref;
    SharedPreferences.Editor editor;

    private static final String PREF_NAME ="ACTIVITY_STATUS";
     private static final String KEY_CURRENT_ACTIVITY = "current_activity";


    public ActivityHelper(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();



    }




    public void setCurrentActivity(String current_activity) {
        editor.putString(KEY_CURRENT_ACTIVITY,current_activity);
        editor.apply();
        editor.commit();
    }

    public void  removeCurrentActivity(){
        editor.remove(KEY_CURRENT_ACTIVITY);
        editor.commit();
    }

    /**
     * Returns the empty string when nothing has been set, or after removeCurrentActivity has run.
     */
    public String getCurrentAcrivity() {
        return pref.getString(KEY_CURRENT_ACTIVITY,"");
    }

}
