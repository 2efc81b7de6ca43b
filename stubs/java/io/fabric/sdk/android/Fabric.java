/*
 * Stand-in for Fabric (not served here): does nothing (a crash-reporting service is not rebuilt).
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
