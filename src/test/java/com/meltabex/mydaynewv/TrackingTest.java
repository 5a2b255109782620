/*
 * Runs the location flow against shadow location and alarm services. Fixes from the GPS provider
 * are fed in, services the app started are run by hand, and scheduled alarms are fired on demand.
 * Sent positions are checked through the server's recorded request lines, and the on-screen
 * location list through its single text view. elapsed is shared by every fix in the class, so
 * their elapsed times keep growing by 5 s each.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.SIM;
import static com.meltabex.mydaynewv.AppRun.launch;
import static com.meltabex.mydaynewv.AppRun.next;
import static com.meltabex.mydaynewv.AppRun.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.location.LocationListActivity;
import com.meltabex.mydaynewv.location.LocationUpdateService;
import com.meltabex.mydaynewv.location.geofence.GeofenceManager;
import com.meltabex.mydaynewv.location.job_dispatcher.LocationCall;
import com.meltabex.mydaynewv.location.job_dispatcher.LocationJobService;
import com.meltabex.mydaynewv.location.models.LocationObj;
import com.meltabex.mydaynewv.location.models.StationTracker;
import com.meltabex.mydaynewv.location.timer.TimerBroadcastReceiver;

import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;

import server.CompanyServer;

/** Position tracking, the GPS track sent to the server, the heartbeat, the idle geofence, boot. */
@RunWith(AppTestRunner.class)
@Config(shadows = PositionReportTest.Places.class)
public class TrackingTest {

    /**
     * Holds the milliseconds of elapsed realtime given to the last fix; nothing here resets it.
     */
    private static long elapsed;

    @Test
    public void fixesAreFilteredQueuedSentListedAndIdleSetsTheGeofence() throws Exception {
        MainActivity main = next(launch(SIM), MainActivity.class);
        // The app has started the tracking service by this point, and service() creates and runs
        // it.
        service(LocationUpdateService.class);
        fix(32.0800, 34.7740, 10, 5);
        // The fix with 150 m accuracy is dropped; it must not appear in any sent position or in
        // the list.
        fix(32.0850, 34.7780, 150, 5); // too inaccurate
        fix(32.0900, 34.7820, 10, 5);
        // The heartbeat alarm sends the last position with speed 0.0.
        fire(TimerBroadcastReceiver.class);
        waitFor(() -> gps("lat=32.09&lng=34.782&", "&s=0.0&"));
        // After three idle minutes all location listeners must be removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(shadowOf(app().getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        // Firing the job alarm starts the send job, which posts the queued fixes.
        fire(LocationJobService.class);
        service(LocationJobService.class);
        waitFor(() -> gps("lat=32.08&lng=34.774&", "&s=5.0&") && gps("lat=32.09&lng=34.782&", "&s=0.111&"));
        // A post must also carry the driver and company code blocks for both codes.
        assertTrue(gps("lat=32.09&lng=34.782&", "&s=5.0&", "{\"dc\":\"501\",\"cc\":\"5\"}", "{\"dc\":\"701\",\"cc\":\"7\"}"));
        assertFalse(gps("lat=32.085&"));

        // A broadcast to the geofence receiver with entering set to false marks leaving the fence,
        // and the tracking service must start again.
        PendingIntent fence = PendingIntent.getBroadcast(app(), 0, new Intent(app(), GeofenceManager.GeofenceReceiver.class), 0);
        fence.send(app(), 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        service(LocationUpdateService.class);

        main.findViewById(R.id.setting_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A long click on the version text opens the location list, where the two addresses appear
        // in this order and the dropped fix does not.
        main.findViewById(R.id.versionTv).performLongClick();
        String list = text(next(main, LocationListActivity.class));
        assertTrue(list.indexOf("Address: Tel Aviv,Ibn Gabirol,100") < list.indexOf("Address: Tel Aviv,Dizengoff,50"));
        assertFalse(list.contains("32.085"));
    }

    @Test
    public void bootStartsTrackingTheSendJobAndTheHeartbeat() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        service(LocationUpdateService.class);
        assertTrue(alarm(LocationJobService.class) != null && alarm(TimerBroadcastReceiver.class) != null);
    }

    @Test
    public void failedSendIsKeptForTheNextRun() throws Exception {
        MainActivity main = next(launch(SIM), MainActivity.class);
        service(LocationUpdateService.class);
        fix(32.1000, 34.7900, 10, 5);
        // Pointing the GPS url at a wrong path makes the send fail, and the fix must stay among
        // the queued location calls.
        String url = System.getProperty("myway.gps_url");
        System.setProperty("myway.gps_url", url.replace("location", "nowhere"));
        try {
            fire(LocationJobService.class);
            service(LocationJobService.class);
            waitFor(() -> {
                for (LocationCall call : MyDayApplication.myLocationManager.getLocationCalls())
                    if (call.getLat() == 32.1)
                        return true;
                return false;
            });
        } finally {
            // The url is restored in finally, so a failed wait cannot leave later tests pointing
            // at the wrong path.
            System.setProperty("myway.gps_url", url);
        }
        assertFalse(gps("lat=32.1&"));
        // The next job run sends the kept fix.
        fire(LocationJobService.class);
        service(LocationJobService.class);
        waitFor(() -> gps("lat=32.1&lng=34.79&"));
    }

    @Test
    public void listCapsDropTheOldest() {
        com.meltabex.mydaynewv.location.LocationManager manager = MyDayApplication.myLocationManager;
        // All three lists are emptied first, so the counts start at zero.
        manager.getmLocationData().clear();
        manager.getStationTrackers().clear();
        manager.getCheckedStation().clear();
        // The loop adds one item past each cap: locations and trackers up to LOCATION_LIMIT,
        // checked codes up to STATION_CODE_LIMIT.
        for (int i = 0; i <= com.meltabex.mydaynewv.location.LocationManager.STATION_CODE_LIMIT; i++) {
            if (i <= com.meltabex.mydaynewv.location.LocationManager.LOCATION_LIMIT) {
                manager.addLocation(new LocationObj(i, 0));
                manager.getStationTrackers().add(new StationTracker(0, 0, i, 0));
            }
            manager.getCheckedStation().add((long) i);
        }
        ArrayList<StationTracker> trackers = manager.getStationTrackers();
        // The assertions expect caps of 40 and 50. The newest tracker has code 40, the newest
        // checked code is 50, and code 0, the oldest, is gone from both lists.
        assertTrue(trackers.get(trackers.size() - 1).stationCode == 40 && !trackers.contains(new StationTracker(0, 0, 0, 0)));
        ArrayList<Long> checked = manager.getCheckedStation();
        assertTrue(checked.get(checked.size() - 1) == 50 && !checked.contains(0L));
        String list = text(Robolectric.buildActivity(LocationListActivity.class).setup().get());
        // The list starts with a date and shows newer entries first: latitude 40 comes before 39,
        // and 0 has been dropped.
        assertTrue(list.startsWith("Date:") && list.indexOf("Lat:     40.0") < list.indexOf("Lat:     39.0"));
        assertFalse(list.contains("Lat:     0.0"));
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fix from the GPS provider, 5 s after the previous one. */
    static void fix(double lat, double lng, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setBearing(90);
        location.setTime(System.currentTimeMillis());
        // Each fix moves elapsed realtime on by 5000 ms. For example, the first fix gets 5000 ×
        // 1,000,000 = 5,000,000,000 ns.
        location.setElapsedRealtimeNanos((elapsed += 5000) * 1000000L);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the main looper delivers the fix to listeners before the call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the app started last of that class (Robolectric only records starts). */
    static <T extends Service> T service(Class<T> type) {
        // The lambda can't assign a local variable, so the match is kept in a one-element array.
        Intent[] started = new Intent[1];
        // getNextStartedService consumes each start, so starts of other classes are dropped while
        // waiting.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && type.getName().equals(started[0].getComponent() == null ? null : started[0].getComponent().getClassName()));
        // The service is built from the recorded intent and started here.
        T service = Robolectric.buildService(type, started[0]).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> target) {
        // Returns the first alarm whose saved intent names the class, or null when none does.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (target.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    static void fire(Class<?> target) {
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(alarm(target));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the GPS host recorded a position whose form holds all the parts. */
    static boolean gps(String... parts) {
        for (String r : CompanyServer.recorded()) {
            // Only lines that post to the location path count. The "&" around each part keeps
            // "lat=32.09&" from matching a longer value such as 32.095.
            boolean all = r.startsWith("POST /api/driver/location ");
            // &= keeps checking every part after one misses, but the result is the same.
            for (String part : parts)
                all &= r.contains(part);
            if (all)
                return true;
        }
        return false;
    }

    static String text(LocationListActivity list) {
        // The activity's content root holds a scroll view, whose first child is the text view with
        // the whole list.
        ScrollView scroll = (ScrollView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }
}
