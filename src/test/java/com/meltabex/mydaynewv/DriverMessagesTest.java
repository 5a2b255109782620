/*
 * Drives the app's fixed-message screen and its history through the real splash and main
 * activities under Robolectric. It then checks the requests the local company server recorded, the
 * toasts shown and the messages the storage manager keeps. Every test begins with startMain, which
 * resets the kept singletons through restart, enables GPS, sets the SIM and waits for the
 * three-trip list. openMessages and messagesList wait for the message fragment with its three
 * rows, and tap clicks one row. restart is also called in the middle of a test to read back what
 * was written to this test's files, as a new process would.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothSocket;
import android.content.*;
import android.location.*;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import com.meltabex.mydaynewv.activitys.*;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.fragments.*;
import com.meltabex.mydaynewv.location.LocationUpdateService;
import com.meltabex.mydaynewv.network.OfflinTaskingThread;
import com.meltabex.mydaynewv.network.TimeoutBackupTaskingManager;
import com.meltabex.mydaynewv.objects.HistoryMassage;
import com.meltabex.mydaynewv.storage.*;
import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.*;

import server.CompanyServer;

/** The driver's fixed messages and their history. */
@RunWith(AppTestRunner.class)
@Config(shadows = DriverMessagesTest.NoPlaces.class)
public class DriverMessagesTest {

    /** The phone's geocoder finding no place (Robolectric's own waits 15 s for each station). */
    @Implements(Geocoder.class)
    public static class NoPlaces {
        /**
         * Any coordinates give an empty list, so no fix or station gets an address and no lookup
         * waits.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) { return new ArrayList<>(); }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) { return new ArrayList<>(); }
    }

    @Test
    public void tappedMessageIsSentOnceWithThePosition() throws Exception {
        MainActivity main = startMain().get();
        // The location service is started, and given a moment to register, before the fix is
        // simulated, because simulateLocation reaches only listeners already registered.
        Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
        settle(100);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.81);
        fix.setLongitude(34.99);
        fix.setAccuracy(5);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        tap(openMessages(main), 0);
        // The position goes with the driver's code first, then the message's code.
        waitFor(() -> count("GET /c5/ws_smartphone_set_location/501/1/32.81/34.99") == 1);
        waitFor(() -> toast(main, R.string.message_sent));
        // The message request carries today's date as yyyy-MM-dd after the two codes; exactly one
        // must be recorded, so one tap is not sent twice.
        assertEquals(1, count("GET /c5/ws_smartphone_fixed_message/501/1/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/"));
    }

    @Test
    public void messageThatNeedsTheDriverGoesOnlyWithACardThatMayContinue() throws Exception {
        MainActivity main = startMain().get();
        // With reading stopped and the connection closed, the main activity has no card reader, so
        // tapping row 2, a message that needs the driver, only gives the card_reder_is_off toast.
        BluetoothManager.getInstance(main, main.bluetoothAdapter).stopReading();
        main.onConnectionClosed();
        tap(openMessages(main), 2);
        assertTrue(toast(main, R.string.card_reder_is_off));
        // An RFCOMM socket from a shadow device is handed to onConnectionEstablish as a new reader
        // connection.
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").createRfcommSocketToServiceRecord(BluetoothManager.CONNECTION_UUID);
        main.onConnectionEstablish(socket);
        // Bytes written to this feeder are what the app reads from the socket, one card line per
        // write ending in CR LF.
        OutputStream reader = shadowOf(socket).getInputStreamFeeder();
        tap(messagesList(main), 2);
        waitFor(() -> MainActivity.currentFargment instanceof CardRederFragment);
        assertEquals(main.getString(R.string.wait_for_driver), text(main, R.id.wait_message));
        // The first card read ends in the no_driver_may_continue toast and, as the counts below
        // show, sends no message.
        reader.write("0000000000502999\r\n".getBytes());
        waitFor(() -> toast(main, R.string.no_driver_may_continue));
        // Back returns to the message list, so row 2 can be tapped again for a second card.
        main.onBackPressed();
        tap(messagesList(main), 2);
        waitFor(() -> MainActivity.currentFargment instanceof CardRederFragment);
        reader.write("0000000000501501\r\n".getBytes());
        waitFor(() -> toast(main, R.string.message_sent));
        // Both card reads were checked with the server, yet only one fixed_message request went
        // out in all, and it carries code 3 for row 2.
        assertEquals(2, count("GET /fltctrl_11/ws_smartphone_magnetic_driver/00000000005"));
        assertEquals(1, count("ws_smartphone_fixed_message/"));
        assertEquals(1, count("GET /c5/ws_smartphone_fixed_message/501/3/"));
        // Reading stops and the feeder is closed, so nothing from this socket is left for the next
        // test.
        BluetoothManager.getInstance(main, main.bluetoothAdapter).stopReading();
        reader.close();
    }

    @Test
    public void aMessageWithTheDriversCardThatFailsIsQueuedAndItsCardScreenCloses() throws Exception {
        MainActivity main = startMain().get();
        BluetoothManager.getInstance(main, main.bluetoothAdapter).stopReading();
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").createRfcommSocketToServiceRecord(BluetoothManager.CONNECTION_UUID);
        main.onConnectionEstablish(socket);
        tap(openMessages(main), 2);
        waitFor(() -> MainActivity.currentFargment instanceof CardRederFragment);
        // The address is made unreachable while the card screen waits, so the request that follows
        // the card read fails.
        MyDayApplication.getCurrentDriverProfile().setVsString(unreachableServer());
        shadowOf(socket).getInputStreamFeeder().write("0000000000501501\r\n".getBytes());
        // Both must hold at once; showedToast matches any toast shown, not only the latest as
        // toast does.
        waitFor(() -> MainActivity.currentFargment instanceof DriverMessagesFragment && ShadowToast.showedToast(main.getString(R.string.off_line_message)));
        OfflinTaskingThread queue = OfflinTaskingThread.getInstance(main);
        // The queue's private list is read while holding the queue's monitor; exactly one task may
        // carry /501/3/, so the failed message is queued once.
        synchronized (queue) {
            List<Object> tasks = ReflectionHelpers.getField(queue, "TasksToPreform");
            assertEquals(1, tasks.stream().filter(task -> ReflectionHelpers.<String>getField(task, "taskUrl").contains("/501/3/")).count());
        }
        BluetoothManager.getInstance(main, main.bluetoothAdapter).stopReading();
    }

    @Test
    public void aFailedOrOfflineTapIsKeptOnceAsUnsentAndTheMessagesStayForOffline() throws Exception {
        MainActivity main = startMain().get();
        ListView messages = openMessages(main);
        MyDayApplication.getCurrentDriverProfile().setVsString(unreachableServer());
        tap(messages, 0);
        // The dialog the tap shows is kept, so it can be checked as closed after the return to the
        // trips list.
        Dialog sending = ShadowDialog.getLatestDialog();
        waitFor(() -> MainActivity.currentFargment instanceof TripsListFragment);
        settle(500);
        assertFalse(sending.isShowing());
        assertFalse(MyDayApplication.getStorageMassagesManager().getOutgoingMassages().get(0).isMessageSent());

        // After the read-back the network is switched off, so the next tap cannot be sent at all.
        restart();
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        messages = openMessages(main);
        assertTrue(toast(main, R.string.network_not_avalable));
        tap(messages, 1);
        assertTrue(toast(main, R.string.off_line_message));
        List<HistoryMassage> kept = MyDayApplication.getStorageMassagesManager().getOutgoingMassages();
        // Both attempts are kept once each, the later tap first, neither marked sent, and the
        // server recorded no fixed_message request.
        assertEquals(2, kept.size());
        assertEquals("Vehicle fault", kept.get(0).getMessageContent());
        assertFalse(kept.get(0).isMessageSent());
        assertEquals(0, count("ws_smartphone_fixed_message/"));
    }

    @Test
    public void historyShowsBothListsAfterARestart() throws Exception {
        MainActivity main = startMain().get();
        PushTest.push("2", "Meeting at 10", "5");
        tap(openMessages(main), 0);
        waitFor(() -> toast(main, R.string.message_sent));
        settle(300);
        restart();
        openMessages(main);
        main.findViewById(R.id.message_history).performClick();
        waitFor(() -> main.findViewById(R.id.history_messages_list) != null);
        ListView history = main.findViewById(R.id.history_messages_list);
        // The history opens on the incoming list, so the first pass checks the pushed message;
        // outgoing_message_btn at the end of the pass switches to the outgoing list for the second
        // pass. Each list must hold exactly one row, dated today as dd/MM/yy, timed as two digits,
        // colon, two digits, and checked as sent.
        for (String content : new String[]{"Meeting at 10", "Running late"}) {
            assertEquals(1, history.getAdapter().getCount());
            View row = history.getAdapter().getView(0, null, history);
            assertEquals(content, text(row, R.id.history_message_content));
            assertEquals(new SimpleDateFormat("dd/MM/yy").format(new Date()), text(row, R.id.history_message_date));
            assertTrue(text(row, R.id.history_message_time).matches("\\d\\d:\\d\\d"));
            assertTrue(((CheckBox) row.findViewById(R.id.history_message_sent)).isChecked());
            main.findViewById(R.id.outgoing_message_btn).performClick();
        }
    }

    @Test
    public void aMessageComingAsTheAppStartsJoinsTheKeptHistory() throws Exception {
        startMain();
        PushTest.push("2", "Meeting at 10", "5");
        settle(300);
        // The history is not read back yet when this push comes, as when the push starts the app.
        synchronized (StorageManager.class) {
            // The reset, onCreate and second push run while this thread holds the StorageManager
            // class lock, so any app code taking the same lock waits until the push has been
            // handled.
            ReflectionHelpers.setStaticField(StorageMassagesManager.class, "instance", null);
            RuntimeEnvironment.getApplication().onCreate();
            PushTest.push("2", "Meeting at 11", "5");
        }
        settle(300);
        // The newest message comes first and the one kept before is still there, so the early push
        // joined the history instead of replacing it.
        restart();
        List<HistoryMassage> kept = MyDayApplication.getStorageMassagesManager().getIncomingMessages();
        assertEquals("Meeting at 11", kept.get(0).getMessageContent());
        assertEquals("Meeting at 10", kept.get(1).getMessageContent());
    }

    /** Starts the app with GPS on; returns the trips screen with the splash paused behind it. */
    static ActivityController<MainActivity> startMain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppRun.newStart();
        restart();
        // Screens left open by earlier tests of this JVM are gone with their process.
        LoginActivity.LoginActivityIsOn = false;
        // GPS is enabled and the SIM serial set before the splash is built and set up.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(SIM);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The splash's request for MainActivity is taken, the splash is paused and stopped, and
        // the main screen is built from that same intent.
        Intent intent = started(MainActivity.class);
        splash.pause().stop();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ListView trips = main.get().findViewById(R.id.trip_list);
        waitFor(() -> trips.getAdapter() != null && trips.getAdapter().getCount() == 3);
        return main;
    }

    /** As after a new start of the process: what the app keeps is read back from this test's files. */
    static void restart() {
        // Clearing these static fields and running the application's onCreate again is what stands
        // here for a new process start.
        ReflectionHelpers.setStaticField(StorageMassagesManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TimeoutBackupTaskingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MyDayApplication.class, "driverMessages", null);
        RuntimeEnvironment.getApplication().onCreate();
        // Waiting for both read flags of the storage manager means outgoing and incoming history
        // are loaded before any assertion.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(MyDayApplication.getStorageMassagesManager(), "outgoingRead")
                && ReflectionHelpers.<Boolean>getField(MyDayApplication.getStorageMassagesManager(), "incomingRead"));
    }

    /** Waits for an activity of that class to be started, dropping others started before it. */
    static Intent started(Class<? extends Activity> expected) {
        Intent[] intent = new Intent[1];
        // Each poll takes the next started activity off the queue, so intents for other classes
        // are consumed and lost.
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && intent[0].getComponent().getClassName().equals(expected.getName()));
        return intent[0];
    }

    static int count(String part) {
        // A part matches anywhere in a line, unlike the prefix match in PositionReportTest.
        return (int) CompanyServer.recorded().stream().filter(line -> line.contains(part)).count();
    }

    static String text(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static boolean toast(Activity screen, int id) {
        // Only the latest toast counts; one covered by a later toast gives false.
        return screen.getString(id).equals(lastToast());
    }

    private static ListView openMessages(MainActivity main) {
        main.findViewById(R.id.message_btn).performClick();
        return messagesList(main);
    }

    private static ListView messagesList(MainActivity main) {
        waitFor(() -> MainActivity.currentFargment instanceof DriverMessagesFragment && main.findViewById(R.id.Message_list) != null
                && ((ListView) main.findViewById(R.id.Message_list)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.Message_list)).getAdapter().getCount() == 3);
        return main.findViewById(R.id.Message_list);
    }

    private static void tap(ListView list, int position) {
        // The row view is built fresh from the adapter with no convert view, and the id passed is
        // 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }
}
