/*
 * Shows the dialog_discovery layout without a title and closes on discoveryCloseBtn. All setup is
 * in onCreate, which Dialog runs on the first show(), so the button exists only after showing. The
 * title feature is requested before setContentView, the order Dialog requires.
 */
package com.calvivia.messenger.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.calvivia.messenger.R;

/**
 * Detail dialog of the discovery test screen, closed by its button.
 */
public class CustomDiscoveryDialogClass extends Dialog {

    public Activity activity;

    public CustomDiscoveryDialogClass(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_discovery);
        Button closeButton = (Button) findViewById(R.id.discoveryCloseBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
