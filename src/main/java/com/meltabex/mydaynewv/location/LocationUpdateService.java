/*
 * Runs as a started Android service that connects a Google Play services client and requests fused
 * high-accuracy location updates. It filters each fix by accuracy and speed, then stores the
 * accepted fix in the shared location manager and appends it to a history list. A fix is recorded
 * for every logged-in account once the move from the last sent point reaches RADIUS, or once the
 * heading turns far enough while moving. Each send clears geofences and restarts a timer. If
 * GEOFENCE_TIME passes with no send, the timer stops updates, records the current point and places
 * a geofence there.
 */
package com.meltabex.mydaynewv.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.location.geofence.GeofenceManager;
import com.meltabex.mydaynewv.location.models.Address;
import com.meltabex.mydaynewv.location.models.LocationObj;
import com.meltabex.mydaynewv.location.models.Radius;
import com.meltabex.mydaynewv.multilogin.Account;
import com.meltabex.mydaynewv.multilogin.MultipleLoginManager;
import com.meltabex.mydaynewv.multilogin.SimpleAccount;
import com.meltabex.mydaynewv.utilitys.LocationUtil;

import java.util.ArrayList;
import java.util.Date;

public class LocationUpdateService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public static final String LOCATION_UPDATE_MESSAGE = "Location Updated";
    protected static final String TAG = "LocationUpdateService";
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 4000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 4000;
    /**
     * Compared against the result of LocationUtil.calculateDistance, so its unit is whatever that
     * method returns.
     */
    public static final double RADIUS = 0.075;
    private static final float SMALLEST_DISPLACEMENT = 25.0F; //the minimum distance in meters for updates
    public static final float BEARING_CHANGE = 25;
    /**
     * Location.getSpeed reports metres per second, so 1.666 m/s is about 6 km/h; this is the
     * threshold between the moving and the slow cases.
     */
    public static final float MIN_SPEED = 1.666f;
    public static final long FIVE_MIN = 5 * 60 * 1000;
    /**
     * 5 min minus 2 min gives 3 minutes (180000 ms) of no sends before a geofence is placed.
     */
    public static final long GEOFENCE_TIME = FIVE_MIN - 2 * 60 * 1000;
    /**
     * Accuracy radius cap in metres: fixes at or above MIN_SPEED may be up to 30 m, slower fixes
     * only up to 20 m.
     */
    public static final float ACCURACY_MAX = 30.0f;
    public static final float ACCURACY_MIN = 20.0f;
    /**
     * Static and boxed, so it stays null until onStartCommand sets it; start and stop unbox it and
     * must run after that.
     */
    public static Boolean mRequestingLocationUpdates;
    protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    protected static final String LOCATION_KEY = "location-key";
    protected static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    private LocationManager locationManager = MyDayApplication.myLocationManager;
    /**
     * Zero means nothing has been sent by this service instance yet, which lets the first send
     * skip the distance check.
     */
    private long lastSend = 0;
    /**
     * Starts at 0, so the first log line shows milliseconds since the epoch instead of a gap.
     */
    private long mLogTime;
    /**
     * Reset to false on every start and set to true once updates have been requested.
     */
    public static boolean isEnded = false;
    Handler geofenceHandler;
    private Runnable geofenceRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        log("Service init...");


        // A client from an earlier start gives up its updates and its connection first.
        if (mGoogleApiClient != null) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
        isEnded = false;
        // Cleared so that startLocationUpdates will request updates on the newly built client.
        mRequestingLocationUpdates = false;
        buildGoogleApiClient();
        // connect() is asynchronous, so the client is usually not yet connected here, and
        // onConnected starts the updates instead.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopGeofenceHandler();
        stopLocationUpdates();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        showToast("onTaskRemoved LocationUpdateService");

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        GeofenceManager.getInstance().build(getApplicationContext());
        // Geofences left from an earlier idle period are cleared because live updates resume now.
        GeofenceManager.getInstance().removeGeofences(getApplicationContext());
        startLocationUpdates();
        // Arms the 3-minute idle timer; each send re-arms it.
        resetGeofenceHandler();

    }

    @Override
    public void onConnectionSuspended(int cause) {
        log("Connection suspended==");
        // Reconnecting leads back to onConnected, which re-requests updates and re-arms the timer.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        log("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }


    @Override
    public void onLocationChanged(Location _location) {

        log("onLocationChanged Latitude: " + _location.getLatitude() + "|Longitude:==" + _location.getLongitude());


        // Once a current location exists, handleAccuracyAndSpeed drops noisy fixes. The very first
        // fix only has to be within 100 m.
        if (locationManager.getmCurrentLocation() != null) {

            if (handleAccuracyAndSpeed(_location)) {
                return;
            }

        } else {
            log("first location after install, getAccuracy= " + _location.getAccuracy());
            if (_location.getAccuracy() > 100) {
                log("first location- return");
                return;
            }
        }

        log("onLocationChanged- Bearing =: " + _location.getBearing());
        setLocationData(_location);


    }

    protected void startLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            log("startLocationUpdates");
            isEnded = true;
        }

    }

    protected void stopLocationUpdates() {
        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false;
            log("stopLocationUpdates()");
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
    }


    /**
     * Cancels any pending idle runnable, then posts a fresh one on a new main-looper handler after
     * GEOFENCE_TIME. Because every send calls this, the runnable only fires after 3 minutes
     * without a send.
     */
    private void resetGeofenceHandler() {
        try {
            log("resetGeofenceHandler");
            if (geofenceHandler != null && geofenceRunnable != null) {
                geofenceHandler.removeCallbacks(geofenceRunnable);
                geofenceHandler.removeCallbacksAndMessages(null);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        geofenceHandler = new Handler(getMainLooper());
        geofenceRunnable = new Runnable() {
            @Override
            public void run() {
                log("run()");

                // With no location known yet, the timer is simply re-armed for another period.
                if (locationManager.getmCurrentLocation() == null) {
                    resetGeofenceHandler();
                    return;
                }

                log("mCurrentLocation():" + locationManager.getmCurrentLocation().toString());
                // Updates stop here and are requested again only through a new start or
                // connection.
                stopLocationUpdates();
                stopGeofenceHandler();
                locationManager.addLocationCall(locationManager.getmCurrentLocation().getLatitude(), locationManager.getmCurrentLocation().getLongitude(), locationManager.getHeading(), 0.111F);
                locationManager.setAddedGeofenceLocation(locationManager.getmCurrentLocation());
                locationManager.save();
                GeofenceManager.getInstance().addGeofences(locationManager.getmCurrentLocation().getLatitude(), locationManager.getmCurrentLocation().getLongitude(), getApplicationContext());
                log("addGeofence");
                showToast("addGeofence");

            }
        };

        geofenceHandler.postDelayed(geofenceRunnable, GEOFENCE_TIME);
    }

    private void stopGeofenceHandler() {
        try {
            log("stopHandler");
            if (geofenceHandler != null && geofenceRunnable != null) {
                geofenceHandler.removeCallbacks(geofenceRunnable);
                geofenceHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */

    protected synchronized void buildGoogleApiClient() {

        log("Building GoogleApiClient===");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    /**
     * Also calls connect(), so buildGoogleApiClient must assign the client first. The request asks
     * for 4-second intervals, at least 25 m of movement and high accuracy.
     */
    protected void createLocationRequest() {
        mGoogleApiClient.connect();
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Returns true to reject the fix. For example, at speed 2 m/s and accuracy 25 the fix is kept,
     * since 25 ≤ 30. At speed 1 m/s and accuracy 25 it is rejected, since 25 > 20.
     */
    private boolean handleAccuracyAndSpeed(Location _location) {
        float accuracy = _location.getAccuracy();
        float speed = _location.getSpeed();
        log("getAccuracy=" + accuracy);
        log("speed=" + speed);
        if (speed >= MIN_SPEED) {
            if (accuracy > ACCURACY_MAX) {
                log("onLocationChanged- accuracy MAX >" + ACCURACY_MAX + ", return");
                return true;
            }
        } else if (accuracy > ACCURACY_MIN) {
            log("onLocationChanged- accuracy MIN >" + ACCURACY_MIN + ", return");
            return true;
        }
        return false;
    }


    /**
     * When the previous heading is non-zero, push is overwritten by the turn test and the incoming
     * value is ignored. For example, heading 40 and previous 10 give a difference of 30, which
     * lies in [25, 335], so push is true. Heading 10 and previous 350 give -340 and 340, neither
     * in range, so push is false. The result is true only if push holds and the speed is at least
     * MIN_SPEED.
     */
    private boolean handleBearingChanges(boolean push, float speed) {
        log("handleBearingChanges: speed" + speed);
        if (locationManager.getPreviousHeading() != 0) {
            log("mlm.getHeading()" + locationManager.getHeading() + "||mlm.getPreviousHeading():" + locationManager.getPreviousHeading());
            // A difference of more than 360 - BEARING_CHANGE is a small turn across north.
            if (locationManager.getHeading() - locationManager.getPreviousHeading() >= BEARING_CHANGE
                    && locationManager.getHeading() - locationManager.getPreviousHeading() <= 360 - BEARING_CHANGE) {
                push = true;
                log(locationManager.getHeading() - locationManager.getPreviousHeading() + ">=BEARING_CHANGE (1)");
            } else if (locationManager.getPreviousHeading() - locationManager.getHeading() >= BEARING_CHANGE
                    && locationManager.getPreviousHeading() - locationManager.getHeading() <= 360 - BEARING_CHANGE) {
                push = true;
                log(locationManager.getPreviousHeading() - locationManager.getHeading() + ">=BEARING_CHANGE (2)");
            } else {
                push = false;
                log("else bearingChange = false (3)");
            }
        }
        if (push && speed >= MIN_SPEED) {
            log("bearingChange && speed > MIN_SPEED");
            return true;
        }
        return false;
    }

    /**
     * Current location, speed and heading must be stored first, because the history and send steps
     * read them back from the manager.
     */
    public void setLocationData(Location _location) {

        locationManager.setmCurrentLocation(new LocationObj(_location.getLatitude(), _location.getLongitude()));

        locationManager.setSpeed(_location.getSpeed());
        locationManager.setHeading(_location.getBearing());
        handleLocationOldList();
        sendLocationToServer();
        MyDayApplication.tripManager.setCurrentLocation(new LatLng(_location.getLatitude(), _location.getLongitude()));
        MyDayApplication.tripManager.AlertIfIsInRadius();

    }


    /**
     * Each accepted fix becomes a timestamped history entry with radius flags. If the address
     * lookup fails, the entry is still added without an address.
     */
    private void handleLocationOldList() {
        LocationObj locObj = new LocationObj(locationManager.getmCurrentLocation().getLatitude(), locationManager.getmCurrentLocation().getLongitude());
        locObj.setInRadius(Radius.inRadius());
        locObj.setChangedRadius(Radius.getRadiusFromPreviousPoint());
        locObj.setmLocDate(new Date());
        try {
            locObj.setmLocAddress(Address.getCompleteAddressString(this, locationManager.getmCurrentLocation().getLatitude(), locationManager.getmCurrentLocation().getLongitude()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        locationManager.addLocation(locObj);
    }

    private void sendLocationToServer() {
        boolean bearingChange = false;
        LocationObj currentL = locationManager.getmCurrentLocation();
        LocationObj lastL = locationManager.getmLastLocation();
        double distance = 0;
        if (lastL != null) {
            distance = LocationUtil.calculateDistance(lastL.getLatitude(), lastL.getLongitude(), currentL.getLatitude(), currentL.getLongitude());
            // Turn detection uses the heading saved at the last send, not the heading of the
            // previous fix.
            bearingChange = handleBearingChanges(false, locationManager.getSpeed());
            log("lastSend = " + lastSend);
            log("bearingChange = " + bearingChange);
            log("distance = " + distance);
            // The fix is skipped only when a send already happened in this instance, there was no
            // qualifying turn, and the distance is under RADIUS. When lastSend is 0 the fix is
            // sent even if the last location is near.
            if (lastSend != 0 && !bearingChange) {
                if (distance < RADIUS) {
                    log("distance is less --than--" + RADIUS);
                    return;
                }
            }
            if (distance >= RADIUS) {
                log("distance is **more** than " + RADIUS + "-continue");
            }
        } else {
            log("no last location, first send");
        }

        // Passing true records and saves the call through the manager instead of sending it at
        // once.
        sendToServer(true);

        GeofenceManager.getInstance().removeGeofences(getApplicationContext());

        lastSend = System.currentTimeMillis();

        resetGeofenceHandler();

        // The last location and previous heading advance only on a send, so distance and turns are
        // measured from the last sent point.
        locationManager.setmLastLocation(currentL);
        locationManager.setPreviousHeading(locationManager.getHeading());
    }

    /**
     * Builds one SimpleAccount from the driver and client codes of each logged-in account. With no
     * accounts, an empty list is passed on.
     */
    private void sendToServer(boolean save) {
        ArrayList<SimpleAccount> accArray = new ArrayList<>();
        for (Account acc : MultipleLoginManager.getInstance().getAccounts()) {
            System.out.println("ok --- acc " + acc.toString());
            accArray.add(new SimpleAccount(acc.driverCode, acc.clientCode));
        }
        if (save) {
            locationManager.addLocationCall(accArray);
            locationManager.save();
            log("send - call saved");
        } else {
            locationManager.sendTimerLocationToServer(accArray);
            log("send - call performed");
        }
    }


    private void showToast(String toast) {
    }

    /**
     * Prefixes each message with the milliseconds elapsed since the previous log call.
     */
    private void log(String s) {
        Log.e(TAG, " {" + (System.currentTimeMillis() - mLogTime) + "} " + s);
        mLogTime = System.currentTimeMillis();
    }


}
