/*
 * Tracks which trips are active as a map from trip code to ActiveTrip, loaded from and saved to
 * StorageManager under the ACTIVE_TRIPS key. Reads finish on a storage thread, so activeTrips
 * stays null until the first delivery, and the add and remove methods wait for that delivery
 * through a callback and then retry. Each change writes the whole map back, and
 * getCurrentActiveTripCode trims the map to the latest activation.
 */
package com.meltabex.mydaynewv.storage;

import android.util.Log;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.objects.ActiveTrip;

import java.util.Calendar;
import java.util.HashMap;

public class ActiveTripsManager {

    private static ActiveTripsManager instance;

    /**
     * Null until a read delivers; every later read replaces it whole.
     */
    private HashMap<String, ActiveTrip> activeTrips;

    private ActiveTripsManager() {

    }

    public static ActiveTripsManager getInstance() {
        if (instance == null) {
            instance = new ActiveTripsManager();
        }

        // Each call starts a new asynchronous reload, so the map may be swapped for the stored
        // copy after this returns.
        instance.readFromStorage(null);
        return instance;
    }

    public void readFromStorage(final ActiveTripsCallbac callbac) {
        MyDayApplication.storageManager.readFromStorage(StorageManager.ACTIVE_TRIPS, new StorageListener() {
            @Override
            public void onDataStorageRcived(String type, Object object) {
                activeTrips = (HashMap<String, ActiveTrip>) object;
                if (callbac != null) {
                    callbac.onTripsArrived(activeTrips);
                }
            }

            @Override
            public void dataNotFound(String type) {
                // When nothing is stored the map starts empty, so waiting callers still run.
                activeTrips = new HashMap<>();
                if (callbac != null) {
                    callbac.onTripsArrived(activeTrips);
                }
            }
        });
    }

    public void addActiveTrip(final String tripCode) {

        if (activeTrips == null) {
            readFromStorage(new ActiveTripsCallbac() {
                @Override
                public void onTripsArrived(HashMap<String, ActiveTrip> activeTrips) {
                    // The retry runs only once the map exists, which both read outcomes ensure.
                    if (ActiveTripsManager.this.activeTrips != null) {
                        addActiveTrip(tripCode);
                    }
                }
            });
        } else {
            ActiveTrip activeTrip = new ActiveTrip(Calendar.getInstance().getTimeInMillis(), tripCode);
            // A code that is already present keeps its original activation time and triggers no
            // write.
            if (!activeTrips.containsKey(tripCode)) {
                activeTrips.put(tripCode, activeTrip);
                saveToStorage();
            }
        }
    }

    public void removeActiveTripe(final String tripCode) {
        if (activeTrips == null) {
            readFromStorage(new ActiveTripsCallbac() {
                @Override
                public void onTripsArrived(HashMap<String, ActiveTrip> activeTrips) {
                    if (ActiveTripsManager.this.activeTrips != null) {
                        removeActiveTripe(tripCode);
                    }
                }
            });
        } else {
            if (activeTrips.containsKey(tripCode)) {
                activeTrips.remove(tripCode);
                saveToStorage();
            }
        }
    }

    /**
     * Returns false while the map is still unloaded, even if trips are stored.
     */
    public boolean isHasActiveTrip() {
        boolean isHasActive = false;
        if (activeTrips != null && activeTrips.size() > 0) {
            Log.e("ActiveTripsLog", "activeTrips = " + activeTrips.size());
            isHasActive = true;
        }

        return isHasActive;
    }

    /**
     * Returns null before loading, an empty string when no entry has an activation time above 0,
     * and otherwise the code of the latest activation after dropping every other entry and saving.
     * For example, activations at 100 and 200 leave only the 200 entry.
     */
    public String getCurrentActiveTripCode() {
        String code = null;
        if (activeTrips == null) {
            code = null;
        } else {
            ActiveTrip result = null;
            long tempDate = 0;
            ActiveTrip tempTrip;
            for (String key : activeTrips.keySet()) {
                tempTrip = activeTrips.get(key);
                if (tempTrip.getActivatedAt() > tempDate) {
                    tempDate = tempTrip.getActivatedAt();
                    result = tempTrip;
                }
            }
            if (result == null) {
                code = "";
            } else {
                // keep only the most recently activated trip
                activeTrips.clear();
                Log.e("ActiveTripsLog", "result = " + result.getTripCode());
                activeTrips.put(result.getTripCode(), result);
                saveToStorage();
                code = result.getTripCode();
            }
        }
        return code;
    }

    /**
     * Writes the current map object, which is null if this is called before any read has
     * delivered.
     */
    public void saveToStorage() {
        MyDayApplication.storageManager.writeToStorage(StorageManager.ACTIVE_TRIPS, activeTrips);
    }

    public interface ActiveTripsCallbac {
        void onTripsArrived(HashMap<String, ActiveTrip> activeTrips);
    }
}
