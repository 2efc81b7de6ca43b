/*
 * Stand-in for Google Maps (play-services-maps, not served here): a latitude/longitude pair.
 * It renders nothing (a map renderer is not rebuilt).
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
