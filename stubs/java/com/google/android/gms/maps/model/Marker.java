/*
 * Stand-in for Google Maps (play-services-maps, not served here): a marker on a GoogleMap with its position, title and draggable flag.
 * It renders nothing (a map renderer is not rebuilt).
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;
    private final boolean draggable;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
