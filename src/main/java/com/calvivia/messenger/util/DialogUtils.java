package com.calvivia.messenger.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

/**
 * One shared, non-cancelable progress dialog.
 */
public class DialogUtils {

    private static final String TAG = "DialogUtils";
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context) {
        hideProgressDialog();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Called from request callbacks: does nothing when no dialog is shown, and tolerates an
     * activity that has already gone.
     */
    public static void hideProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "hideProgressDialog: " + e);
        }
        progressDialog = null;
    }
}
