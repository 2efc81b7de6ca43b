/*
 * Stand-in for Google Maps (play-services-maps, not served here): a camera move, reduced to the target it points at.
 * It renders nothing (a map renderer is not rebuilt).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
