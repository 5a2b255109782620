/*
 * Checks the reports the trip manager sends as the driver moves: positions, station alerts, and
 * station addresses the geocoder cannot place. The Places shadow replaces the geocoder with a
 * small table of named points, matched by distance for coordinates and by letters and digits for
 * names. Station addresses therefore geocode to known points. Fixes go either through the location
 * service, as in TrackingTest, or straight into the trip manager through at. at sets the position,
 * marks the lines as just refreshed and runs the radius check. Requests are checked by prefix
 * against the lines the company server recorded. One test also checks the key under which a
 * geocoded station is stored.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.SIM;
import static com.meltabex.mydaynewv.AppRun.launch;
import static com.meltabex.mydaynewv.AppRun.next;
import static com.meltabex.mydaynewv.AppRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.meltabex.mydaynewv.BonTour.TripManager;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.location.LocationUpdateService;
import com.meltabex.mydaynewv.objects.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import server.CompanyServer;

/** The position and the station arrivals reported to the company server. */
@RunWith(AppTestRunner.class)
@Config(shadows = PositionReportTest.Places.class)
public class PositionReportTest {

    @Test
    public void fixesAlongTheTripReportPositionArrivalsAndBadAddresses() throws Exception {
        next(launch(SIM), MainActivity.class);
        TrackingTest.service(LocationUpdateService.class);
        MyDayApplication.tripManager.lastRefreshGetLines = 0; // station data from an earlier run is stale
        TrackingTest.fix(32.8100, 34.9990, 10, 5);
        // The first fix makes the manager send station 80013's address, which matches no place in
        // the table.
        waitFor(() -> recorded("GET /api/v1/appuser/sendBadAddress?station_code=80013&address_formatted=HaifaBay Road1"));
        TrackingTest.fix(32.8150, 34.9990, 10, 5); // at the first station (drop): reported on leaving it
        TrackingTest.fix(32.8170, 35.0000, 10, 5);
        // Leaving the first station reports it with alert type 3; the next station then gives type
        // 4.
        waitFor(() -> recorded("GET /c5/ws_smartphone_station_alert?$station_code=80011&$alert_type=3"));
        TrackingTest.fix(32.8200, 35.0010, 10, 5);
        waitFor(() -> recorded("GET /c5/ws_smartphone_station_alert?$station_code=80012&$alert_type=4"));
        // The loop polls every half second and fails with all recorded lines if the last fix,
        // 32.8200/35.0010, never shows up as 32.82/35.001.
        long end = System.currentTimeMillis() + 40000; // Report_location_period is 30 s
        while (!recorded("GET /c5/ws_smartphone_set_location/501/32.82/35.001")) {
            if (System.currentTimeMillis() > end)
                fail(String.valueOf(CompanyServer.recorded()));
            AppRun.settle(500);
        }
    }

    @Test
    public void stationAddressMatchesItsCleanedKey() {
        TripManager trips = MyDayApplication.tripManager;
        Station station = new Station();
        station.setStationCode("80099");
        station.setStationCity("Haifa");
        station.setStationStreet("Derech~Haatzmaut (North)");
        station.setStationHost("5");
        station.setLineCode("7009");
        trips.getStations().add(station);
        // Geocoding fills the location map under a key that starts with the station code and a
        // tilde.
        trips.getStationLocationByStationAddress(station);
        String key = null;
        for (String k : trips.getStationLocationHashMap().keySet())
            if (k.startsWith("80099~"))
                key = k;
        // Exactly two parts means the tilde inside the street name was not kept; with no matching
        // key, key stays null and the split fails the test.
        assertEquals(2, key.split("~").length);
        // The address finds the station only on its own line, 7009.
        assertArrayEquals(new String[]{"80099"}, trips.findStationCodeByFullAddress(key.split("~")[1], "7009"));
        assertEquals(0, trips.findStationCodeByFullAddress(key.split("~")[1], "7001").length);
    }

    /** First stations of two trips: a first pickup's wide alert comes once, a drop station is left only when left. */
    @Test
    public void firstStationsAlertOnceAndAreLeftWhenLeft() throws Exception {
        next(launch(SIM), MainActivity.class);
        TripManager trips = MyDayApplication.tripManager;
        // Cleared lists and nine codes, 80070 to 80078, set the alerted state the test starts
        // from.
        trips.getCheckStations().clear();
        trips.getPicUpStations().clear();
        for (int i = 0; i < 9; i++)
            trips.getPicUpStations().add("8007" + i); // first pickups alerted before
        first(trips, "80081", "Haifa", "Herzl", "10");
        first(trips, "80082", "Haifa", "Hanamal", null);
        first(trips, "80083", "Tel Aviv", "Dizengoff", "50");
        // 80083 is also a pickup, so being near it gives the wide first-pickup alert.
        trips.getPickUpStation().add("80083");
        // Dizengoff 50 is at 32.0800, so 32.0845 is about 500 m north; the repeated fix must not
        // alert again.
        at(32.0845, 34.7740); // 500 m from the pickup
        at(32.0845, 34.7740);
        at(32.8150, 34.9990); // at one drop station, 600 m from the other
        at(32.8150, 34.9990);
        trips.getUnConvertableLocationHashMap().put("80089", "Nowhere");
        trips.sendBadAddressesToServer(); // requests go out one by one, so this one comes after those above
        waitFor(() -> recorded("GET /api/v1/appuser/sendBadAddress?station_code=80089"));
        // One type 0 alert for the pickup, and no leave alert for Herzl while the position is
        // still on it.
        assertEquals(1, TripsListTest.reports("station_code=80083&$alert_type=0"));
        assertEquals(0, TripsListTest.reports("station_code=80081&$alert_type=3"));
        // About 240 m off Herzl 10 counts as leaving it, and its type 3 alert follows.
        at(32.8170, 35.0000);
        waitFor(() -> recorded("GET /c5/ws_smartphone_station_alert?$station_code=80081&$alert_type=3"));
    }

    private static void first(TripManager trips, String code, String city, String street, String house) {
        Station station = new Station();
        station.setStationCode(code);
        station.setStationCity(city);
        station.setStationStreet(street);
        station.setStationHost(house);
        station.setLineCode(code);
        trips.getStations().add(station);
        trips.getFirstStations().add(code);
        // Each station gets an extra built from its code parsed as a long, for both arguments.
        trips.getStationExtras().add(trips.new StationExtra(Long.parseLong(code), Long.parseLong(code)));
        // Geocoding comes last, once the station is in all the lists.
        trips.getStationLocationByStationAddress(station);
    }

    private static void at(double lat, double lng) {
        MyDayApplication.tripManager.setCurrentLocation(new LatLng(lat, lng));
        // Setting the last refresh to now marks the lines as just refreshed before the radius
        // check.
        MyDayApplication.tripManager.lastRefreshGetLines = System.currentTimeMillis();
        MyDayApplication.tripManager.AlertIfIsInRadius();
    }

    static boolean recorded(String line) {
        // A line passes only if it starts with the given text.
        for (String r : CompanyServer.recorded())
            if (r.startsWith(line))
                return true;
        return false;
    }

    /** The geocoder for the tests: a few named places; a name is matched on its letters and digits. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Flat triples of name, latitude and longitude; each loop steps by 3 from a name.
         */
        static final String[] PLACES = {"Tel Aviv,Dizengoff,50", "32.0800", "34.7740", "Tel Aviv,Ibn Gabirol,100", "32.0900", "34.7820",
                "Haifa,Herzl,10", "32.8150", "34.9990", "Haifa,Hanamal", "32.8200", "35.0010", "Haifa,Derech~Haatzmaut (North),5", "32.8300", "35.0100"};

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (int i = 0; i < PLACES.length; i += 3) {
                float[] meters = new float[1];
                Location.distanceBetween(latitude, longitude, Double.parseDouble(PLACES[i + 1]), Double.parseDouble(PLACES[i + 2]), meters);
                // Under 100 m: a fix on Herzl 10 finds it; a fix about 240 m away finds nothing.
                if (meters[0] < 100)
                    found.add(place(i));
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (int i = 0; i < PLACES.length; i += 3)
                if (PLACES[i].replaceAll("\\W", "").equals(locationName.replaceAll("\\W", "")))
                    found.add(place(i));
            return found;
        }

        private static Address place(int i) {
            Address address = new Address(new Locale("iw", "IL"));
            address.setAddressLine(0, PLACES[i]);
            address.setLatitude(Double.parseDouble(PLACES[i + 1]));
            address.setLongitude(Double.parseDouble(PLACES[i + 2]));
            return address;
        }
    }
}
