/*
 * Shows the location history held by the shared location manager as plain text in a scrolling
 * view, and redraws it when the manager reports a new location. The view is built in code, filled
 * once on creation, and registered as the manager's update callback until the screen is destroyed.
 */
package com.meltabex.mydaynewv.location;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.location.models.LocationObj;

import java.util.ArrayList;

public class LocationListActivity extends Activity {

    private TextView tv;
    private SpannableStringBuilder builder;
    private long mLogTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tv = new TextView(this);
        tv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setPadding(20, 20, 20, 20);
        scroll.addView(tv);
        setContentView(scroll);

        initUi();

        // setCallback replaces any earlier listener, so while this screen lives it is the one the
        // manager notifies.
        MyDayApplication.myLocationManager.setCallback(new OnLocationUpdate() {
            @Override
            public void onUpdate() {
                log("onUpdate");
                initUi();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting null stops the manager from calling into a destroyed screen; it also clears any
        // listener registered after this one.
        MyDayApplication.myLocationManager.setCallback(null);
    }

    public void initUi() {
        // A fresh builder on each pass makes every update a full redraw rather than an append.
        builder = new SpannableStringBuilder();
        // This getter can drop the oldest element as a side effect when the list is full.
        ArrayList<LocationObj> loc = MyDayApplication.myLocationManager.getmLocationData();
        for (LocationObj n : loc) {
            // Each line of an entry is inserted at the front in reverse, so an entry reads Date,
            // Lat, Lng, Radius, Address, separator; because each later entry also goes in front, a
            // list [A, B] shows B's block above A's.
            builder.insert(0, "\n");
            builder.insert(0, "-------------------------------");
            builder.insert(0, "Address: " + n.getmLocAddress());
            builder.insert(0, "\n");
            builder.insert(0, "Radius:  " + n.getChangedRadius() + "(" + n.isInRadius() + ")");
            builder.insert(0, "\n");
            builder.insert(0, "Lng:     " + n.getLongitude());
            builder.insert(0, "\n");
            builder.insert(0, "Lat:     " + n.getLatitude());
            builder.insert(0, "\n");
            builder.insert(0, "Date:    " + n.getmLocDate().toString());
        }
        tv.setText(builder);
    }

    private void log(String log) {
        // Prints the milliseconds since the previous log call; on the first call mLogTime is 0, so
        // the full epoch time is shown.
        Log.w("LOCATION_LIST_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }
}
