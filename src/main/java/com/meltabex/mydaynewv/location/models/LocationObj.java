/*
 * Serializable position record with an optional date, id, radius change, in-radius flag and
 * address. The date and address getters fill a missing value on first read and keep it, so callers
 * never get null from either.
 */
package com.meltabex.mydaynewv.location.models;

import java.io.Serializable;
import java.util.Date;

public class LocationObj implements Serializable {


    private double latitude;
    private double longitude;
    private Date mLocDate;
    private int mLocId;
    private float changedRadius;
    private boolean inRadius;
    private String mLocAddress;

    public LocationObj(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * With no date set, the time of this first read is stored and returned from then on, not the
     * construction time. For example, an object built at 10:00 and first read at 10:05 reports
     * 10:05 on every later call.
     */
    public Date getmLocDate() {

        if(mLocDate == null){
            mLocDate = new Date();
        }

        return mLocDate;
    }


    public boolean isInRadius() {
        return inRadius;
    }

    public void setInRadius(boolean inRadius) {
        this.inRadius = inRadius;
    }

    public void setmLocDate(Date mLocDate) {
        this.mLocDate = mLocDate;
    }

    public float getChangedRadius() {
        return changedRadius;
    }

    public void setChangedRadius(float changedRadius) {
        this.changedRadius = changedRadius;
    }

    public int getmLocId() {
        return mLocId;
    }

    public void setmLocId(int mLocId) {
        this.mLocId = mLocId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }


    public String getmLocAddress() {

        // A missing address becomes the empty string and stays so, which lets callers concatenate
        // or compare without a null check.
        if(mLocAddress == null){
            mLocAddress = "";
        }
        return mLocAddress;
    }

    public void setmLocAddress(String mLocAddress) {
        this.mLocAddress = mLocAddress;
    }

    @Override
    public String toString() {
        // Only the coordinates are printed; date, id, radius, flag and address are left out.
        return "LocationObj{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
