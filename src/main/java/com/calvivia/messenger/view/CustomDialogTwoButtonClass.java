package com.calvivia.messenger.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvivia.messenger.R;

/**
 * Confirmation dialog with a text and the buttons yes_button / no_button. The content is created in
 * onCreate, so callers find the buttons right after show() and set their own texts and listeners;
 * until they do, both buttons just close the dialog.
 */
public class CustomDialogTwoButtonClass extends Dialog {

    public Activity activity;
    private String text = "";
    private TextView messageTxt;

    public CustomDialogTwoButtonClass(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_two_button);
        messageTxt = (TextView) findViewById(R.id.dialogMessageTxt);
        messageTxt.setText(text);

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        Button yesButton = (Button) findViewById(R.id.yes_button);
        yesButton.setOnClickListener(closeListener);
        Button noButton = (Button) findViewById(R.id.no_button);
        noButton.setOnClickListener(closeListener);
    }

    public void setText(String text) {
        this.text = text;
        if (messageTxt != null) {
            messageTxt.setText(text);
        }
    }
}
