package com.calvivia.messenger.view;

import android.view.View;

/**
 * Static helpers for the slide-to-cancel gesture of the voice recorder.
 */
public class ViewProxy {

    public static float getX(View view) {
        return view.getX();
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
