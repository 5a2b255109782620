/*
 * Decides whether enough time has passed since the newest stored location sample, measured against
 * the location manager's sampling interval.
 */
package com.meltabex.mydaynewv.location.models;

import android.util.Log;

import com.meltabex.mydaynewv.activitys.MyDayApplication;

import java.util.ArrayList;
import java.util.Date;

public class Time {

    private static long mLogTime;

    /**
     * Read once, when this class initializes; later changes to locationSampling are not seen. The
     * comparison below adds it directly to millisecond timestamps.
     */
    public static final int TIME = MyDayApplication.myLocationManager.locationSampling;



    public static boolean isTimePast() {

        log("isTimePast");

        ArrayList<LocationObj> arrayList = MyDayApplication.myLocationManager.getmLocationData();

        if (arrayList.size() < 1) {
            log("isTimePast: arrayList.size() < 1");
            // An empty history always returns false.
            return false;
        } else {

            Date d1 = new Date();

            // If that sample had no date, getmLocDate stamps it with the current time, so this
            // call then returns false.
            Date d2 = arrayList.get(arrayList.size() - 1).getmLocDate();

            log("isTimePast d1|d2 " + d1 + "-----" + d2);


            long timeD1 = d1.getTime();
            long timeD2 = d2.getTime();


            log("isTimePast __  "  + timeD1 + "|" + timeD2  +"|" +  TIME + "|" + (timeD1 > timeD2 + TIME));

            // Example: last sample at 1,000 ms and TIME of 30,000 gives true only once now exceeds
            // 31,000.
            return timeD1 > (timeD2 + TIME);

        }

    }

    private static void log(String log){
        Log.w("TIME_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " +log);
        mLogTime = System.currentTimeMillis();
    }
}
