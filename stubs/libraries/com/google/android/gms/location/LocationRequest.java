// Stand-in for Google Play services: LocationRequest, the update settings handed to
// FusedLocationProviderApi (which asks Android's LocationManager with them).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    long interval;
    float smallestDisplacement;

    public void setInterval(long millis) {
        interval = millis;
    }

    // LocationManager has no fastest interval and both providers are asked at every priority.
    public void setFastestInterval(long millis) {
    }

    public void setPriority(int priority) {
    }

    public void setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
    }
}
