/*
 * Opens the first trip from the trips screen and goes through its stations list, the station
 * screen and the combined station and passenger list. The tests check the dial and navigation
 * intents these screens start, and boarding passengers by hand. The Places shadow supplies the
 * geocoder's results, so each test sets what it finds. started() reads and clears the next started
 * activity, so each check sees only the intent from the click just before it.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.*;
import static com.meltabex.mydaynewv.TripsListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.meltabex.mydaynewv.TripActionsTest.Places;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.fragments.*;
import com.meltabex.mydaynewv.objects.Station;
import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.util.*;

/** A trip's stations, the station screen, and passengers under their stations. */
@RunWith(AppTestRunner.class)
@Config(shadows = Places.class)
public class StationsTest {

    static String started(MainActivity main) {
        String data = shadowOf(main).getNextStartedActivity().getDataString();
        // Clearing keeps an older start from being read by the next call.
        shadowOf(main).clearNextStartedActivities();
        return data;
    }

    /** The add button of the first passenger under the station in that row. */
    static ImageView add(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.station_and_passenger_list);
        // getView with no recycled view builds a fresh row on each call, so the button reflects
        // the current data.
        return ((ViewGroup) list.getAdapter().getView(row, null, list).findViewById(R.id.passengers_container)).getChildAt(0).findViewById(R.id.add_passenger_btn);
    }

    static int icon(MainActivity main, int row) {
        // The resource id the drawable was created from tells which icon the button shows.
        return shadowOf(add(main, row).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void stationsToStationScreenToPassengersDialing() throws Exception {
        MainActivity main = tripsScreen();
        open(main, 0);
        click(main, R.id.stations_btn);
        // Row 0 of the three stations opens the station screen for the first station.
        shadowOf(list(main, R.id.stations_list, 3)).performItemClick(0);
        showing(StationScreenFragment.class);
        assertEquals("Haifa,Herzl,10", text(main, R.id.station_addres));
        assertTrue(text(main, R.id.pass_count).endsWith("2") && text(main, R.id.station_remark).endsWith("Wait at the bus stop"));
        click(main, R.id.waze_btn);
        // Navigation gets the found place's coordinates here.
        assertEquals("waze://?q=32.8150,34.9990", started(main));

        click(main, R.id.passengers_btn);
        ListView passengers = list(main, R.id.passengers_list, 2);
        // A passenger with one number is dialled at once. The second passenger's click offers a
        // choice, and item 1 is the number dialled.
        shadowOf(passengers).performItemClick(0);
        assertEquals("tel:0541111111", started(main));
        shadowOf(passengers).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("tel:048222222", started(main));
    }

    /** Waze gets the place the geocoder found for the station, or else the station's address. */
    @Test
    public void wazeSearchesFoundPlaceElseAddress() throws Exception {
        MainActivity main = tripsScreen();
        open(main, 0);
        click(main, R.id.passanger_count_btn);
        ListView list = list(main, R.id.station_and_passenger_list, 3);
        View row = list.getAdapter().getView(0, null, list);
        // The geocoder result is used when present; once nothing is found, the address text is
        // sent instead.
        Places.set(32.1, 34.8, "Haifa", "Herzl", "10");
        row.findViewById(R.id.waze_btn).performClick();
        assertEquals("waze://?q=32.1,34.8", started(main));
        Places.found.clear();
        row.findViewById(R.id.waze_btn).performClick();
        assertEquals("waze://?q=Haifa,Herzl,10", started(main));

        // The remark icon opens the station screen, whose navigation button also uses the found
        // place.
        row.findViewById(R.id.remaks_icon).performClick();
        showing(StationScreenFragment.class);
        Places.set(32.2, 34.9, "Haifa", "Herzl", "10");
        click(main, R.id.waze_btn);
        assertEquals("waze://?q=32.2,34.9", started(main));
    }

    @Test
    public void boardByHandWithReasonAlreadyAboardAndKeptOffline() throws Exception {
        List<ShadowMediaPlayer> beeps = new ArrayList<>();
        // Every media player reports a 100 ms source and is collected as it is created, so the
        // beep can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
        MainActivity main = tripsScreen();
        open(main, 0);
        // The trip must be started first, which is shown by the button text turning to finish.
        click(main, R.id.confirm_btn);
        waitFor(() -> main.getString(R.string.finish).equals(text(main, R.id.confirm_btn)));
        click(main, R.id.passanger_count_btn);
        list(main, R.id.station_and_passenger_list, 3);
        assertEquals(R.drawable.add_passengers, icon(main, 0));

        add(main, 0).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Dana Levi"));
        // Confirming the passenger's name opens a reason list on the next main looper pass, hence
        // the idle.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog reasons = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"1 - Forgot card", "2 - Card broken"}, reasons.getItems());
        // Picking the second reason boards the passenger: the icon turns to accept, and exactly
        // one report with that path reaches the server.
        reasons.clickOnItem(1);
        waitFor(() -> icon(main, 0) == R.drawable.accept);
        assertEquals(1, reports("magnetic_passenger/7001/300000001/03/2"));
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("OK - Dana Levi", text(toast, R.id.text_result));
        // The result toast shows the name on a green background (0xFF00A000), and the beep plays.
        assertEquals(0xFF00A000, ((ColorDrawable) toast.findViewById(R.id.alert_bg).getBackground()).getColor());
        assertTrue(beeps.get(0).isReallyPlaying());

        add(main, 1).performClick();
        // Adding the passenger in row 1 only toasts that the passenger was already added.
        assertEquals(main.getString(R.string.pass_was_aaded), lastToast());

        // With the network off, going back to the trip screen and reopening the list still shows
        // the accepted icon.
        network(false);
        main.onBackPressed();
        showing(TripScreenFragment.class);
        click(main, R.id.passanger_count_btn);
        list(main, R.id.station_and_passenger_list, 3);
        assertEquals(R.drawable.accept, icon(main, 0));
    }

    @Test
    public void eachNumberInARemarkIsSetApartOnce() {
        Station station = new Station();
        station.setStationRemarks("Call 1234567 or 12345678, not 1234567");
        // Each occurrence of a number is wrapped in double asterisks once, including a repeat of
        // the same number.
        assertEquals("Call **1234567** or **12345678**, not **1234567**", station.getStationRemarks());
    }
}
