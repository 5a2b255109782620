/*
 * Tracks a driver's trips for the current day and reports to a server when the device's location
 * reaches a trip station. One shared instance is restored from SharedPreferences as Gson JSON and
 * written back by save. AlertIfIsInRadius drives the cycle. When its data is older than a minute
 * it calls getTripsList, which keeps the trips running now and hands their codes to
 * getStationsListFromActiveTrips. getStationsList then loads each trip's stations, fills the
 * first, last and pickup code lists, and geocodes addresses into stationLocationHashMap. The
 * radius check compares the current location with every geocoded station and calls
 * arrivedToStation, using lists keyed by station code.
 */
package com.meltabex.mydaynewv.BonTour;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.tallato.MyWay.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.meltabex.mydaynewv.XMLparser.ParseTripLineResponse;
import com.meltabex.mydaynewv.XMLparser.ParseTripStationsResponse;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.RequestTask2;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.Station;
import com.meltabex.mydaynewv.objects.Trip;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TripManager {

    /**
     * Separator between station code and address in location keys. Keys are later split on "~", so
     * it is removed from the addresses put in keys.
     */
    public static final String CHAR = "~";

    /**
     * Alert type codes passed to URLBuilder.reportArrivedToStation. AlertIfIsInRadius picks one
     * per arrival, checking in the order first pickup, last pickup, pickup, first drop, drop.
     */
    public static int ALERT_FISRT_STATION_PICKUP = 0;
    public static int ALERT_ARIVED_TO_STATION_PICKUP = 1;
    public static int ALERT_LAST_STATION_PICKUP = 2;
    public static int ALERT_FIRST_STATION_DROP = 3;
    public static int ALERT_ARIVED_TO_STATION_DROP = 4;

    /**
     * Key is station code + CHAR + cleaned address, value is its geocoded position.
     * AlertIfIsInRadius walks this map, so only stations whose address was converted can raise
     * alerts.
     */
    private HashMap<String, LatLng> stationLocationHashMap;
    // station code -> address that could not be converted to a location
    private HashMap<String, String> unConvertableLocationHashMap;
    private ArrayList<Station> stations;
    private ArrayList<StationExtra> stationExtras;
    /**
     * Not cleared by clean, so addresses geocoded on earlier trips are reused without calling the
     * Geocoder again.
     */
    private HashMap<String, LatLng> storedLocation;
    public long lastRefreshGetLines;
    private LatLng currentLocation;
    private ArrayList<Trip> trips;
    public ArrayList<String> activeTrip;
    /**
     * Codes of first pickup stations that already got the wide-radius alert; a code here is
     * checked with the 50 m radius instead of 1000 m.
     */
    public ArrayList<String> picUpStations;

    /**
     * Every station code whose isPickup flag is "1", with no duplicates; isPickUp reads it.
     */
    private ArrayList<String> pickUpStation;

    private ArrayList<String> firstStations;
    private ArrayList<String> lastStations;

    /**
     * Trip code to that trip's stations in parser order; getNextStation relies on this order.
     */
    private Map<String, ArrayList<Station>> stationsByTripCode;
    private ArrayList<String> AlreadyVisitedStation;

    /**
     * Set when a first drop station is reached. Its report is held back until the driver moves
     * more than 50 m away from prepareStationCode.
     */
    private boolean prepareForLeavingStation;
    private String prepareStationCode;

    /**
     * Codes already reported as reached, so they are skipped on later passes. clean does not clear
     * this list.
     */
    private ArrayList<String> CheckStations;
    // will hold the time of the end of the trip
    public long endTripTime;

    private final int STATUS_RADIUS_CHECK;
    private final int STATUS_RADIUS_CHECK_FIRST_STATION;


    private static SharedPreferences sharedPref;

    /**
     * Radii are in meters, as Location.distanceBetween returns meters. A first pickup station gets
     * 1000 so the driver is alerted well before arriving.
     */
    public TripManager() {
        STATUS_RADIUS_CHECK = 50;
        STATUS_RADIUS_CHECK_FIRST_STATION = 1000;
        prepareStationCode = "";
    }

    public static final String CLASS_NAME = "TripManager";
    public boolean applicationIsOn;

    private static TripManager instance;

    /**
     * Restores the saved state on first use. An empty stored string makes fromJson return null and
     * any exception is swallowed; both give a fresh instance. This is the only place sharedPref is
     * set, so save needs this to have run first.
     */
    public static TripManager getInstance() {
        if (instance == null) {
            try {
                Gson gson = new Gson();
                sharedPref = MyDayApplication.applicationContext.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
                instance = gson.fromJson(sharedPref.getString(CLASS_NAME, ""), TripManager.class);
                if (instance == null) {
                    instance = new TripManager();
                }
            } catch (Exception e) {
                e.getMessage();
                instance = new TripManager();
            }
        }
        return instance;
    }

    // key: station code + "~" + station address
    public HashMap<String, LatLng> getStoredLocation() {
        if(storedLocation == null) {
            storedLocation = new HashMap<>();
        }
        return storedLocation;
    }

    public ArrayList<String> getPicUpStations() {
        if (picUpStations == null) {
            picUpStations = new ArrayList<>();
        }
        // Caps the list at nine. When it holds ten codes, the one at index 0, the oldest, is
        // dropped on this call.
        if (picUpStations.size() == 10) {
            picUpStations.remove(0);
        }

        return picUpStations;
    }


    public ArrayList<StationExtra> getStationExtras() {
        if (stationExtras == null) {
            stationExtras = new ArrayList<>();
        }
        return stationExtras;
    }

    public void setStationExtras(ArrayList<StationExtra> stationExtras) {
        this.stationExtras = stationExtras;
    }

    public ArrayList<String> getPickUpStation() {
        if (pickUpStation == null) {
            pickUpStation = new ArrayList<>();
        }
        return pickUpStation;
    }

    public void setPickUpStation(ArrayList<String> pickUpStation) {
        this.pickUpStation = pickUpStation;
    }

    public ArrayList<String> getFirstStations() {
        if (firstStations == null) {
            firstStations = new ArrayList<>();
        }
        return firstStations;
    }

    public void setFirstStations(ArrayList<String> firstStations) {
        this.firstStations = firstStations;
    }

    public ArrayList<String> getLastStations() {
        if (lastStations == null) {
            lastStations = new ArrayList<>();
        }
        return lastStations;
    }

    public void setLastStations(ArrayList<String> lastStations) {
        this.lastStations = lastStations;
    }

    public Map<String, ArrayList<Station>> getStationsByTripCode() {
        if (stationsByTripCode == null) {
            stationsByTripCode = new HashMap<>();
        }
        return stationsByTripCode;
    }

    public void setStationsByTripCode(Map<String, ArrayList<Station>> stationsByTripCode) {
        this.stationsByTripCode = stationsByTripCode;
    }

    public ArrayList<String> getAlreadyVisitedStation() {
        if (AlreadyVisitedStation == null) {
            AlreadyVisitedStation = new ArrayList<>();
        }
        return AlreadyVisitedStation;
    }

    public void setAlreadyVisitedStation(ArrayList<String> alreadyVisitedStation) {
        AlreadyVisitedStation = alreadyVisitedStation;
    }

    public ArrayList<String> getActiveTrip() {
        if (activeTrip == null) {
            activeTrip = new ArrayList<>();
        }
        return activeTrip;
    }

    /**
     * Saves the whole object at once, unlike most setters here.
     */
    public void setActiveTrip(ArrayList<String> activeTrip) {
        this.activeTrip = activeTrip;
        save();
    }

    public ArrayList<Trip> getTrips() {
        if (trips == null) {
            trips = new ArrayList<>();
        }
        return trips;
    }

    public void setTrips(ArrayList<Trip> trips) {
        this.trips = trips;
        save();
    }

    /**
     * Falls back to latitude and longitude 0,0 when no fix was set, so distances are measured from
     * that point until setCurrentLocation is called.
     */
    public LatLng getCurrentLocation() {
        if(currentLocation == null) {
            currentLocation = new LatLng(0,0);
        }
        return currentLocation;
    }

    public void setCurrentLocation(LatLng currentLocation) {
        this.currentLocation = currentLocation;
    }

    public HashMap<String, String> getUnConvertableLocationHashMap() {
        if(unConvertableLocationHashMap == null) {
            unConvertableLocationHashMap = new HashMap<>();
        }
        return unConvertableLocationHashMap;
    }

    public void setUnConvertableLocationHashMap(HashMap<String, String> unConvertableLocationHashMap) {
        this.unConvertableLocationHashMap = unConvertableLocationHashMap;
    }

    public ArrayList<Station> getStations() {
        if(stations == null) {
            stations = new ArrayList<>();
        }
        return stations;
    }

    public void setStations(ArrayList<Station> stations) {
        this.stations = stations;
    }

    public ArrayList<String> getCheckStations() {
        if (CheckStations == null) {
            CheckStations = new ArrayList<>();
        }
        return CheckStations;
    }

    public void setCheckStations(ArrayList<String> checkStations) {
        CheckStations = checkStations;
    }

        public HashMap<String, LatLng> getStationLocationHashMap() {
        if(stationLocationHashMap == null) {
            stationLocationHashMap = new HashMap<>();
        }
        return stationLocationHashMap;
    }

    public void setStationHashMap(HashMap<String, LatLng> stationLocationHashMap) {
        this.stationLocationHashMap = stationLocationHashMap;
    }


    /**
     * Serializes every instance field, including the final radii. Static fields such as sharedPref
     * and instance are left out by Gson. A collection changed while Gson iterates it throws
     * ConcurrentModificationException; that save is skipped and the exception is only printed.
     */
    public void save() {
        Gson gson = new Gson();
        try {
            String json = gson.toJson(this);
            Log.i("TripManager", "save: " + json);
            sharedPref.edit().putString(CLASS_NAME, json).commit();
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Geocodes the stations one at a time; an exception for one station is logged and the rest
     * still run.
     */
    public void convertAllStationToLatLng(ArrayList<Station> stations) {

        for (Station s : stations) {

            try {
                getStationLocationByStationAddress(s);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(CLASS_NAME, "getStationLocationByStationAddress error");
            }
        }
    }

    /**
     * Removes - + . ^ : , and ~, and turns parentheses into spaces. Example: "Main St. 5, (North)"
     * becomes "Main St 5  North ". Dropping ~ keeps the CHAR-joined keys splittable into exactly
     * two parts. The result is later passed to String.matches as a pattern, so it is compared as a
     * regex.
     */
    private static String cleanAddress(String address) {
        return address
                .replaceAll("[-+.^:,~]","")
                .replaceAll("\\(", " ")
                .replaceAll("\\)", " ");
    }

    /**
     * Finds the position of one station in three steps. First it stops if the code and address are
     * already in stationLocationHashMap. Next it copies the value of a storedLocation entry whose
     * address part matches, ignoring the code, so stations that share an address share a position.
     * Only then does it ask the Geocoder for one result.
     */
    public void getStationLocationByStationAddress(Station selectedStation) {


        final String stationFullAdress = cleanAddress(selectedStation.getStationFullAddress());

        log("getStationLocationByStationAddress " + selectedStation);

        // The key's address part is the input and the cleaned address is the regex pattern.
        for (Map.Entry<String, LatLng> entry : getStationLocationHashMap().entrySet()) {
            log("start converting to latlng + "+entry.getKey());

            // a key without an address or an already converted station ends the lookup
            if(entry.getKey().split("~").length == 1) {
                return;
            }

            if (entry.getKey().split("~")[1].matches(stationFullAdress)
                    && entry.getKey().split("~")[0].matches(selectedStation.getStationCode()))
                return;
        }

        log("getStationLocationByStationAddress2 " + selectedStation);

        Map.Entry<String, LatLng> desiredEntry = null;
        // Assumes each stored key holds CHAR; a key without it has no element at index 1.
        for (Map.Entry<String, LatLng> entry : getStoredLocation().entrySet()) {
            log("getStoredLocation + "+entry.getKey() + "|"+entry.getValue());
            if (entry.getKey().split("~")[1].matches(stationFullAdress)) {
                desiredEntry = entry;
                break;
            }
        }

        if(desiredEntry != null) {
            String key = selectedStation.getStationCode() + "~" + stationFullAdress;
            log("getStoredLocation put + "+key);
            getStationLocationHashMap().put(key, desiredEntry.getValue());
            //if found adress no go over the api
            return;
        }

        log("getStationLocationByStationAddress3 " + selectedStation);

        List<Address> addresses = new ArrayList<>();
        Geocoder geocoder = new Geocoder(MyDayApplication.applicationContext);

        // On IOException the list stays empty, so the station falls through to the unconvertible
        // map below.
        try {
            addresses =
                    geocoder.getFromLocationName(stationFullAdress, 1);
        } catch (IOException e) {
            ServerLog.send("error converting address to latLng: " + e.getMessage());
        }

        if (addresses.size() > 0) {
            double latitude = addresses.get(0).getLatitude();
            double longitude = addresses.get(0).getLongitude();

            LatLng latLng = new LatLng(latitude, longitude);

            System.out.println("GEO_TRACK " + selectedStation.getStationCode() + "|" + stationFullAdress + "|" + latitude + "-" + longitude);

            if (selectedStation != null) {
                // Written to both maps so the cached copy outlives clean.
                getStationLocationHashMap().put(selectedStation.getStationCode() + CHAR + stationFullAdress, latLng);
                getStoredLocation().put(selectedStation.getStationCode() + CHAR + stationFullAdress, latLng);
            }

        } else {
            System.out.println("GEO_TRACK unConvertableLocation " + selectedStation.getStationCode() + "|" + stationFullAdress);
            // Keyed by station code, so a later failure for the same code replaces the earlier
            // address; sendBadAddressesToServer sends these.
            getUnConvertableLocationHashMap().put(selectedStation.getStationCode(), stationFullAdress);
        }
    }


    /**
     * A trip counts from 900000 ms (15 minutes) before its start up to its end, both ends
     * included. Example: start 10:00 and end 12:00 give true from 9:45 through 12:00.
     */
    public boolean inTime(long startTime, long endTime) {

        long currentTime = System.currentTimeMillis();
        long startTimeWithExtra = startTime - 900000;

        return currentTime >= startTimeWithExtra && currentTime <= endTime;
    }

    /**
     * Requests stations for each trip still in activeTrip; getStationsList removes a code once its
     * stations arrive, so failed trips are retried on the next call.
     */
    public void getStationsListFromActiveTrips() {

        Log.e("Trip_Manager", "start looping for active trips: array size " + getActiveTrip().size());

        /*fetch the stations of every active trip, otherwise clean up after 30 minutes without active trips*/
        if (getActiveTrip().size() > 0) {
            // Time of the last call that saw active trips; it starts at 0, so the first call with
            // no trips cleans at once.
            lastActiveTripIndicator = System.currentTimeMillis();
            for (int i = 0; i < getActiveTrip().size(); i++) {
                Log.e("Trip_Manager", "the code " + getActiveTrip().get(i));
                getStationsList(getActiveTrip().get(i));
            }

        } else {
            long t = System.currentTimeMillis();
            // 60000 * 30 is 1,800,000 ms, so state is cleared after 30 minutes with no active
            // trip.
            boolean shouldClean = t - lastActiveTripIndicator > (60000 * 30);
            if (shouldClean) {
                clean();
            }
        }
        // Set even when nothing was requested; AlertIfIsInRadius only checks stations within 60
        // seconds of this.
        lastRefreshGetLines = System.currentTimeMillis();
    }

    /**
     * Checks each geocoded station against the current location and returns true after the first
     * station that triggers an alert, leaving the remaining stations for the next pass. When the
     * loaded data is more than 60000 ms old it skips the check, calls getTripsList to reload and
     * returns false.
     */
    public boolean AlertIfIsInRadius() {

        Log.e("Trip_Manager", "AlertIfIsInRadius: ");
        long t = System.currentTimeMillis();


        log("AlertIfIsInRadius endTripTime | t > endTripTime | !finishLoadActiveTrip --> " + endTripTime + "|" + (t > endTripTime) + "|" + !finishLoadActiveTrip);

        if (t <=  lastRefreshGetLines + 60000) {

            for (Map.Entry<String, LatLng> entry : getStationLocationHashMap().entrySet()) {

                // Splits the CHAR-joined key back into code and cleaned address.
                String stationCode = entry.getKey().split("~")[0];
                String fullAdress = entry.getKey().split("~")[1];
                LatLng latlng = entry.getValue();

                Log.e("Trip_Manager", "Key|Value|stationCode " + fullAdress + "|" + latlng + "|" + stationCode);

                float radius[] = new float[1];

                /**
                 * location.distanceBetween(double currentLatitude, double currentLongitude,
                 *                          double destinationLatitude, double destinationLongitude,
                 *                          float[] resultsOuterArray);
                 */

                Location.distanceBetween(getCurrentLocation().latitude, getCurrentLocation().longitude, latlng.latitude, latlng.longitude, radius);

                // All three flags come from the code lists filled in getStationsList.
                boolean isPickUp = isPickUp(stationCode);
                boolean isFirstStation = isFirstStation(stationCode);
                boolean isLastStation = isLastStation(stationCode);


                log("getPicUpStations|stationCode"+getPicUpStations()+"|"+stationCode);
                boolean isNew = !getPicUpStations().contains(stationCode);

                // Example: a first pickup station not yet in picUpStations, 600 m away, uses 1000
                // and triggers. On later passes it is no longer new, so it must come within 50 m.
                int rangeRadios = 0;
                if (isFirstStation && isPickUp && isNew)
                    rangeRadios = STATUS_RADIUS_CHECK_FIRST_STATION;
                else
                    rangeRadios = STATUS_RADIUS_CHECK;


                String driveCode = "";
                try {
                    driveCode = MyDayApplication.getCurrentDriverProfile().getExternalCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // send the check details to the server on every pass
                DecimalFormat df = new DecimalFormat("#.##");
                // getLineCodeByStationId returns the trip code saved in StationExtra, or 0 when
                // the code is unknown.
                int lineCode = 0;
                try {
                    lineCode = (int) getLineCodeByStationId(stationCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {

                    ServerLog.send("TripLog" +
                            " - dCode:" + driveCode +
                            ", lineCode:" + lineCode +
                            ", sCode:" + stationCode +
                            ", range:" + rangeRadios +
                            ", radius:" + radius[0] +
                            ", lat/lng:" + df.format(getCurrentLocation().latitude) + ":" + df.format(getCurrentLocation().longitude) +
                            ", Checked:" + getCheckStations().contains(stationCode)+
                            ", PickUp:" + isPickUp+
                            ", First: "+ isFirstStation+
                            ", Last:" + isLastStation+
                            ", New: " + isNew);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any arrival cancels a pending first drop report for another station.
                if (radius[0] < rangeRadios && !getCheckStations().contains(stationCode)) {
                    prepareForLeavingStation = false;
                    prepareStationCode = "";
                    finishDelivery = false;
                    int alertType;

                    if (isPickUp && (isFirstStation) && isNew) {
                        // Added to picUpStations but not to CheckStations, so the same station can
                        // alert again at 50 m as an ordinary pickup arrival.
                        getPicUpStations().add(stationCode);
                        if (getCheckStations().contains(stationCode))
                            getCheckStations().remove(stationCode);

                        alertType = ALERT_FISRT_STATION_PICKUP;

                    } else if (isPickUp && isLastStation) {

                        alertType = ALERT_LAST_STATION_PICKUP;

                    } else if (isPickUp) {

                        // Removing the code here lets a later pass treat it as new again, but
                        // CheckStations then holds it, so it does not trigger again.
                        if (getPicUpStations().contains(stationCode))
                            getPicUpStations().remove(stationCode);

                        alertType = ALERT_ARIVED_TO_STATION_PICKUP;

                    } else if (isFirstStation) {
                        alertType = ALERT_FIRST_STATION_DROP;
                    } else {
                        alertType = ALERT_ARIVED_TO_STATION_DROP;
                    }

                    log("--? AlertType -> -" + alertType + "- + isPickUp|isFirstStation|isLastStation " + isPickUp + "|" + isFirstStation + "|" + isLastStation);

                    // one address can belong to several station codes
                    if (alertType != ALERT_FIRST_STATION_DROP) {

                        // Reports every code in this trip that shares the cleaned address. If none
                        // matches, nothing is sent and the station is not marked checked, so it
                        // can trigger again on the next pass.
                        String codes[] = findStationCodeByFullAddress(fullAdress, String.valueOf(lineCode));// return more then 1 code
                        log("codes: " + Arrays.toString(codes));
                        for (String extractStationCode : codes) {

                            if (alertType != ALERT_FISRT_STATION_PICKUP)
                                getCheckStations().add(stationCode);

                            ServerLog.send("prepare sending to server driverCode:" + driveCode + ", stationCode:" + stationCode + ", alertType:" + alertType);
                            arrivedToStation(extractStationCode, alertType, driveCode);
                        }
                    } else {
                        // A first drop is only marked and armed here; the report is sent by the
                        // branch below once the driver leaves.
                        getCheckStations().add(stationCode);
                        prepareForLeavingStation = true;
                        prepareStationCode = stationCode;
                    }
                    return true;

                } else if (radius[0] > STATUS_RADIUS_CHECK && prepareForLeavingStation
                        && stationCode.equals(prepareStationCode)
                        && getCheckStations().contains(prepareStationCode)
                        && (isFirstStation)
                        && !isPickUp) {

                    // the driver left the first drop station by more than 50 meters

                    if (!isPickUp && isFirstStation) {
                        arrivedToStation(prepareStationCode, ALERT_FIRST_STATION_DROP, driveCode);
                        prepareForLeavingStation = false;
                        prepareStationCode = "";
                    }
                }
            }
            return false;
        }
        Log.e("Trip_Manager", "not finish load active trips: start getting trips");
        getTripsList();
        return false;
    }

    /**
     * Requests the stations of one trip. On success it records which codes are first, last and
     * pickup, tags each station with the trip code, then geocodes them and reruns the radius
     * check. Both error callbacks do nothing, so the trip code stays in activeTrip for a retry.
     */
    private void getStationsList(String trip_code) {
        String getStationsUrl = URLBuilder.getTripStationsUrl(trip_code);

        final String tripCode = trip_code;
        if (MyDayApplication.networkAccess(MyDayApplication.applicationContext)) {
            RequestTask getStationsTask = new RequestTask(MyDayApplication.applicationContext, getStationsUrl, RequestTypes.GET_TRIP_STATIONS, new NetworkCallback() {
                @Override
                public void onResponseError(Context context) {

                }

                @Override
                public void onRequestError(Context context, Exception error) {

                }

                @Override
                public void onDataRecived(Context context, String data) {

                    ParseTripStationsResponse parser = new ParseTripStationsResponse(data);
                    ArrayList<Station> temp = parser.parse();

                    if (temp != null) {

                        // add first and last station of the current trip
                        for (int i = 0; i < temp.size(); i++) {

                            // add first station
                            if (temp.get(i).getStationIndex() == 1) {
                                log("--------> first StationTracker " + temp.get(i).getStationCode() + "|" + temp.get(i).getStationFullAddress());
                                // Unlike the pickup list, first and last codes are added without a
                                // duplicate check.
                                getFirstStations().add(temp.get(i).getStationCode());
                            }

                            // add last station
                            if (temp.get(i).getStationIndex() == temp.size()) {
                                log("--------> last StationTracker " + temp.get(i).getStationCode() + "|" + temp.get(i).getStationFullAddress());
                                getLastStations().add(temp.get(i).getStationCode());
                            }

                            // set the id of the trip code the the station too
                            temp.get(i).setLineCode(tripCode);

                            // add picup station
                            boolean isPickUp = temp.get(i).getIsPickup().matches("1");
                            log("isPickUp? " + temp.get(i).getStationFullAddress() + " - > " + isPickUp);
                            if (isPickUp && !getPickUpStation().contains(temp.get(i).getStationCode())) {
                                getPickUpStation().add(temp.get(i).getStationCode());
                            }

                            // Codes that are not numeric throw NumberFormatException and get no
                            // StationExtra, so getLineCodeByStationId returns 0 for them.
                            try {
                                StationExtra se = new StationExtra(Long.valueOf(temp.get(i).getStationCode()), Long.valueOf(tripCode));
                                // contains uses StationExtra.equals, which compares both numbers.
                                if (!getStationExtras().contains(se))
                                    getStationExtras().add(se);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        getStationsByTripCode().put(tripCode , temp);

                        // Appended without removing stations from earlier loads; clean is what
                        // empties this list.
                        getStations().addAll(temp);

                        //convert location from String to LatLng
                        convertAllStationToLatLng(temp);

                        // the stations of this trip are loaded
                        getActiveTrip().remove(tripCode);


                        // check the current location against the stations
                        AlertIfIsInRadius();
                        sendBadAddressesToServer();
                    }
                }
            });
            getStationsTask.execute();
        } else {
            ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);
        }
    }

    /**
     * Collects, without duplicates, every loaded station of the given trip whose cleaned address
     * matches. Both comparisons use String.matches with the argument as the regex. The order of
     * the returned array is not defined.
     */
    public String[] findStationCodeByFullAddress(String address, String lineCode) {

        Set<String> stationCodes = new HashSet<>();

        for (Station station : getStations()) {
            System.out.println("BONBONY " + address + "|" + station.getStationFullAddress());
            if (station != null && station.getStationFullAddress() != null && station.getStationCode() != null) {
                if (cleanAddress(station.getStationFullAddress()).matches(address)
                        && station.getLineCode().matches(lineCode)) {
                    System.out.println("BONBONY YHEA" + station.getStationCode());
                    stationCodes.add(station.getStationCode());
                }
            }
        }

        return stationCodes.toArray(new String[0]);
    }

    /**
     * Returns the given code itself when a loaded station with that code and a non-null address
     * exists, otherwise an empty string.
     */
    public String findStationByStationCode(String code) {

        for (Station station : getStations()) {
            System.out.println("ROSTAN " + code + "|" + station.getStationFullAddress() + "|" +
                    station.getStationTime());
            if (station != null && station.getStationFullAddress() != null && station.getStationCode() != null) {
                if (station.getStationCode().matches(code)) {
                    System.out.println("ROSTAN" + station.getStationTime());
                    return station.getStationCode();
                }
            }
        }
        return "";
    }


    /**
     * Set to false on arrival and on clean, and back to true on every outcome of the report
     * request.
     */
    private boolean finishDelivery = true;

    /**
     * Sends one arrival report. For a pickup arrival the code of the next station is reported
     * instead, so with stations A, B and C arriving at A reports B. When getNextStation finds no
     * successor, an empty code is reported. The response is parsed but its result is not used.
     */
    private void arrivedToStation(final String stationCode, final int alertType, final String driverCode) {

        String extractStationCode = stationCode;
        if (alertType == ALERT_ARIVED_TO_STATION_PICKUP) {
            extractStationCode = getNextStation(stationCode);

        }
        String arrivedToStationUrl = URLBuilder.reportArrivedToStation(extractStationCode, alertType);

        ServerLog.send("sending to server driverCode:" + driverCode + ", stationCode:" + stationCode +
                ", nextStaion:" + extractStationCode+
                ", alertType:" + alertType);

        if (MyDayApplication.networkAccess(MyDayApplication.applicationContext)) {
            RequestTask arrivedToStationTask = new RequestTask(MyDayApplication.applicationContext, arrivedToStationUrl, RequestTypes.ARRIVED_TO_STATION, new NetworkCallback() {
                @Override
                public void onResponseError(Context context) {
                    finishDelivery = true;
                }

                @Override
                public void onRequestError(Context context, Exception error) {
                    finishDelivery = true;
                }

                @Override
                public void onDataRecived(Context context, String data) {

                    ParseTripStationsResponse parser = new ParseTripStationsResponse(data);
                    parser.parse();
                    finishDelivery = true;
                }
            });
            arrivedToStationTask.execute();
        } else {
            finishDelivery = true;
            ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);
        }
    }

    /**
     * Sends one request per unconvertible station, with the host taken from the myway.transit_api
     * system property or its default. The map is not emptied after sending, so each later call
     * sends the same entries again until clean.
     */
    public void sendBadAddressesToServer() {

        for (Map.Entry<String,String> entry : getUnConvertableLocationHashMap().entrySet()) {

            Uri.Builder builder = new Uri.Builder()
                    .scheme("http").authority(System.getProperty("myway.transit_api", "transit-api.example"))
                    .appendPath("api")
                    .appendPath("v1")
                    .appendPath("appuser")
                    .appendPath("sendBadAddress")
                    .appendQueryParameter("station_code", entry.getKey())
                    .appendQueryParameter("address_formatted", entry.getValue());

            String encodedurl = builder.build().toString();

            if (MyDayApplication.networkAccess(MyDayApplication.applicationContext)) {
                RequestTask2 sendBadAddressTask = new RequestTask2(MyDayApplication.applicationContext, encodedurl, RequestTypes.SEND_BAD_ADDRESS, new NetworkCallback() {
                    @Override
                    public void onResponseError(Context context) {
                        Log.i("BAD_CODE", "onResponseError: ");
                    }

                    @Override
                    public void onRequestError(Context context, Exception error) {
                        error.printStackTrace();
                        Log.i("BAD_CODE", "onRequestError: " + error.getMessage());
                    }

                    @Override
                    public void onDataRecived(Context context, String data) {

                        Log.i("BAD_CODE", "onDataRecived: " + data);
                    }
                });
                sendBadAddressTask.execute();
            } else {
                ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);
            }

        }
    }

    /**
     * Time of the last call to getStationsListFromActiveTrips that found active trips.
     */
    public long lastActiveTripIndicator;
    public long lastDataClean;

    /**
     * Clears the trip and station data but keeps storedLocation, picUpStations and CheckStations,
     * then saves.
     */
    public void clean() {
        Log.i("Trip_Manager", "clean all temporary arrays");
        getStations().clear();
        getStationLocationHashMap().clear();
        getUnConvertableLocationHashMap().clear();
        getActiveTrip().clear();
        getStationsByTripCode().clear();
        getTrips().clear();
        getFirstStations().clear();
        getLastStations().clear();
        getPickUpStation().clear();
        getStationExtras().clear();// this arrayList save stationCode with line code
        finishDelivery = false;
        save();
    }

    /**
     * Requests today's trips for the current driver, with the date formatted as yyyy-MM-dd. On
     * success it replaces the trip list and adds each trip that passes inTime to both trips and
     * activeTrip, then starts loading their stations. Without network access only a toast is
     * shown.
     */
    private void getTripsList() {
        Log.i("Trip_Manager", "getTripsList: ");
        String driverCode = MyDayApplication.getCurrentDriverProfile().getExternalCode();

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("iw", "IL"));
        String date = sdf.format(calendar.getTime());
        Log.i("Trip_Manager", "getTripsList af: driverCode|date " + driverCode + "|" + date);
        String getTripsListUrl = URLBuilder.getTripListUrl(driverCode, date);


        if (MyDayApplication.networkAccess(MyDayApplication.applicationContext)) {
            RequestTask getTripList = new RequestTask(MyDayApplication.applicationContext, getTripsListUrl, RequestTypes.GET_TRIPS_LIST_REQUEST, new NetworkCallback() {
                @Override
                public void onResponseError(Context context) {
                    System.out.println("YoYo - onResponseError ");
                }

                @Override
                public void onRequestError(Context context, Exception error) {
                    System.out.println("YoYo- onRequestError " + error.getMessage());
                }

                @Override
                public void onDataRecived(Context context, String data) {
                    Log.i("Trip_Manager", "onDataRecived: ");
                    if (data != null) {


                        ParseTripLineResponse parser = new ParseTripLineResponse(data);
                        ArrayList<Trip> parsedTrips = parser.parse();

                        Log.i("Trip_Manager", "onDataRecived: init array");
                        // setTrips also saves, so the empty list is written before parsed trips
                        // are added.
                        setTrips(new ArrayList<Trip>());

                        for (Trip t : parsedTrips) {
                            boolean isInTime = inTime(t.getStartTimeInMillis(), t.getEndTimeInMillis());
                            if (isInTime) {
                                Log.i("Trip_Manager", "add trip: " + t.getTripDescription());
                                getActiveTrip().add(t.getTripCode());
                                getTrips().add(t);

                                // Parsed trips are taken in order, so this ends as the end time of
                                // the last in-time trip.
                                endTripTime = t.getEndTimeInMillis();
                            }
                        }

                        // Only read by the log line in AlertIfIsInRadius.
                        finishLoadActiveTrip = true;
                        getStationsListFromActiveTrips();
                    }
                }
            });
            getTripList.execute();
        } else {
            ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);
        }
    }

    private boolean finishLoadActiveTrip;

    /**
     * Returns the code of the station after the first one whose code matches, or an empty string
     * when there is no match or the match is last. The found flag outlives the inner loop, so a
     * match at the end of one trip returns the first station of the next trip in HashMap order,
     * which is not defined.
     */
    public String getNextStation(String stationCode) {

        boolean found = false;
        String extractStationCode = "";

        log("getNextStation - stationCode:" + stationCode);
        log("getNextStation - start looping HashMap size:" + getStationsByTripCode().size());


        for (Map.Entry<String, ArrayList<Station>> entry : getStationsByTripCode().entrySet()) {

            for (Station s : entry.getValue()) {
                log("station details:" + s.getStationFullAddress() + "|" + s.getStationCode());
                if (found) {
                    extractStationCode = s.getStationCode();
                    return extractStationCode;
                }

                if (s.getStationCode().matches(stationCode)) {
                    found = true;
                    log("+++ FOUND MATCH! +++");
                }
            }
        }

        return extractStationCode;
    }


    private long mLogTime = 0;
    /**
     * Prefixes each message with milliseconds since the previous log call; the first call shows
     * time since the epoch because mLogTime starts at 0.
     */
    private void log(String msg) {
        Log.i("Trip_Manager", " {" + (System.currentTimeMillis() - mLogTime) + "} " + msg);
        mLogTime = System.currentTimeMillis();
    }

    public boolean isFirstStation(String stationCode) {
        boolean b = getFirstStations().contains(stationCode);
        log("check if isFirstStation " + stationCode + " -> " + b);

        return b;
    }

    public boolean isLastStation(String stationCode) {
        boolean b = getLastStations().contains(stationCode);
        log("check if isLastStation" + stationCode + "->" + b);
        return b;
    }

    public boolean isPickUp(String stationCode) {

        log("isPickUp.. size -->" + getPickUpStation().size());
        for (String temp : getPickUpStation()) {
            log("isPickUp.. --" + temp);
        }
        boolean b = getPickUpStation().contains(stationCode);

        log("isPickUp func " + b + " - " + stationCode);

        return b;
    }

    /**
     * Links a station code to the trip code whose stations contained it, both parsed as numbers.
     */
    public class StationExtra {

        public long StationCode;
        public long lineCode;

        public StationExtra(long code, long lineCode) {
            StationCode = code;
            this.lineCode = lineCode;
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null &&
                    obj instanceof StationExtra &&
                    StationCode == ((StationExtra) obj).StationCode &&
                    lineCode == ((StationExtra) obj).lineCode;
        }

    }

    /**
     * Returns the trip code of the first StationExtra whose code matches, or 0 when none does.
     * Codes were parsed with Long.valueOf, so leading zeros are lost. Example: "007" was stored as
     * 7, and "7" does not match "007", so the result is 0.
     */
    private long getLineCodeByStationId(String stationId) {
        log("getLineCodeByStationId");
        for (StationExtra se : getStationExtras()) {
            if (String.valueOf(se.StationCode).matches(stationId))
                return se.lineCode;
        }

        return 0;
    }
}
