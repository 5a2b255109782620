/*
 * Checks that work done while the network is off is queued by the offline tasking thread and
 * reaches the server once the network returns, neither counted as sent early nor sent twice. Each
 * test starts from the trips screen through helpers shared with TripsListTest; the network helper
 * turns the connection off and on. After the network returns, the test interrupts the queue thread
 * and then waits for the server to record the queued requests. One test also holds a failed report
 * in the timeout backup manager and runs it there.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.*;
import static com.meltabex.mydaynewv.TripsListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.*;

import com.meltabex.mydaynewv.activitys.*;
import com.meltabex.mydaynewv.fragments.*;
import com.meltabex.mydaynewv.network.OfflinTaskingThread;
import com.meltabex.mydaynewv.objects.*;
import com.sun.net.httpserver.HttpServer;
import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.*;
import java.util.List;

/** Work done offline reaches the server once the network is back. */
@RunWith(AppTestRunner.class)
public class OfflineTest {

    /**
     * Gives null while the trip list has no adapter; callers check for it.
     */
    static ListAdapter trips(MainActivity main) {
        return ((ListView) main.findViewById(R.id.trip_list)).getAdapter();
    }

    @Test
    public void startAndMessageQueuedOfflineSentWhenBackOnline() throws Exception {
        MainActivity main = tripsScreen();
        click(main, R.id.message_btn);
        // The message list is loaded once while online, before the offline steps.
        list(main, R.id.Message_list, 3);
        main.onBackPressed();
        showing(TripsListFragment.class);

        network(false);
        // Trip 0 is confirmed offline, so the off-line toast comes instead of a report.
        open(main, 0);
        click(main, R.id.confirm_btn);
        waitFor(() -> main.getString(R.string.off_line_message).equals(lastToast()));
        click(main, R.id.message_btn);
        showing(DriverMessagesFragment.class);
        shadowOf((ListView) main.findViewById(R.id.Message_list)).performItemClick(0);
        showing(TripScreenFragment.class);
        assertFalse(MyDayApplication.getStorageMassagesManager().getOutgoingMassages().get(0).isMessageSent());
        main.onBackPressed();
        showing(TripsListFragment.class);
        // The trip shows status 3 and counts as active although nothing for 7001 reached the
        // server.
        waitFor(() -> trips(main) != null && trips(main).getCount() == 3 && ((Trip) trips(main).getItem(0)).getTripStatus() == 3);
        assertTrue(MyDayApplication.getActiveTripsManager().isHasActiveTrip());
        assertEquals(0, reports("/7001/"));

        // The old adapter is kept so the wait can see the list replaced after both queued requests
        // go.
        ListAdapter kept = trips(main);
        network(true);
        OfflinTaskingThread.getInstance(main).interrupt();
        waitFor(() -> reports("update_driver_action/7001/2/") == 1 && reports("fixed_message/501/1/") == 1
                && trips(main) != kept);
        assertTrue(MyDayApplication.getStorageMassagesManager().getOutgoingMassages().get(0).isMessageSent());
    }

    /** A report the server never got is neither taken as sent nor queued twice. */
    @Test
    public void failedReportNotCountedAsSentNorQueuedTwice() throws Exception {
        MainActivity main = tripsScreen();
        DriverProfile profile = MyDayApplication.getCurrentDriverProfile();
        String ws = profile.getVsString();
        int port;
        // Binding to port 0 takes a free port; closing it leaves an address where connections are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        profile.setVsString("http://127.0.0.1:" + port + "/c5");
        open(main, 2);
        click(main, R.id.confirm_btn);
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.can_not_report_status)));
        settle(500);
        assertTrue(MainActivity.currentFargment instanceof TripScreenFragment);
        // The failed report is not taken as done: the trip screen stays and the backup manager
        // holds one task.
        assertEquals(1, MyDayApplication.getTimeoutBackupTaskingManager().getCount());

        network(false);
        // The same confirm offline goes to the queue and returns to the list; while the port is
        // closed, the queue's tries fail.
        click(main, R.id.confirm_btn);
        showing(TripsListFragment.class);
        network(true);
        OfflinTaskingThread.getInstance(main).interrupt();
        settle(1500);

        // The server is reachable again at the address the reports were built with.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        gate.createContext("/", ex -> {
            try (InputStream in = new URL(ws.substring(0, ws.lastIndexOf('/')) + ex.getRequestURI().getRawPath()).openStream()) {
                byte[] body = in.readAllBytes();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        gate.start();
        try {
            OfflinTaskingThread.getInstance(main).interrupt();
            waitFor(() -> reports("update_driver_action/7003/1/") >= 1);
            settle(1000);
            // The queue sent the report once; preformTasks then sends the backup task once more
            // and empties it, two sends in all, one per store.
            assertEquals(1, reports("update_driver_action/7003/1/"));
            MyDayApplication.getTimeoutBackupTaskingManager().preformTasks(null);
            waitFor(() -> MyDayApplication.getTimeoutBackupTaskingManager().getCount() == 0);
            assertEquals(2, reports("update_driver_action/7003/1/"));
        } finally {
            // The real address is restored even when an assertion fails.
            gate.stop(0);
            profile.setVsString(ws);
        }
    }

    /** A message queued while the queue is being sent stays queued, and goes on the next pass. */
    @Test
    public void messageQueuedWhileTheQueueIsSentGoesNext() throws Exception {
        MainActivity main = tripsScreen();
        click(main, R.id.message_btn);
        ListView first = list(main, R.id.Message_list, 3);
        network(false);
        shadowOf(first).performItemClick(0);
        showing(TripsListFragment.class);
        click(main, R.id.message_btn);
        ListView messages = list(main, R.id.Message_list, 3);
        OfflinTaskingThread queue = OfflinTaskingThread.getInstance(main);
        network(true);
        queue.interrupt();
        // The first message has reached the server; its answer waits for the main thread.
        for (int i = 0; i < 750 && reports("fixed_message/501/1/") == 0; i++)
            Thread.sleep(20);
        // While the first pass is still under way, the second message is tapped offline, so it is
        // queued during the send.
        network(false);
        shadowOf(messages).performItemClick(1);
        network(true);
        // Exactly one task is left before the next pass, and message 1 is still sent only once.
        waitFor(() -> ((List<?>) ReflectionHelpers.getField(queue, "TasksToPreform")).size() == 1);
        queue.interrupt();
        waitFor(() -> reports("fixed_message/501/2/") == 1);
        assertEquals(1, reports("fixed_message/501/1/"));
    }

    /** A queued message the server never got stays unsent in the history. */
    @Test
    public void queuedMessageThatFailsAgainStaysUnsent() throws Exception {
        MainActivity main = tripsScreen();
        click(main, R.id.message_btn);
        ListView messages = list(main, R.id.Message_list, 3);
        // With the server unreachable and the network off, the tap is queued and its later try
        // fails.
        MyDayApplication.getCurrentDriverProfile().setVsString(unreachableServer());
        network(false);
        shadowOf(messages).performItemClick(0);
        network(true);
        OfflinTaskingThread.getInstance(main).interrupt();
        // The queue's failure toast ends in :Bad-request, and the message stays unsent.
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.request_company_field) + ":Bad-request"));
        assertFalse(MyDayApplication.getStorageMassagesManager().getOutgoingMassages().get(0).isMessageSent());
    }
}
