/*
 * Logs in on a SIM serial unknown to the server, then checks the server binding, the stored driver
 * and his trips. The second test covers the ways the start or the login closes or stays: no SIM,
 * an empty field, cancel, and no network. Each case reaches its screen through launch and next.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.lastToast;
import static com.meltabex.mydaynewv.AppRun.launch;
import static com.meltabex.mydaynewv.AppRun.next;
import static com.meltabex.mydaynewv.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.meltabex.mydaynewv.activitys.LoginActivity;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.activitys.SplashActivity;
import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.CompanyServer;

/** Logging in on a SIM the server does not know yet (and the start's missing SIM). */
@RunWith(AppTestRunner.class)
public class LoginTest {

    /**
     * The SIM serial the tests log in with; the binding request must end with it.
     */
    private static final String NEW_SIM = "89972000000000000022";

    /**
     * Fills client code, driver code and phone in that order, then clicks connect; an empty string
     * leaves its field empty.
     */
    static void login(LoginActivity login, String client, String driver, String phone) {
        ((EditText) login.findViewById(R.id.clinte_code_et)).setText(client);
        ((EditText) login.findViewById(R.id.drive_code_et)).setText(driver);
        ((EditText) login.findViewById(R.id.number_phone_et)).setText(phone);
        login.findViewById(R.id.connect_btn).performClick();
    }

    @Test
    public void registeredDriverBindsTheSimAndOpensHisTrips() throws Exception {
        LoginActivity login = next(launch(NEW_SIM), LoginActivity.class);
        login(login, "5", "502", "0527654321");
        // A good login goes back through the splash to the main screen.
        MainActivity main = next(next(login, SplashActivity.class), MainActivity.class);
        assertTrue(CompanyServer.recorded().contains("GET /wapdb/ws_update_driver_unique_id/1002/" + NEW_SIM));
        assertEquals("502", MyDayApplication.getCurrentDriverProfile().getExternalCode());
        ListView trips = main.findViewById(R.id.trip_list);
        // Driver 502 has exactly one trip.
        waitFor(() -> trips.getAdapter() != null && trips.getAdapter().getCount() == 1);
    }

    @Test
    public void missingSimOrNetworkClosesEmptyFieldStays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no SIM the splash closes itself after the incorrect-details toast.
        SplashActivity noSim = launch(null);
        waitFor(noSim::isFinishing);
        assertEquals(app.getString(R.string.uncorrect_detailse), lastToast());

        LoginActivity login = next(launch(NEW_SIM), LoginActivity.class);
        // An empty phone field keeps the login open with its toast.
        login(login, "5", "502", "");
        assertEquals(app.getString(R.string.empty_login_filed), lastToast());
        assertFalse(login.isFinishing());
        // Not opened from the accounts screen: cancel only closes.
        login.findViewById(R.id.cancel_btn).performClick();
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        login = next(launch(NEW_SIM), LoginActivity.class);
        // With the network off before connect, the login closes with the no-network toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(login, "5", "502", "0527654321");
        assertEquals(app.getString(R.string.network_not_avalable), lastToast());
        assertTrue(login.isFinishing());
    }
}
