/*
 * Schedules alert alarms and sends trip start requests, keeping one instance whose plain fields
 * are stored as JSON in shared preferences. getInstance restores that instance and sets the
 * preferences handle, and save writes it back, so getInstance must run before save. setAlarm hands
 * the alert to AlarmReceiver through a wake-up alarm.
 */
package com.meltabex.mydaynewv.alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.alarm.AlarmReceiver;
import com.meltabex.mydaynewv.fragments.TripScreenFragment;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.Trip;

import java.util.ConcurrentModificationException;

public class AlertManager {

    private static AlertManager instance;
    /**
     * Static, so Gson leaves this field and instance out of the saved JSON; only mLogTime,
     * keepAliveMill, awake and delay are stored.
     */
    private static SharedPreferences sharedPref;
    private long mLogTime;
    public static final String CLASS_NAME = "AlertManager";

    public long keepAliveMill;
    public boolean awake;
    /**
     * 300000 minus 240000 gives 60000 ms, so an alarm set now fires one minute later.
     */
    public long delay = 300000-240000;


    public void setAlarm(Alert alert) {
        log("setAlarm + " + alert);
        Intent intent = new Intent(MyDayApplication.applicationContext, AlarmReceiver.class);
        // Add extra
        intent.putExtra("alert", alert);

        AlarmManager am = (AlarmManager) MyDayApplication.applicationContext.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time and
        // updates its extras, so each call replaces any earlier pending alert alarm.
        PendingIntent pi = PendingIntent.getBroadcast(MyDayApplication.applicationContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startTrip(Trip trip) {
        // Sends the START status with 0.0 for both numeric arguments and empty strings for the
        // rest.
        String url = URLBuilder.getSendTripStatusUrl(trip.getTripCode(), TripScreenFragment.START, 0.0, 0.0, "", "", "");
        new RequestTask(MyDayApplication.applicationContext, url, RequestTypes.SEND_TRIP_STATUS_REQUEST, null).execute();
    }

    public static AlertManager getInstance() {
        if (instance == null) {
            Gson gson = new Gson();
            sharedPref = MyDayApplication.applicationContext.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
            // An empty stored string makes Gson return null, which falls through to a new
            // instance.
            instance = gson.fromJson(sharedPref.getString(CLASS_NAME, ""), AlertManager.class);
            if (instance == null) {
                instance = new AlertManager();
            }
        }
        return instance;
    }

    public void save() {
        Gson gson = new Gson();
        try {
            String json = gson.toJson(this);
            Log.i(CLASS_NAME, "save: " + json);
            sharedPref.edit().putString(CLASS_NAME, json).commit();
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    private void log(String log) {
        Log.w("ALERT_MANAGER_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }

}
