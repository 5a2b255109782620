/*
 * Tests the main screen's list of trips across days, offline and online, and the ad text on its
 * settings button. It also supplies the static helpers that TripActionsTest imports. Most helpers
 * wait through waitFor: list waits on the row count of a list's adapter, and showing waits on
 * MainActivity.currentFargment. reports counts the server's recorded lines that hold a given part.
 * tripsScreen is the usual start and returns once the day's list holds three rows.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.view.View;
import android.widget.*;

import com.meltabex.mydaynewv.activitys.*;
import com.meltabex.mydaynewv.fragments.*;
import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import server.CompanyServer;

/** The day's trips on the main screen; also the helpers of the other trip tests. */
@RunWith(AppTestRunner.class)
public class TripsListTest {

    static MainActivity tripsScreen() throws Exception {
        MainActivity main = next(launch(SIM), MainActivity.class);
        list(main, R.id.trip_list, 3);
        return main;
    }

    /**
     * The view, its adapter and the count are checked in that order, so the wait can begin before
     * the list exists without a null dereference.
     */
    static ListView list(MainActivity main, int id, int rows) {
        waitFor(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getAdapter() != null
                && ((ListView) main.findViewById(id)).getAdapter().getCount() == rows);
        return main.findViewById(id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Clicks the row through the Robolectric shadow, then returns only once the trip screen is the
     * current fragment.
     */
    static void open(MainActivity main, int row) {
        shadowOf((ListView) main.findViewById(R.id.trip_list)).performItemClick(row);
        showing(TripScreenFragment.class);
    }

    static void showing(Class<?> screen) {
        waitFor(() -> screen.isInstance(MainActivity.currentFargment));
    }

    /**
     * Counts by substring over a copy of all recorded lines, so "/7001/3/" matches any report
     * whose path holds those segments in a row.
     */
    static long reports(String part) {
        return CompanyServer.recorded().stream().filter(l -> l.contains(part)).count();
    }

    /** Switches the network and tells the app as the system does. */
    static void network(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        // Off means no active network at all (null), and that null also goes in the broadcast's
        // extra.
        NetworkInfo info = on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
    }

    /**
     * offset counts days from today, not from the day shown, so callers pass the running total of
     * their presses. When rows is 0 the first-row check is skipped, so first may be null.
     */
    static void day(MainActivity main, int button, int offset, int rows, String first) {
        click(main, button);
        ListView trips = list(main, R.id.trip_list, rows);
        assertTrue(rows == 0 || text(trips.getAdapter().getView(0, null, trips), R.id.dscription).equals(first));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        // For example, offset -1 on 1 March gives 28-02 or 29-02, since Calendar rolls the month.
        assertTrue(text(main, R.id.title).startsWith(new SimpleDateFormat("dd-MM").format(day.getTime())));
    }

    @Test
    public void daysFromServerTodayKeptOfflineBannerAndButtons() throws Exception {
        MainActivity main = tripsScreen();
        day(main, R.id.next_day, 1, 1, "Tomorrow morning line");
        day(main, R.id.previous_day, 0, 3, "Haifa - Bay morning line");
        day(main, R.id.previous_day, -1, 1, "Yesterday morning line");

        View banner = main.findViewById(R.id.off_line_mode);
        network(false);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // Offline, today still lists its three trips, but tomorrow, loaded online above, lists
        // none.
        day(main, R.id.next_day, 0, 3, "Haifa - Bay morning line");
        day(main, R.id.next_day, 1, 0, null);
        network(true);
        waitFor(() -> banner.getVisibility() == View.GONE);

        click(main, R.id.setting_btn);
        showing(SettingsFragment.class);
        main.onBackPressed();
        showing(TripsListFragment.class);
        click(main, R.id.message_btn);
        showing(DriverMessagesFragment.class);
    }

    /** The ad's text shows while the ad is newer than the last one seen, and no more once seen. */
    @Test
    public void adTextOnlyForAnAdNotSeenYet() throws Exception {
        MyDayApplication.appPreferences.setAdsLastVersion(2);
        MainActivity main = tripsScreen();
        assertEquals("New offer", text(main, R.id.setting_btn));
        // Once the ad has been seen in settings, the button goes back to its usual title.
        click(main, R.id.setting_btn);
        showing(SettingsFragment.class);
        main.onBackPressed();
        showing(TripsListFragment.class);
        assertEquals(main.getString(R.string.Settings_title), text(main, R.id.setting_btn));
    }
}
