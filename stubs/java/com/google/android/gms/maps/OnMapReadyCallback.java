/*
 * Stand-in for Google Maps (play-services-maps, not served here): told when the GoogleMap of a SupportMapFragment is ready.
 * It renders nothing (a map renderer is not rebuilt).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
