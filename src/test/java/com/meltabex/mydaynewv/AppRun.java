package com.meltabex.mydaynewv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.meltabex.mydaynewv.activitys.SplashActivity;
import com.meltabex.mydaynewv.network.OfflinTaskingThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import server.CompanyServer;

/** What the tests do as a user would: start the app, wait for the server's answers, follow screens. */
public final class AppRun {

    public static final String SIM = "89972000000000000011";

    /** Runs the main looper until the condition holds (the app's requests run on real threads). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call()))
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    /** Lets the looper run for the given time, for things that must not happen. */
    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    private static void waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end && !Boolean.TRUE.equals(condition.call())) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher entry with this SIM; returns the splash screen. */
    public static SplashActivity launch(String sim) throws Exception {
        newStart();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(sim);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /**
     * The offline queue's thread outlives a test, as the app's statics do; a new start reads its
     * queue from the new, empty store, so what an earlier test left there is dropped before the
     * server forgets its reports.
     */
    static void newStart() throws Exception {
        OfflinTaskingThread queue = OfflinTaskingThread.getInstance(RuntimeEnvironment.getApplication());
        synchronized (queue) {
            ((List<?>) ReflectionHelpers.getField(queue, "TasksToPreform")).clear();
        }
        CompanyServer.reset();
    }

    /** The company server's address on a local port that nothing listens on, so every request fails. */
    static String unreachableServer() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            return "http://127.0.0.1:" + closed.getLocalPort() + "/c5";
        }
    }

    /** Waits for the activity to start another one, checks its class and brings it up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
