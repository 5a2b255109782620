/*
 * Serializable record of a station visit: position, station code and start time. Equality and
 * hashing use only stationCode, so a set or map holds at most one tracker per station, whatever
 * its position or time.
 */
package com.meltabex.mydaynewv.location.models;

import android.util.Log;

import java.io.Serializable;

public class StationTracker implements Serializable {

    /**
     * Shared by all instances and every log call, since log is static.
     */
    public static long mLogTime;


    public double lat;
    public double lon;
    public long stationCode;
    public long startTime;

    public StationTracker(double lat, double lon, long stationCode, long startTime) {
        this.lat = lat;
        this.lon = lon;
        this.stationCode = stationCode;
        this.startTime = startTime;
    }

    public static void log(String log) {
        Log.w("STATION_TRACKER_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {

        if (o == null || !(o instanceof StationTracker))
            return false;

        // Trackers with different coordinates or start times are still equal when their codes
        // match.
        return ((StationTracker) o).stationCode == this.stationCode;

    }

    @Override
    public int hashCode() {
        return Long.valueOf(stationCode).hashCode();
    }
}
