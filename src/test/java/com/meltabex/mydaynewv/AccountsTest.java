/*
 * Drives the accounts screen from the trips screen, using the shared helpers for launch,
 * screen-following and waiting. openAccounts opens the accounts screen, and result feeds its
 * outcome back to the trips screen. The first test switches to the other listed account and checks
 * that the profile and trips follow. The second test adds an account with credentials the server
 * refuses, then checks that the next opening of the accounts screen offers to set the app up
 * again. Each test ends by resetting the server and the saved account choice.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.SIM;
import static com.meltabex.mydaynewv.AppRun.lastToast;
import static com.meltabex.mydaynewv.AppRun.launch;
import static com.meltabex.mydaynewv.AppRun.next;
import static com.meltabex.mydaynewv.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltabex.mydaynewv.activitys.LoginActivity;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.activitys.SplashActivity;
import com.meltabex.mydaynewv.multilogin.MultiplaLoginActivity;
import com.tallato.MyWay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import server.CompanyServer;

/** The accounts of the SIM's driver (Galil Lines 701 first, Hadar Tours 501 second). */
@RunWith(AppTestRunner.class)
public class AccountsTest {

    @After
    public void serverDataBack() throws Exception {
        // Puts the company server back to its initial state, so edits or records from one test do
        // not carry into the next.
        CompanyServer.reset();
        // The manager outlives a test: forget the chosen account.
        MyDayApplication.multipleLoginManager.savedClientCode = null;
    }

    private static MultiplaLoginActivity openAccounts(MainActivity main) {
        // The button appears only once the trips screen has laid out its view, so the click waits
        // for it.
        waitFor(() -> main.findViewById(R.id.accounts) != null);
        main.findViewById(R.id.accounts).performClick();
        return next(main, MultiplaLoginActivity.class);
    }

    /** Hands the accounts screen's result back to the trips screen and follows where it goes. */
    private static <T extends Activity> T result(MainActivity main, MultiplaLoginActivity accounts, Class<T> expected) {
        // The result exists only once the accounts screen has finished, so this waits until
        // finish() has been called.
        waitFor(accounts::isFinishing);
        // Robolectric does not pass results between activities by itself, so the request intent,
        // result code and result data are handed to the trips screen by hand.
        shadowOf(main).receiveResult(accounts.getIntent(), shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
        return next(main, expected);
    }

    @Test
    public void choosingAnotherAccountRestartsTheTripsScreenAsIt() throws Exception {
        MainActivity main = next(launch(SIM), MainActivity.class);
        MultiplaLoginActivity accounts = openAccounts(main);
        // The header shows the account in use, the second in the server's list; only the other
        // account is listed below it.
        assertEquals("Hadar Tours", ((TextView) accounts.findViewById(R.id.connected_account_company_name)).getText().toString());
        LinearLayout others = accounts.findViewById(R.id.accounts_container);
        assertEquals(1, others.getChildCount());
        View galil = others.getChildAt(0);
        assertEquals("Galil Lines", ((TextView) galil.findViewById(R.id.company_name)).getText().toString());
        ImageView logo = galil.findViewById(R.id.company_image);
        // Picasso hands its loads over after a 200 ms batch delay of the (paused) clock.
        waitFor(() -> {
            // Each pass moves the paused main clock on by 100 ms, so the 200 ms batch delay has
            // passed after two passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return logo.getDrawable() != null && logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });

        // Picking the listed account should bring the trips screen back, now with that account's
        // profile.
        galil.performClick();
        main = result(main, accounts, MainActivity.class);
        assertEquals("701", MyDayApplication.getCurrentDriverProfile().getExternalCode());
        // Its own phone, not the phone of the account after it in the answer.
        assertEquals("0507000701", MyDayApplication.getCurrentDriverProfile().getMobile_phone());
        ListView trips = main.findViewById(R.id.trip_list);
        // The new account's trips load asynchronously; the check passes once the list shows
        // exactly one trip.
        waitFor(() -> trips.getAdapter() != null && trips.getAdapter().getCount() == 1);
    }

    @Test
    public void addAccountLoginThenReinitialiseWhenTheAccountIsGone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = next(launch(SIM), MainActivity.class);
        MultiplaLoginActivity accounts = openAccounts(main);
        // Adding an account finishes the accounts screen with a result that sends the trips screen
        // to the login screen.
        accounts.findViewById(R.id.addAcount).performClick();
        LoginActivity login = result(main, accounts, LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("fromML", false));

        // These credentials are refused by the server, which replies with an invalid-login toast.
        LoginTest.login(login, "5", "599", "0520000000");
        waitFor(() -> app.getString(R.string.invalid_login).equals(lastToast()));
        // Opened from the accounts screen: back returns to the trips screen.
        login.onBackPressed();
        main = next(login, MainActivity.class);

        // The failed answer left no accounts: the saved one (Hadar Tours) is gone.
        accounts = openAccounts(main);
        // Because the saved account is no longer among the accounts, opening the screen raises the
        // set-up-again question.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.initial_the_app), shadowOf(dialog).getMessage().toString());
        // Confirming finishes the accounts screen, and the trips screen starts the splash screen,
        // which goes on to a fresh trips screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(result(main, accounts, SplashActivity.class), MainActivity.class);
        // After setting up again, both of the SIM's accounts are back and the current profile is
        // the second one.
        assertEquals(2, MyDayApplication.multipleLoginManager.getAccounts().size());
        assertEquals("501", MyDayApplication.getCurrentDriverProfile().getExternalCode());
    }
}
