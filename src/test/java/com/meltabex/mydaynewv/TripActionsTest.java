/*
 * Drives the trip screen in Robolectric through the helpers of TripsListTest, and checks what the
 * app sent by counting the lines the company server recorded. Places shadows Geocoder so the test
 * fixes the place a report carries. Its list is static, so a test that never calls set gets
 * whatever an earlier set left, or an empty list.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.*;
import static com.meltabex.mydaynewv.TripsListTest.*;
import static org.junit.Assert.*;

import android.location.*;

import com.meltabex.mydaynewv.activitys.*;
import com.meltabex.mydaynewv.fragments.TripsListFragment;
import com.meltabex.mydaynewv.location.LocationManager;
import com.meltabex.mydaynewv.location.models.LocationObj;
import com.meltabex.mydaynewv.objects.DriverProfile;
import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

/** Confirm, reject, start and finish from the trip screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = TripActionsTest.Places.class)
public class TripActionsTest {

    /** The phone's geocoder: every lookup finds the places in found. */
    @Implements(Geocoder.class)
    public static class Places {
        static final List<Address> found = new ArrayList<>();

        /**
         * Replaces the one address that every lookup returns. The first test expects its locality,
         * thoroughfare and sub-thoroughfare, in that order, after the coordinates in the trip's
         * report path.
         */
        static void set(double lat, double lon, String city, String street, String house) {
            Address a = new Address(new Locale("iw", "IL"));
            a.setLatitude(lat);
            a.setLongitude(lon);
            a.setLocality(city);
            a.setThoroughfare(street);
            a.setSubThoroughfare(house);
            found.clear();
            found.add(a);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Ignores the coordinates and max and hands back the shared list itself, so any lookup
            // finds the last address set.
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return found;
        }
    }

    @Test
    public void confirmNewThenStartAndFinishConfirmedWithThePlace() throws Exception {
        Places.set(32.815, 34.999, "חיפה", "דרך העצמאות", "12");
        MainActivity main = tripsScreen();
        // Fixes the position the app reads, so the reports carry 32.815/34.999.
        LocationManager.getInstance().setmCurrentLocation(new LocationObj(32.815, 34.999));
        open(main, 2);
        // Row 2 is trip 7003, still new: confirming it reports status 1 and returns to the list.
        click(main, R.id.confirm_btn);
        showing(TripsListFragment.class);
        waitFor(() -> reports("update_driver_action/7003/1/32.815/34.999/חיפה/דרך העצמאות/12/") == 1);

        open(main, 0);
        // Row 0 is trip 7001, already confirmed, so the same button starts it. The report has
        // status 2 and the button turns into finish.
        click(main, R.id.confirm_btn);
        waitFor(() -> reports("/7001/2/32.815/34.999/") == 1 && main.getString(R.string.finish).equals(text(main, R.id.confirm_btn)));
        assertEquals("7001", MyDayApplication.getActiveTripsManager().getCurrentActiveTripCode());

        // Pressed again, the button finishes the trip with status 3, which ends the active trip.
        click(main, R.id.confirm_btn);
        showing(TripsListFragment.class);
        assertEquals(1, reports("/7001/3/"));
        assertFalse(MyDayApplication.getActiveTripsManager().isHasActiveTrip());
    }

    /** A report that fails after the place lookup leaves no progress dialog over the screen. */
    @Test
    public void failedReportClosesThePlaceLookupDialog() throws Exception {
        MainActivity main = tripsScreen();
        LocationManager.getInstance().setmCurrentLocation(new LocationObj(32.815, 34.999));
        DriverProfile profile = MyDayApplication.getCurrentDriverProfile();
        String server = profile.getVsString();
        // With reports going to an unreachable server, the reject fails after the place lookup has
        // run.
        profile.setVsString(unreachableServer());
        try {
            open(main, 2);
            click(main, R.id.reject_btn);
            waitFor(() -> ShadowToast.showedToast(main.getString(R.string.can_not_report_status)));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            profile.setVsString(server);
            ((List<?>) ReflectionHelpers.getField(MyDayApplication.getTimeoutBackupTaskingManager(), "TasksToPreform")).clear();
        }
    }

    /** Out of its time a start is refused by the server's check; the profile lets a new trip be rejected. */
    @Test
    public void startOutOfTimeRefusedAndRejectReported() throws Exception {
        MainActivity main = tripsScreen();
        open(main, 1);
        // Row 1 is trip 7002, outside its start time, so the confirm only shows start_out_of_time
        // and the server records no line for 7002.
        click(main, R.id.confirm_btn);
        waitFor(() -> main.getString(R.string.start_out_of_time).equals(lastToast()));
        assertEquals(0, reports("/7002/"));

        main.onBackPressed();
        showing(TripsListFragment.class);
        open(main, 2);
        click(main, R.id.reject_btn);
        showing(TripsListFragment.class);
        assertEquals(1, reports("update_driver_action/7003/5/"));
    }
}
