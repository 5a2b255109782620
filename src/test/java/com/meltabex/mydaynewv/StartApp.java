/*
 * Launches the app from the splash screen with the SIM from the sim property, or the default one.
 * It follows the splash to the main or login screen and prints the visible text of each screen as
 * an indented tree. Printing walks the window's view tree, and list rows are built from the
 * adapter, so every row is printed and not only those laid out.
 */
package com.meltabex.mydaynewv;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meltabex.mydaynewv.activitys.LoginActivity;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.SplashActivity;
import com.tallato.MyWay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * Starts the app from its launcher entry, hosted by Robolectric, against the company server
 * replacement, and prints the screens it shows (README: the start command; -Dsim= picks the SIM).
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SplashActivity splash = AppRun.launch(System.getProperty("sim", AppRun.SIM));
        print(splash);
        final Activity[] next = new Activity[1];
        // The screen the splash starts decides which activity is brought up next.
        AppRun.waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        boolean main = Shadows.shadowOf(splash).peekNextStartedActivity().getComponent().getClassName().equals(MainActivity.class.getName());
        next[0] = main ? AppRun.next(splash, MainActivity.class) : AppRun.next(splash, LoginActivity.class);
        if (main) {
            ListView trips = next[0].findViewById(R.id.trip_list);
            // On the main screen the trips load after the screen appears, so printing waits for
            // the list's adapter.
            AppRun.waitFor(() -> trips.getAdapter() != null);
        }
        print(next[0]);
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        // A ListView is a ViewGroup too, so it is checked first. Its rows come from the adapter,
        // each prefixed with "  - " under the current indent.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list), indent + "  - ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
