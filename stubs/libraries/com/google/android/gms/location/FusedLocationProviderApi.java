// Stand-in for Google Play services: the fused location provider, done on Android's LocationManager
// (GPS, plus the network provider when the device has one).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public class FusedLocationProviderApi {
    private final HashMap<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener l = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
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
        };
        removeLocationUpdates(client, listener);
        listeners.put(listener, l);
        // Updates arrive on the main looper whatever thread asks, unlike the fused API, which
        // calls back on the asking thread's looper.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, request.smallestDisplacement, l, Looper.getMainLooper());
        if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, request.smallestDisplacement, l, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener l = listeners.remove(listener);
        if (l != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(l);
        }
    }
}
