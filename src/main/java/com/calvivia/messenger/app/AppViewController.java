/*
 * Builds a Configuration from the language code saved in SessionManager and applies it to the base
 * context's resources in onCreate.
 */
package com.calvivia.messenger.app;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calvivia.messenger.helper.SessionManager;

import java.util.Locale;

/**
 * Base activity of the signed-in screens: applies the saved language before the screen sets its layout.
 */
public class AppViewController extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale myLocale = new Locale(new SessionManager(getApplicationContext()).getLocalization());
        // setDefault also changes default-locale formatting for the whole process.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        config.setLocale(myLocale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The layout direction is taken from English, so screens stay left-to-right whatever
            // language is chosen.
            config.setLayoutDirection(new Locale("en"));
        }
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }
}
