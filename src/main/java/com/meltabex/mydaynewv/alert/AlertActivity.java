/*
 * Shows the alert screen with two actions: one sends a trip start for the received alert's trip,
 * and the other schedules the alert again through MyDayApplication.alertManager and closes the
 * screen. The alert is read from the launching intent after the buttons are wired. Because the
 * listeners read the field only at tap time, that order does no harm.
 */
package com.meltabex.mydaynewv.alert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.objects.Trip;

public class AlertActivity extends Activity {

    private Alert alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        handleActionButton();

        try {
            // If the intent has no extras, getExtras() returns null; the resulting exception is
            // caught and alert stays null.
            alert = (Alert) getIntent().getExtras().getSerializable("alert");
        } catch (Exception e) {
            e.printStackTrace();
        }

        initData();
    }

    public void handleActionButton() {
        LinearLayout startTrip = (LinearLayout) findViewById(R.id.start_trip);
        LinearLayout delay = (LinearLayout) findViewById(R.id.reject);

        // Unlike the other button, this action does not close the screen.
        startTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A screen opened by a push carries no alert, and so no trip to start.
                if (alert != null)
                    MyDayApplication.alertManager.startTrip(alert.getTrip());
            }
        });
        delay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The received alert is scheduled again; a screen opened by a push has none, and
                // schedules this sample alert instead.
                Alert alert = AlertActivity.this.alert;
                if (alert == null) {
                    alert = new Alert();
                    alert.setTitle("שלום חברה");
                    alert.setContent("בלה בלה בלה בלה בלה בלה בלה בלה בלה בלה בלה בלה בלה בלה בלה בלה הלב=");
                    Trip trip = new Trip();
                    trip.setTripDescription("תיאור עצבני");
                    alert.setTrip(trip);
                }
                // The new alarm fires after the manager's delay, and the screen then closes.
                MyDayApplication.alertManager.setAlarm(alert);
                finish();
            }
        });
    }

    public void initData() {
        TextView content = (TextView) findViewById(R.id.alertTxt);
        // The message is fixed text; the alert's own content is not shown.
        content.setText("איסוף מבית הספר הדרים, קריית מוצקין\nתחילת האיסוף בשעה 9:30");
    }

}
