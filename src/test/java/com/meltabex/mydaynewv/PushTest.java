/*
 * Drives the push service with typed push intents and checks where each type leads: a message
 * screen, the trip alert screen, the splash screen or nothing at all. Each push goes through
 * push(), which clears the recorded activity starts first, so started() and assertNothingStarted()
 * see only what that push opened. The alert tests use ring() to fire the AlarmReceiver alarm from
 * the shadow alarm manager. One test swaps the server's data file through a system property and
 * restores it in a finally block, because later tests expect the stock remote settings.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.*;
import static com.meltabex.mydaynewv.DriverMessagesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.*;
import android.media.*;
import android.view.View;
import android.widget.ListView;

import com.meltabex.mydaynewv.activitys.*;
import com.meltabex.mydaynewv.alarm.AlarmReceiver;
import com.meltabex.mydaynewv.alert.*;
import com.meltabex.mydaynewv.gcm.MyGcmListenerService;
import com.meltabex.mydaynewv.objects.*;
import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.*;

import server.CompanyServer;

/** Push messages, the trip alert screen and the remote settings. */
@RunWith(AppTestRunner.class)
@Config(shadows = DriverMessagesTest.NoPlaces.class)
public class PushTest {

    @Test
    public void taskPushRingsUntilConfirmedAndReloadsTheTrips() throws Exception {
        // With ringing on, a task push must play the media sound and also replay the long beep
        // until the screen is confirmed.
        MainActivity main = startMain().get();
        MyDayApplication.getSettings().setNotificationsRingingOn(true);
        NotificationsActivity shown = show("1", "New trip at 18:00", "5");
        assertEquals("New Message", text(shown, R.id.title));
        assertEquals("New trip at 18:00", text(shown, R.id.content));
        assertEquals("Hadar Tours", text(shown, R.id.companyTv));
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(shown, "mediaPlayer")).isPlaying());
        SoundPool ring = ReflectionHelpers.getField(shown, "soundPool");
        // The shadow sound pool plays nothing until the resource is reported loaded, so without
        // this call the beep check below could never pass.
        shadowOf(ring).notifyResourceLoaded(R.raw.long_beep, true);
        waitFor(() -> shadowOf(ring).wasResourcePlayed(R.raw.long_beep));

        ListView trips = main.findViewById(R.id.trip_list);
        // The trips list counts as reloaded once its adapter is a new object, so the old adapter
        // is kept for comparison.
        Object before = trips.getAdapter();
        shown.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> trips.getAdapter() != before);
        assertTrue(shown.isFinishing());
        // The played record is cleared and 5.5 s are let pass, to show that the beep does not come
        // back after confirming.
        shadowOf(ring).clearPlayed();
        settle(5500);
        assertFalse(shadowOf(ring).wasResourcePlayed(R.raw.long_beep));
    }

    @Test
    public void eachTypeGoesItsWayAndTheAlertOnlyWhenNoScreenShows() throws Exception {
        // A type-3 push opens the alert only while no app screen is resumed. With the main screen
        // or the login screen in front nothing starts, and once that screen is paused the alert
        // activity starts.
        ActivityController<MainActivity> main = startMain();
        show("3", "Trip in 15 minutes", "9");
        assertNothingStarted();
        main.pause();
        show("3", "Trip in 15 minutes", "9");
        started(AlertActivity.class);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        show("3", "Trip in 15 minutes", "9");
        assertNothingStarted();
        login.pause();
        show("3", "Trip in 15 minutes", "9");
        started(AlertActivity.class);

        // A type-2 push is a plain message. The company row is hidden, and the message is stored
        // as the first incoming one, marked as sent.
        NotificationsActivity message = show("2", "Meeting at 10", "9");
        assertEquals("Meeting at 10", text(message, R.id.content));
        assertEquals(View.GONE, message.findViewById(R.id.companyLinear).getVisibility());
        HistoryMassage kept = MyDayApplication.getStorageMassagesManager().getIncomingMessages().get(0);
        assertEquals("Meeting at 10", kept.getMessageContent());
        assertTrue(kept.isMessageSent());

        // A type-4 push with empty text restarts from the splash screen with
        // FLAG_ACTIVITY_CLEAR_TOP set, and leaves the alert manager awake.
        show("4", "", "5");
        assertTrue((started(SplashActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(MyDayApplication.alertManager.awake);
    }

    @Test
    public void settingsFetchedAtStartSteerThePushes() throws Exception {
        // The stock server data is copied to a temp file with sendKeepAlive turned from "1" to
        // "0", and the server is pointed at that copy through the system property.
        Path data = Files.createTempFile("data", ".json");
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/server/data.json")), "UTF-8")
                .replace("\"sendKeepAlive\": \"1\"", "\"sendKeepAlive\": \"0\"").getBytes("UTF-8"));
        System.setProperty("myway.server.data", data.toString());
        try {
            ActivityController<MainActivity> main = startMain();
            // Remote settings arrive after the start, so the test waits for the new value; the
            // other flag keeps its stock value "1".
            waitFor(() -> "0".equals(MyDayApplication.remoteStringConfig.sendKeepAlive));
            assertEquals("1", MyDayApplication.remoteStringConfig.sendErrorInServerReq);
            main.pause();
            // Under these settings a type-4 push starts nothing. A type-3 push shows the message
            // screen rather than the alert, even with the main screen paused.
            push("4", "", "5");
            assertNothingStarted();
            NotificationsActivity shown = show("3", "Trip in 15 minutes", "5");
            assertNothingStarted();
            assertEquals("Trip in 15 minutes", text(shown, R.id.content));
        } finally {
            // Clearing the property, resetting the server and restarting bring back the stock
            // settings. Waiting for sendKeepAlive to read "1" again keeps later tests from seeing
            // the swapped value.
            System.clearProperty("myway.server.data");
            CompanyServer.reset();
            restart();
            waitFor(() -> "1".equals(MyDayApplication.remoteStringConfig.sendKeepAlive));
        }
    }

    @Test
    public void startReportsTheAlertsTripAndDelayBringsAnAlertBack() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // The alert is built around the first trip on the list, so that trip's code goes into the
        // expected report path.
        Alert alert = new Alert();
        alert.setTrip((Trip) ((ListView) main.get().findViewById(R.id.trip_list)).getAdapter().getItem(0));
        MyDayApplication.alertManager.setAlarm(alert);
        // The expected request line holds the trip code, then 2 and zero coordinates; count()
        // tallies how often the server recorded it.
        String report = "GET /c5/ws_smartphone_update_driver_action/" + alert.getTrip().getTripCode() + "/2/0.0/0.0/-/-/-/";
        AlertActivity shown = ring();
        shown.findViewById(R.id.start_trip).performClick();
        // Starting the trip sends exactly one report, and rejecting then closes the screen.
        waitFor(() -> count(report) == 1);
        shown.findViewById(R.id.reject).performClick();
        assertTrue(shown.isFinishing());
        // The alarm brings back the alert received, with its trip.
        ring().findViewById(R.id.start_trip).performClick();
        waitFor(() -> count(report) == 2);

        // The screen a type-3 push opens carries no alert: neither button may fail.
        main.pause();
        // started() gives the intent of the alert screen this push opened, and the screen is built
        // here from it.
        show("3", "Trip in 15 minutes", "5");
        shown = Robolectric.buildActivity(AlertActivity.class, started(AlertActivity.class)).setup().get();
        shown.findViewById(R.id.start_trip).performClick();
        shown.findViewById(R.id.reject).performClick();
        ring().findViewById(R.id.start_trip).performClick();
        settle(300);
        // There are still only two reports, so neither button on the type-3 screen sent the start
        // report, and neither did the alert rung afterwards.
        assertEquals(2, count("ws_smartphone_update_driver_action/"));
    }

    @Test
    public void pushWithoutATypeIsShownAsAMessage() throws Exception {
        // A null type falls through to the message screen, with the text shown as its content.
        assertEquals("Call the office", text(show(null, "Call the office", "5"), R.id.content));
    }

    /** Fires the alert's alarm, a minute ahead, and brings up the screen it opens. */
    private static AlertActivity ring() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Only the alarm whose pending intent targets AlarmReceiver counts; alarms set with a
        // listener have no operation and are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.operation != null && AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                // The alarm must be due within a minute, with 10 s of slack for the time spent
                // since it was set. For example, 58,000 ms ahead passes and 45,000 ms fails.
                long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
                assertTrue(ahead > 50000 && ahead <= 60000);
                alarms.fireAlarm(alarm);
                return Robolectric.buildActivity(AlertActivity.class, started(AlertActivity.class)).setup().get();
            }
        throw new AssertionError("no alert alarm");
    }

    /** Delivers a push through the push service, as the push library does (its sounds playable). */
    static void push(String type, String message, String company) {
        // Each media source reports a 500 ms duration, so the MediaPlayer the screens create can
        // prepare and play under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Earlier starts are cleared, so the next started activity is the one this push caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class)
                .putExtra("type", type).putExtra("message", message).putExtra("company", company);
        // startCommand(0, 1) passes no flags and start id 1, as a first start from the system
        // would.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /** Delivers a push and brings up the message screen it starts. */
    private static NotificationsActivity show(String type, String message, String company) {
        push(type, message, company);
        return Robolectric.buildActivity(NotificationsActivity.class, started(NotificationsActivity.class)).setup().get();
    }

    /**
     * This check only means something after push(), which cleared the start list; null then means
     * this push opened no screen.
     */
    private static void assertNothingStarted() {
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
