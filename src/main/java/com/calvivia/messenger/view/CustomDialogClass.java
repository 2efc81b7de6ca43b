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
 * Message dialog with a single OK button that closes it. The text is given with setText before
 * show() and is put into the view when the content is created.
 */
public class CustomDialogClass extends Dialog {

    public Activity activity;
    private String text = "";
    private TextView messageTxt;

    public CustomDialogClass(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        messageTxt = (TextView) findViewById(R.id.dialogMessageTxt);
        messageTxt.setText(text);
        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setText(String text) {
        this.text = text;
        if (messageTxt != null) {
            messageTxt.setText(text);
        }
    }
}
