/*
 * Stand-in for Google Maps (play-services-maps, not served here): the map UI options (only the compass switch is kept).
 * It renders nothing (a map renderer is not rebuilt).
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
