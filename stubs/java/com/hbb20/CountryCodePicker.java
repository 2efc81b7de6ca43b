/*
 * Stand-in for the CountryCodePicker library (not served here): a plain RelativeLayout; the app
 * only holds a field of this type.
 */
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CountryCodePicker extends RelativeLayout {

    public CountryCodePicker(Context context) {
        super(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
