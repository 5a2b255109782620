/*
 * Numeric codes identifying each kind of request; the request tasks here use the code only to log
 * it and to keep SIM ID checks from showing toasts.
 */
package com.meltabex.mydaynewv.network;

public class RequestTypes {

    public static final int CHECK_SIM_ID_REQUEST = 1;
    public static final int LOGIN_REQUEST = 2;
    public static final int UPDATE_SIM_ID_REQUEST = 3;
    public static final int GET_TRIPS_LIST_REQUEST = 4;
    public static final int SEND_TRIP_STATUS_REQUEST = 5;
    public static final int GET_TRIP_STATIONS = 6;
    public static final int GET_STATION_PASSENGERS = 7;
    public static final int VERIFY_PASSENGER_CARD = 8;
    public static final int GET_DRIVE_MESSAGES = 9;
    public static final int SEND_DRIVER_MESSAGE = 10;
    public static final int UPDATE_DRIVER_LOCATION_WITH_MSG_REQUEST = 11;
    public static final int UPDATE_DRIVER_LOCATION_REQUEST = 12;
    public static final int VERIFY_DRIVER_REQUEST = 13;
    public static final int INFORM_C2DM_REGISTERRTION_STATE_REQUEST = 14;
    public static final int INFORM_C2DM_CONFIRM_MESSAGE_REQUEST = 15;
    public static final int GET_STATIONS_AND_PASSENGERS_REQUEST = 16;
    /**
     * Shares the value 16 with GET_STATIONS_AND_PASSENGERS_REQUEST, so a comparison against one of
     * them also matches the other.
     */
    public static final int GET_TRIP_DETAILSE = 16;
    public static final int GET_ADS_OBJECT = 17;
    public static final int ARRIVED_TO_STATION = 18;
    public static final int SEND_BAD_ADDRESS = 19;
}
