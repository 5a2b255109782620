/*
 * Immutable, serializable snapshot of one position fix and the accounts it belongs to. It carries
 * the same values that saveDriverLocation posts as lat, lng, gt, s, h and drivers. All state is
 * set in the constructor and is only read back through getters.
 */
package com.meltabex.mydaynewv.location.job_dispatcher;

import com.meltabex.mydaynewv.multilogin.SimpleAccount;

import java.io.Serializable;
import java.util.ArrayList;

public class LocationCall implements Serializable {

    private double lat;
    private double lng;
    private long gpsTime;
    private float speed;
    private float heading;
    /**
     * Kept by reference, so later changes made by the list's owner show up here. Java
     * serialization of this object also needs every SimpleAccount in the list to be serializable.
     */
    private ArrayList<SimpleAccount> simpleAccounts;

    /**
     * No argument is checked; a null list is accepted and toString then prints it as "null".
     */
    public LocationCall( double lat, double lng, long gpsTime, float speed, float heading, ArrayList<SimpleAccount> simpleAccounts) {

        this.lat = lat;
        this.lng = lng;
        this.gpsTime = gpsTime;
        this.speed = speed;
        this.heading = heading;
        this.simpleAccounts = simpleAccounts;
    }

    public ArrayList<SimpleAccount> getSimpleAccounts() {
        return simpleAccounts;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getGpsTime() {
        return gpsTime;
    }

    public float getSpeed() {
        return speed;
    }

    public float getHeading() {
        return heading;
    }


    @Override
    public String toString() {
        return "LocationCall{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", gpsTime=" + gpsTime +
                ", speed=" + speed +
                ", heading=" + heading +
                ", simpleAccounts=" + simpleAccounts +
                '}';
    }
}
