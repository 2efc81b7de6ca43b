/*
 * Requests one location fix and reports through at most one LocationCallback method: missing
 * permission, no enabled provider, or the new coordinates. The checks run in that order, and each
 * failure returns before any request is made. The network provider wins over GPS when both are
 * enabled. Updates are delivered on the main looper, so onNewLocationAvailable runs on the UI
 * thread whatever thread made the request.
 */
package com.calvivia.messenger.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Gets one location fix: from the network provider when enabled, else from GPS.
 */
public class SingleShotLocationProvider {

    public interface LocationCallback {
        void onNewLocationAvailable(GPSCoordinates location);

        void onNoProviderEnabled();

        void onPermissionNeeded();
    }

    public static void requestSingleUpdate(final Context context, final LocationCallback callback) {
        // Only fine location is checked, so a grant of coarse location alone still ends in
        // onPermissionNeeded.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionNeeded();
            return;
        }

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            callback.onNoProviderEnabled();
            return;
        }

        // LocationManager delivers a single update and then drops the listener. There is no
        // timeout, so if no fix ever arrives, no callback fires.
        locationManager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude()));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }

    /**
     * Latitude and longitude copied out of the Location, so callers get plain values without the
     * Android type.
     */
    public static class GPSCoordinates {
        private double latitude;
        private double longitude;

        public GPSCoordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
