/*
 * Distance checks in meters, built on Location.distanceBetween. inRadius compares the location
 * manager's current location with its last stored sample. inStationRadius compares the
 * application's current Location with a given point. Both checks use the same 50 meter threshold.
 */
package com.meltabex.mydaynewv.location.models;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.meltabex.mydaynewv.activitys.MyDayApplication;

import java.util.ArrayList;

public class Radius {



    public static final int LOCATION_RADIUS = 50;
    /**
     * Defined from LOCATION_RADIUS, so changing that one value moves both thresholds.
     */
    public static final int STATION_RADIUS = LOCATION_RADIUS;




    private static long mLogTime;

    public static float getRadiusBetweenTwoPoints(LatLng point1, LatLng point2) {

        float[] results = new float[1];
        // Writes the distance in meters to results[0]; a one-element array is enough because
        // bearings are only written when the array is longer.
        Location.distanceBetween(point1.latitude, point1.longitude, point2.latitude, point2.longitude, results);
        return results[0];
    }

    public static boolean inRadius(){

        // With no stored samples the distance is 0, so this returns true; a last sample 60 m away
        // gives 60 < 50, which is false.
        return getRadiusFromPreviousPoint() < LOCATION_RADIUS;

    }

    public static boolean inStationRadius(LatLng otherPoint){

        // -1 stands for "no current location"; a real distance is never negative, so the two
        // cannot be confused.
        float rad = -1;

        Location currentLocation = MyDayApplication.getCurrentLocation();

        if(currentLocation!= null){

            LatLng currentPoint = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            rad = getRadiusBetweenTwoPoints(currentPoint, otherPoint);

        }


        // Returns false whenever the application has no current location, whatever the other point
        // is.
        return rad != -1 && rad < STATION_RADIUS;


    }


    public static float getRadiusFromPreviousPoint() {



        LocationObj previousPoint;

        ArrayList<LocationObj> arrayList = MyDayApplication.myLocationManager.getmLocationData();

        // With an empty history the distance counts as 0, which inRadius treats as inside the
        // radius.
        if (arrayList.size() < 1) {
            return 0;
        } else {
            previousPoint = arrayList.get(arrayList.size() - 1);

            LatLng previousLatLng = new LatLng(previousPoint.getLatitude(), previousPoint.getLongitude());

            // Requires the manager's current location to be set whenever the sample list is not
            // empty.
            LocationObj currentLocation = MyDayApplication.myLocationManager.getmCurrentLocation();


            LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            return getRadiusBetweenTwoPoints(currentLatLng, previousLatLng);

        }
    }



    private static void log(String log){
        Log.w("RADIUS_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " +log);
        mLogTime = System.currentTimeMillis();
    }




}
