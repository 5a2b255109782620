/*
 * Keeps the app's location state in one process-wide object that is restored from and written back
 * to shared preferences as a single Gson JSON string. It holds a capped location history, station
 * lists, the current, last and geofence locations, speed and heading, and a queue of location
 * calls waiting for upload. addLocationCall fills the queue, and sendCallsToServer drains it
 * through the Retrofit location API, putting calls back when a request fails;
 * sendTimerLocationToServer resends the last call with a fresh time. Many setters persist the
 * whole object, and save relies on the static preferences handle that only getInstance sets.
 */
package com.meltabex.mydaynewv.location;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.location.job_dispatcher.LocationCall;
import com.meltabex.mydaynewv.location.models.LocationObj;
import com.meltabex.mydaynewv.location.models.LocationResponse;
import com.meltabex.mydaynewv.location.models.StationTracker;
import com.meltabex.mydaynewv.location.network.ApiLocation;
import com.meltabex.mydaynewv.multilogin.Account;
import com.meltabex.mydaynewv.multilogin.MultipleLoginManager;
import com.meltabex.mydaynewv.multilogin.SimpleAccount;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationManager {


    /**
     * Serves as the cap for both the location history and the station trackers list.
     */
    public static final int LOCATION_LIMIT = 40;
    public static final int STATION_CODE_LIMIT = 50;
    private static LocationManager instance;
    private static SharedPreferences sharedPref;
    // The preferences key the stored state is read from and saved under.
    public static final String CLASS_NAME = "LocationManageR";
    protected LocationObj mCurrentLocation;
    private long mLogTime;
    protected LocationObj mLastLocation;
    private ArrayList<LocationObj> mLocationData;
    private ArrayList<StationTracker> stationTrackers;
    private ArrayList<Long> checkedStation;

    /**
     * Pending uploads: filled by addLocationCall and by failed sends, emptied by
     * sendCallsToServer, and stored with the rest of the object.
     */
    private ArrayList<LocationCall> locationCalls = new ArrayList<>();
    private LocationCall lastLocationCall;
    protected LocationObj addedGeofenceLocation;
    private OnLocationUpdate onLocationUpdate;
    public int radius = 40;
    public int locationSampling = 30000;
    private float speed = 0;
    private float heading = 0;
    private float previousHeading = 0;

    public ArrayList<LocationCall> getLocationCalls() {
        return locationCalls;
    }

    public void removeLocationCalls() {
        locationCalls.clear();
        save();
    }

    public LocationCall getLastLocationCall() {
        return lastLocationCall;
    }

    /**
     * Every new call also becomes the last call here, and the save that follows writes the whole
     * object, including the queue the call was just added to.
     */
    public void setLastLocationCall(LocationCall lastLocationCall) {
        this.lastLocationCall = lastLocationCall;
        save();
    }

    public ArrayList<StationTracker> getStationTrackers() {
        if (stationTrackers == null) {
            stationTrackers = new ArrayList<>();
        }
        // Trimming happens only on read and only when the size equals the limit exactly. It
        // removes index 0, the oldest item. With add after get, the list stays at 40. A list set
        // larger through the setter is never trimmed.
        if (stationTrackers.size() == LOCATION_LIMIT) {
            stationTrackers.remove(0);
        }
        return stationTrackers;
    }

    public void setStationTrackers(ArrayList<StationTracker> stationTrackers) {
        this.stationTrackers = stationTrackers;
    }

    public ArrayList<Long> getCheckedStation() {
        if (checkedStation == null) {
            checkedStation = new ArrayList<>();
        }
        // Same scheme as the other getters, with 50: at 50 items the oldest, index 0, is removed.
        if (checkedStation.size() == STATION_CODE_LIMIT) {
            checkedStation.remove(0);
        }
        return checkedStation;
    }

    public void setCheckedStation(ArrayList<Long> checkedStation) {
        this.checkedStation = checkedStation;
    }

    public LocationObj getmCurrentLocation() {
        return mCurrentLocation;
    }

    public LocationObj getAddedGeofenceLocation() {
        return addedGeofenceLocation;
    }

    public void setAddedGeofenceLocation(LocationObj addedGeofenceLocation) {
        this.addedGeofenceLocation = addedGeofenceLocation;
    }

    public void setmCurrentLocation(LocationObj mCurrentLocation) {
        this.mCurrentLocation = mCurrentLocation;
        save();
    }

    public LocationObj getmLastLocation() {
        return mLastLocation;
    }

    public void setmLastLocation(LocationObj mLastLocation) {
        this.mLastLocation = mLastLocation;
        save();
    }

    /**
     * Same read-time trim as the station trackers: at exactly 40 entries index 0 is dropped before
     * the list is returned.
     */
    public ArrayList<LocationObj> getmLocationData() {
        if (mLocationData == null) {
            mLocationData = new ArrayList<>();
        }
        if (mLocationData.size() == LOCATION_LIMIT) {
            mLocationData.remove(0);
        }
        return mLocationData;
    }

    public void addLocation(LocationObj location) {
        // Because the getter trims first, adding to a full history of 40 leaves 40: the oldest
        // goes to make 39, then the new entry brings it back. The history is not saved here; it
        // reaches storage only with the next save from another setter.
        getmLocationData().add(location);
        LocationUpdated();
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        save();
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        // A heading of exactly 0 is ignored: the previous value stays and nothing is saved.
        if (heading != 0) {
            this.heading = heading;
            save();
        }
    }

    public float getPreviousHeading() {
        return previousHeading;
    }

    public void setPreviousHeading(float previousHeading) {
        this.previousHeading = previousHeading;
        save();
    }

    public void setmLocationData(ArrayList<LocationObj> mLocationData) {
        this.mLocationData = mLocationData;
    }


    public void LocationUpdated() {
        if (onLocationUpdate != null) {
            // A direct call, so the listener runs on whatever thread called addLocation.
            onLocationUpdate.onUpdate();
        }
    }

    public void startLocationService(Activity activity) {
        // A running service is stopped first, so this call restarts LocationUpdateService rather
        // than leaving an old instance running.
        if (isLocationUpdatesActive(activity)) {
            stopLocationService(activity);
        }
        activity.startService(new Intent(activity, LocationUpdateService.class));
    }

    public void stopLocationService(Activity activity) {
        activity.stopService(new Intent(activity, LocationUpdateService.class));
    }

    private boolean isLocationUpdatesActive(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (LocationUpdateService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setCallback(OnLocationUpdate onLocationUpdate) {
        this.onLocationUpdate = onLocationUpdate;
    }

    /**
     * Built from mCurrentLocation, the stored speed and heading and the current time, so
     * mCurrentLocation must be set first; unlike the other overload, this one queues the call even
     * with an empty account list.
     */
    public void addLocationCall(ArrayList<SimpleAccount> simpleAccounts) {
        LocationCall locationCall = new LocationCall(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), System.currentTimeMillis(), getSpeed(), getHeading(), simpleAccounts);
        locationCalls.add(locationCall);
        try {
            Log.e("LocationUpdateService", "add: " + locationCall.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setLastLocationCall(locationCall);
    }

    public void addLocationCall(double lat, double lng, float bearing, float spd) {
        ArrayList<SimpleAccount> simpleAccounts = new ArrayList<>();
        // One SimpleAccount per logged-in account, holding its driver and client codes; with no
        // accounts the method returns before anything is queued or saved.
        for (Account a : MultipleLoginManager.getInstance().getAccounts()) {
            System.out.println("acc " + a.toString());
            simpleAccounts.add(new SimpleAccount(a.driverCode, a.clientCode));
        }
        if (simpleAccounts.size() == 0) return;
        // The bearing goes into the heading slot, the same position the other overload fills with
        // getHeading.
        LocationCall locationCall = new LocationCall(lat, lng, System.currentTimeMillis(),
                spd, bearing, simpleAccounts);
        locationCalls.add(locationCall);
        try {
            Log.e("LocationUpdateService", "add: " + locationCall.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setLastLocationCall(locationCall);

    }

    public void sendCallsToServer() {
        // A null queue is replaced with an empty list and saved; nothing is sent on that run.
        if (locationCalls == null) {
            locationCalls = new ArrayList<>();
            save();
        } else if (locationCalls.size() != 0) {
            // The queue is copied, cleared and saved before any request goes out, so afterwards it
            // holds only calls added meanwhile and failed calls put back by the callbacks.
            final ArrayList<LocationCall> toSend = new ArrayList<>();
            for (int i = 0; i < locationCalls.size(); i++) {
                toSend.add(locationCalls.get(i));
            }
            locationCalls.clear();
            save();
            for (int i = 0; i < toSend.size(); i++) {
                final LocationCall locationCall = toSend.get(i);
                JSONArray jsonArray = getJSONArrayFromSimpleAccounts(locationCall.getSimpleAccounts());
                if (jsonArray == null) {
                    log("jsonArray = null");
                    return;
                } else {
                    try {
                        Call<LocationResponse> call = ApiLocation.mInterface.saveDriverLocation(locationCall.getLat(), locationCall.getLng(),
                                locationCall.getGpsTime(), locationCall.getSpeed(), locationCall.getHeading(), jsonArray);
                        // The index lets only the callback for the last element of toSend save, on
                        // success or failure. With three calls, the callback for index 2 saves;
                        // re-queues from callbacks for index 0 or 1 that arrive after it stay in
                        // memory until the next save.
                        final int finalI = i;
                        call.enqueue(new Callback<LocationResponse>() {
                            @Override
                            public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                                // Success needs an HTTP success, a body and err equal to 0;
                                // anything else is handled as a failure.
                                if (response.isSuccessful() && response.body() != null && response.body().getErr() == 0) {
                                    if (finalI == toSend.size() - 1) {
                                        save();
                                    }
                                } else {
                                    // failed calls are queued again for the next attempt
                                    locationCalls.add(locationCall);
                                    if (finalI == toSend.size() - 1) {
                                        save();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<LocationResponse> call, Throwable t) {
                                log("sendTimerLocationToServer: onFailure - > " + t.getMessage());
                                // The call goes back on the queue unchanged, keeping its original
                                // GPS time, for a later sendCallsToServer run.
                                locationCalls.add(locationCall);
                                if (finalI == toSend.size() - 1) {
                                    save();
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Gson turns the account list into JSON text, which is parsed into an org.json array for the
     * API; a JSONException leaves the result null.
     */
    private JSONArray getJSONArrayFromSimpleAccounts(ArrayList<SimpleAccount> simpleAccounts) {
        JSONArray jsonArray = null;
        Gson gson = new Gson();
        try {
            jsonArray = new JSONArray(gson.toJson(simpleAccounts));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log("jsonArray: " + jsonArray);
        return jsonArray;
    }

    private void handleLastSend() {
        removeLocationCalls();
    }

    /**
     * Resends the last call's position stamped with the current time and speed 0, but only when
     * network access is reported, a last call exists and the account list is non-empty; otherwise
     * it returns without sending.
     */
    public void sendTimerLocationToServer(final ArrayList<SimpleAccount> simpleAccounts) {
        try {
            if (!MyDayApplication.networkAccess(null))
                return;
            if (lastLocationCall == null) {
                return;
            }
            if (simpleAccounts == null || simpleAccounts.size() == 0) {
                return;
            }
            JSONArray jsonArray = getJSONArrayFromSimpleAccounts(simpleAccounts);
            if (jsonArray == null) {
                log("jsonArray = null");
                return;
            }
            // Fixed before the request so a re-queued copy carries the time this request was sent
            // with.
            final long gt = System.currentTimeMillis();
            Call<LocationResponse> call = ApiLocation.mInterface.saveDriverLocation(lastLocationCall.getLat(), lastLocationCall.getLng(), gt, 0, lastLocationCall.getHeading(), jsonArray);
            call.enqueue(new Callback<LocationResponse>() {
                @Override
                public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().getErr() == 0) {
                        log("sendTimerLocationToServer success");
                    } else {
                        // Lat, lng and heading are read from lastLocationCall when the response
                        // arrives, so if a new call became the last one in between, the re-queued
                        // copy takes its position.
                        locationCalls.add(new LocationCall(lastLocationCall.getLat(), lastLocationCall.getLng(),
                                gt, 0, lastLocationCall.getHeading(), simpleAccounts));
                        save();
                    }
                }

                @Override
                public void onFailure(Call<LocationResponse> call, Throwable t) {
                    log("sendTimerLocationToServer: onFailure - > " + t.getMessage());
                    locationCalls.add(new LocationCall(lastLocationCall.getLat(), lastLocationCall.getLng(),
                            gt, 0, lastLocationCall.getHeading(), simpleAccounts));
                    save();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void log(String log) {
        Log.w("SERVER_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }

    /**
     * Restores the singleton from the JSON saved under CLASS_NAME in a preferences file of the
     * same name; when nothing is stored, Gson returns null and a fresh instance is created.
     */
    public static LocationManager getInstance() {
        if (instance == null) {
            Gson gson = new Gson();
            sharedPref = MyDayApplication.applicationContext.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
            String jsonMyObject = sharedPref.getString(CLASS_NAME, "");
            instance = gson.fromJson(jsonMyObject, LocationManager.class);
            if (instance == null) {
                instance = new LocationManager();
            }
        }
        return instance;
    }

    /**
     * Writes the whole object as JSON with a synchronous commit; Gson leaves static fields out, so
     * the instance and preferences handle are not stored. If a list changes during serialization,
     * the ConcurrentModificationException is caught and that save is skipped.
     */
    public void save() {
        Gson gson = new Gson();
        try {
            String jsonMyObject = gson.toJson(this);
            Log.i(CLASS_NAME, "save: " + jsonMyObject);
            sharedPref.edit().putString(CLASS_NAME, jsonMyObject)
                    .commit();
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
}
