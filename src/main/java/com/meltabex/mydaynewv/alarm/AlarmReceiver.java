/*
 * Turns an alarm broadcast into the alert screen, forwarding the "alert" extra that
 * AlertManager.setAlarm attached.
 */
package com.meltabex.mydaynewv.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myActivity = new Intent();
        myActivity.setClassName("com.tallato.MyWay", "com.meltabex.mydaynewv.alert.AlertActivity");
        // NEW_TASK is needed because the activity is started from a receiver's context rather than
        // from an activity.
        myActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            myActivity.putExtra("alert", intent.getSerializableExtra("alert"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.startActivity(myActivity);
    }
}
