/*
 * Lets the user pick English, Azerbaijani or Russian from a list, saves the choice in
 * SessionManager and applies it to this activity's base context resources before closing. The list
 * order must match the switch in the click handler, where positions 0, 1 and 2 map to "en", "az"
 * and "ru". setupToolbar adds a white back arrow that closes the screen.
 */
package com.calvivia.messenger.activity;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.helper.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageSelectorActivity extends AppCompatActivity
{
    private static final String TAG = "LanguageSelectorActivit";
    ListView languageListView;
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selector);
        sessionManager=new SessionManager(getApplicationContext());
        languageListView=(ListView)findViewById(R.id.languageListView);
        // Positions in this list are the indexes used by the switch in onItemClick, so adding or
        // reordering languages needs the same change there.
        List<String> mylist = new ArrayList<String>();
        mylist.add(getString(R.string.English));
        mylist.add(getString(R.string.Azerbaijani));
        mylist.add(getString(R.string.Russian));
        ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mylist);
        languageListView.setAdapter(itemsAdapter);
        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                Log.e(TAG, "onItemClick: "+i );
                Locale myLocale = null;
                switch (i)
                {
                    case 0:
                        myLocale=new Locale("en");
                        sessionManager.setLocalization("en");
                        Log.e(TAG, "onItemClick: ENGLISH" );
                        break;

                    case 1:
                        myLocale=new Locale("az");
                        sessionManager.setLocalization("az");
                        Log.e(TAG, "onItemClick: AZER" );
                        break;

                    case 2:
                        myLocale=new Locale("ru");
                        sessionManager.setLocalization("ru");
                        Log.e(TAG, "onItemClick: RU" );
                        break;
                }

                // Both the JVM default locale and the base context's resource configuration are
                // updated, so strings loaded later in this process use the new language.
                Locale.setDefault(myLocale);
                Configuration config = new Configuration();
                config.locale = myLocale;
                config.setLocale(myLocale);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    // Layout direction is always taken from an English locale, so the layout stays
                    // left-to-right whichever language is chosen.
                    config.setLayoutDirection(new Locale("en"));
                }
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
                // The screen closes right after the change, without recreating other activities.
                finish();
            }
        });
        setupToolbar();
    }

    public void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_language_selector);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.Language));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            toolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        // The navigation icon comes from setDisplayHomeAsUpEnabled above, so this tinting must run
        // after that call.
        Drawable drawable = toolbar.getNavigationIcon();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
