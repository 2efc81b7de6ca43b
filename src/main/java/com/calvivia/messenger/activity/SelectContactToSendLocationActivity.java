/*
 * Shows the location-sharing layout and logs what the incoming intent carries: the extras count,
 * the subject, the text and every extra key.
 */
package com.calvivia.messenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.calvivia.messenger.R;

import java.util.Set;

public class SelectContactToSendLocationActivity extends AppCompatActivity {

    private static final String TAG = "ContactTSendLocationAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact_to_send_location);

        // A share may come without any extras: then there is nothing to log.
        if (getIntent().getExtras() == null) {
            return;
        }
        Log.e(TAG, "onCreate: sending location...." + getIntent().getExtras().size());

        // Each key is logged below, which shows what a sharing app actually put in the intent.
        Set<String> test = getIntent().getExtras().keySet();

        // The share's subject and text.
        Log.e(TAG, "onCreate: " + getIntent().getExtras().get(Intent.EXTRA_SUBJECT));
        Log.e(TAG, "onCreate: " + getIntent().getExtras().get(Intent.EXTRA_TEXT));

        for( String t: test )
        {
            Log.e(TAG, "onCreate: " + t);
        }
    }
}
