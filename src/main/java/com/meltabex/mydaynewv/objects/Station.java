/*
 * Serializable model of one stop on a trip: its code, order index, time, address parts, remarks,
 * passenger count, coordinates, line, pickup flag and trip date. The address and location getters
 * combine fields into comma-joined strings and return null or empty when parts are missing, and
 * compareTo orders stations by stationIndex. Remarks are stored raw and passed through LinkingUtil
 * only when read through getStationRemarks.
 */
package com.meltabex.mydaynewv.objects;

import com.meltabex.mydaynewv.utilitys.LinkingUtil;

import java.io.Serializable;

public class Station implements Serializable, Comparable<Station> {

    private static final long serialVersionUID = 1L;

    private String stationCode;
    private int stationIndex;
    private String stationTime;
    private String stationCity;
    private String stationStreet;
    private String stationHost;
    private String stationRemarks;
    private int passengersCount;
    private String stationLat;
    private String stationLon;
    private String lineCode;

    private String isPickup;
    private String tripDate;
    /**
     * Not set by either constructor; stays false unless setHasRemarks is called.
     */
    private boolean hasRemarks;

    public String getLineCode() {
        return lineCode;
    }

    public void setLineCode(String lineCode) {
        this.lineCode = lineCode;
    }

    /**
     * Leaves every field null, zero or false; StationAndPassenger.getStation fills one in through
     * the setters.
     */
    public Station() {
    }

    /**
     * Sets every field except lineCode and hasRemarks, which stay null and false.
     */
    public Station(String stationCode, int stationIndex, String stationTime,
                   String stationCity, String stationStreet, String stationHost,
                   String stationRemarks, int passengersCount, String stationLat,
                   String stationLon, String tripDate, String isPickup) {
        super();
        this.stationCode = stationCode;
        this.stationIndex = stationIndex;
        this.stationTime = stationTime;
        this.isPickup = isPickup;
        this.stationCity = stationCity;
        this.stationStreet = stationStreet;
        this.stationHost = stationHost;
        this.stationRemarks = stationRemarks;
        this.passengersCount = passengersCount;
        this.stationLat = stationLat;
        this.stationLon = stationLon;
        this.tripDate = tripDate;
    }

    /**
     * Replaces a null value with empty and stores it, so after the first call this never returns
     * null.
     */
    public String getIsPickup() {
        if (isPickup == null)
            isPickup = "";
        return isPickup;
    }

    public void setIsPickup(String isPickup) {
        this.isPickup = isPickup;
    }

    public String getStationCode() {
        return stationCode;
    }

    public void setStationCode(String stationCode) {
        this.stationCode = stationCode;
    }

    public int getStationIndex() {
        return stationIndex;
    }

    public void setStationIndex(int stationIndex) {
        this.stationIndex = stationIndex;
    }

    public String getStationTime() {
        return stationTime;
    }

    public void setStationTime(String stationTime) {
        this.stationTime = stationTime;
    }

    public String getStationCity() {
        return stationCity;
    }

    public void setStationCity(String stationCity) {
        this.stationCity = stationCity;
    }

    public String getStationStreet() {
        return stationStreet;
    }

    public void setStationStreet(String stationStreet) {
        this.stationStreet = stationStreet;
    }

    public String getStationHost() {
        return stationHost;
    }

    public void setStationHost(String stationHost) {
        this.stationHost = stationHost;
    }

    /**
     * Returns the remarks as changed by LinkingUtil.addDillimitersToNumbersInText, not the raw
     * stored text; toString prints the raw field.
     */
    public String getStationRemarks() {
        return LinkingUtil.addDillimitersToNumbersInText(stationRemarks);
    }

    public void setStationRemarks(String stationRemarks) {
        this.stationRemarks = stationRemarks;
    }

    public int getPassengersCount() {
        return passengersCount;
    }

    public void setPassengersCount(int passengersCount) {
        this.passengersCount = passengersCount;
    }

    public String getStationLat() {
        return stationLat;
    }

    public void setStationLat(String stationLat) {
        this.stationLat = stationLat;
    }

    public String getStationLon() {
        return stationLon;
    }

    public void setStationLon(String stationLon) {
        this.stationLon = stationLon;
    }

    public String getTripDate() {
        return tripDate;
    }

    public void setTripDate(String tripDate) {
        this.tripDate = tripDate;
    }

    public boolean isHasRemarks() {
        return hasRemarks;
    }

    public void setHasRemarks(boolean hasRemarks) {
        this.hasRemarks = hasRemarks;
    }

    /**
     * With a non-empty host, returns city, street and host joined by commas without spaces, for
     * example "C,S,7"; otherwise, if city and street are both non-empty, "C,S"; otherwise null.
     */
    public String getStationFullAddress() {

        if (stationHost != null && !stationHost.equals(""))
            return stationCity + "," + stationStreet + "," + stationHost;

        else if (stationCity != null && stationStreet != null
                && !stationCity.equals("") && !stationStreet.equals(""))
            return stationCity + "," + stationStreet;

        else
            return null;
    }

    /**
     * Unlike the full address, joins with a comma and a space and never returns null: street "S"
     * with host "7" gives "S, 7", street alone gives "S", and no street gives "" even if a host is
     * present.
     */
    public String getStationShortAddress() {

        if (stationStreet != null && stationHost != null
                && !stationStreet.equals("") && !stationHost.equals("")) {

            return stationStreet + ", " + stationHost;

        } else if (stationStreet != null && !stationStreet.equals("")) {

            return stationStreet;

        } else {

            return "";
        }
    }

    /**
     * Joins the stored strings as they are, without parsing, into "lat,lon"; null if either is
     * null or empty.
     */
    public String getStationLocation() {

        if (stationLat != null && stationLon != null && !stationLat.equals("")
                && !stationLon.equals(""))
            return stationLat + "," + stationLon;
        else
            return null;
    }

    /**
     * Ascending by stationIndex, so sorting puts index 1 before index 2; stations with equal
     * indexes compare as 0 whatever their other fields hold.
     */
    @Override
    public int compareTo(Station another) {

        int compare = 0;

        if (this.stationIndex > another.stationIndex)
            compare = 1;
        else if (this.stationIndex == another.stationIndex)
            compare = 0;
        else
            compare = -1;

        return compare;
    }

    @Override
    public String toString() {
        // Prints the raw fields, including remarks before LinkingUtil formatting; lineCode is left
        // out.
        return "StationTracker{" +
                "stationCode='" + stationCode + '\'' +
                ", stationIndex=" + stationIndex +
                ", stationTime='" + stationTime + '\'' +
                ", stationCity='" + stationCity + '\'' +
                ", stationStreet='" + stationStreet + '\'' +
                ", stationHost='" + stationHost + '\'' +
                ", stationRemarks='" + stationRemarks + '\'' +
                ", passengersCount=" + passengersCount +
                ", stationLat='" + stationLat + '\'' +
                ", stationLon='" + stationLon + '\'' +
                ", isPickup=" + isPickup +
                ", tripDate='" + tripDate + '\'' +
                ", hasRemarks=" + hasRemarks +
                '}';
    }
}
