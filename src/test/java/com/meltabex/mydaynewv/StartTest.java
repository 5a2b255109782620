/*
 * Launches from the splash screen with different SIM serials and network states against the
 * company server replacement. Each test checks which screen opens and what is loaded or logged.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.SIM;
import static com.meltabex.mydaynewv.AppRun.launch;
import static com.meltabex.mydaynewv.AppRun.next;
import static com.meltabex.mydaynewv.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.meltabex.mydaynewv.activitys.LoginActivity;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.activitys.SplashActivity;
import com.meltabex.mydaynewv.fragments.TripsListFragment;
import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.CompanyServer;

/** The start from the launcher. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void registeredSimOpensTodaysTripsOfItsDriver() throws Exception {
        // The registered SIM leads to the main screen with its driver's profile, ads version 3 and
        // three trips, shown in the trips list fragment.
        MainActivity main = next(launch(SIM), MainActivity.class);
        assertEquals("501", MyDayApplication.getCurrentDriverProfile().getExternalCode());
        assertEquals(3, MyDayApplication.getAdsObject().getVersion());
        ListView trips = main.findViewById(R.id.trip_list);
        waitFor(() -> trips.getAdapter() != null && trips.getAdapter().getCount() == 3);
        assertTrue(MainActivity.currentFargment instanceof TripsListFragment);
    }

    @Test
    public void failedSimCheckGoesOfflineAndIsLoggedAsTheRemoteSettingsAsk() throws Exception {
        // The remote error-logging setting must read "1" before the launch, since the test expects
        // the failure to be logged as that setting asks.
        waitFor(() -> "1".equals(MyDayApplication.remoteStringConfig.sendErrorInServerReq));
        // A serial that can't stand in a URL makes the request itself fail.
        next(launch("8997 2000"), MainActivity.class);
        // The main screen still opens, and the server must record a saveLog post whose body names
        // the splash response error.
        waitFor(() -> CompanyServer.recorded().stream().anyMatch(line -> line.startsWith("POST /api/v1/appuser/saveLog") && line.contains("onResponseError splash")));
    }

    @Test
    public void unknownSimOpensLogin() throws Exception {
        // A serial the server does not know opens the login screen.
        next(launch("89972000000000000999"), LoginActivity.class);
    }

    @Test
    public void noNetworkOpensTripsScreenOffline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyDayApplication);
        // With no active network the splash shows the offline toast and still opens the trips
        // screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = launch(SIM);
        assertEquals(app.getString(R.string.off_line_login_message), AppRun.lastToast());
        next(splash, MainActivity.class);
        assertTrue(MainActivity.currentFargment instanceof TripsListFragment);
    }
}
