package com.meltabex.mydaynewv.location.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.meltabex.mydaynewv.location.LocationUpdateService;

/**
 * The idle geofence on the platform's proximity alerts: one fence of LocationUpdateService.RADIUS
 * around the last position. Leaving it starts LocationUpdateService again.
 */
public class GeofenceManager {

    private static final float GEOFENCE_RADIUS_METERS = (float) (LocationUpdateService.RADIUS * 1000);
    private static GeofenceManager instance;
    private LocationManager locationManager;

    public static GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    public void build(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Replaces any earlier fence, since the PendingIntent is the same each time. It never expires.
     */
    public void addGeofences(double latitude, double longitude, Context context) {
        Log.e("geofencelog", "addGeofences " + latitude + "," + longitude);
        locationManager.addProximityAlert(latitude, longitude, GEOFENCE_RADIUS_METERS, -1, getPendingIntent(context));
    }

    public void removeGeofences(Context context) {
        locationManager.removeProximityAlert(getPendingIntent(context));
    }

    private PendingIntent getPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceReceiver.class), 0);
    }

    /**
     * Gets the proximity alerts. Only leaving the fence restarts tracking; entering is ignored.
     */
    public static class GeofenceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
            Log.e("geofencelog", "onReceive entering=" + entering);
            if (!entering) {
                context.startService(new Intent(context, LocationUpdateService.class));
            }
        }
    }
}
