/*
 * Serializable stop record that pairs a station's details with its list of ShortPassenger entries.
 * It offers the same address and location strings as Station, built from its own fields, and
 * getStation copies its fields into a new Station.
 */
package com.meltabex.mydaynewv.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class StationAndPassenger implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These fields start empty or zero, while stationLon, stationLat and passengers start null.
     */
    private String Station_code = "";
    private int Station_index = 0;
    private int Station_pass_count = 0;
    private String Station_time = "";
    private String Station_city = "";
    private String Station_Street = "";
    private String Station_House = "";
    private String Station_remark = "";

    private String stationLon;
    private String stationLat;

    /**
     * Stored as given by setPassengers and null until then.
     */
    private ArrayList<ShortPassenger> passengers;


    public void setStation_time(String station_time) {
        Station_time = station_time;
    }

    public void setStation_city(String station_city) {
        Station_city = station_city;
    }

    public void setStation_Street(String station_Street) {
        Station_Street = station_Street;
    }

    public void setStation_House(String station_House) {
        Station_House = station_House;
    }

    public void setStation_remark(String station_remark) {
        Station_remark = station_remark;
    }

    public String getStation_time() {
        return Station_time;
    }

    public String getStation_city() {
        return Station_city;
    }

    public String getStation_Street() {
        return Station_Street;
    }

    public String getStation_House() {
        return Station_House;
    }

    public String getStation_remark() {
        return Station_remark;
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

    public String getStation_code() {
        return Station_code;
    }

    public void setStation_code(String station_code) {
        Station_code = station_code;
    }

    public int getStation_index() {
        return Station_index;
    }

    public void setStation_index(int station_index) {
        Station_index = station_index;
    }

    public int getStation_pass_count() {
        return Station_pass_count;
    }

    public void setStation_pass_count(int station_pass_count) {
        Station_pass_count = station_pass_count;
    }

    /**
     * Returns the held list itself, so changes made through it change this object's passengers.
     */
    public ArrayList<ShortPassenger> getPassengers() {
        return passengers;
    }

    public void setPassengers(ArrayList<ShortPassenger> passengers) {
        this.passengers = passengers;
    }

    /**
     * Same rules as Station.getStationFullAddress with Station_House as the host: house "7" gives
     * "C,S,7", no house but city and street gives "C,S", otherwise null.
     */
    public String getStationFullAddress() {

        if (Station_House != null && !Station_House.equals(""))
            return Station_city + "," + Station_Street + "," + Station_House;

        else if (Station_city != null && Station_Street != null && !Station_city.equals("") && !Station_Street.equals(""))
            return Station_city + "," + Station_Street;

        else return null;
    }


    /**
     * Street and house give "S, 7", street alone gives "S", and no street gives "" even when a
     * house is set; never null.
     */
    public String getStationShortAddress() {

        if (Station_Street != null && Station_House != null && !Station_Street.equals("") && !Station_House.equals("")) {
            return Station_Street + ", " + Station_House;

        }

        else if (Station_Street != null && !Station_Street.equals("")) {

            return Station_Street;

        } else {
            return "";
        }
    }

    /**
     * Returns "lat,lon", or null when either part is null or empty.
     */
    public String getStationLocation() {

        if (stationLat != null && stationLon != null
                && !stationLat.equals("") && !stationLon.equals(""))
            return stationLat + "," + stationLon;
        else
            return null;
    }

    /**
     * Copies time, address parts, remarks, index, code and passenger count into a new Station;
     * coordinates, passengers, trip date, pickup flag and line code are not copied, so those stay
     * null on the result.
     */
    public Station getStation() {

        Station station=new Station();
        station.setStationTime(this.Station_time);
        station.setStationCity(this.Station_city);
        station.setStationStreet(this.Station_Street);
        station.setStationHost(this.Station_House);
        station.setStationRemarks(this.Station_remark);
        station.setStationIndex(this.Station_index);
        station.setStationCode(this.Station_code);
        station.setPassengersCount(this.Station_pass_count);

        // hasRemarks becomes true only for a non-null, non-empty remark; the check uses the raw
        // text, before the formatting that Station.getStationRemarks applies.
        if (Station_remark != null && !Station_remark.equals(""))
            station.setHasRemarks(true);


        return station;
    }
}
