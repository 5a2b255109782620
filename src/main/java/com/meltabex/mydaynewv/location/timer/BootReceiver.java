package com.meltabex.mydaynewv.location.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.meltabex.mydaynewv.location.LocationUpdateService;
import com.meltabex.mydaynewv.location.job_dispatcher.JobDispatcherManager;

/**
 * Autostart timer alarm on device restart. will also restart the
 * {@link LocationUpdateService}.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a boot broadcast registers the timer alarm. Any other delivered action still starts
        // the service and the job below.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                log("onReceive BOOT_COMPLETED");
                registerTimerAlarm(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        log("startService");

        // This runs for every broadcast this receiver gets, not only after boot.
        context.startService(new Intent(context, LocationUpdateService.class));

    try {
        JobDispatcherManager.getInstance().initialize(context);
        JobDispatcherManager.getInstance().startLocationCallsJobDis();
    } catch (Exception e){
        e.printStackTrace();
    }

    }

    /**
     * Schedule a repeating alarm that will call
     * {@link TimerBroadcastReceiver#onReceive(Context, Intent)} every 5
     * minutes.
     *
     * @param ctx - the context
     */
    public void registerTimerAlarm(Context ctx) {

        log("registerTimerAlarm");

        // The timer should call the BroadcastReceiver after 5 seconds and then
        // repeat every 5 minutes
        Intent i = new Intent(ctx, TimerBroadcastReceiver.class);
        // Request code 111 and the same target give an equal PendingIntent each time, so
        // registering again replaces the earlier alarm rather than adding a second one.
        PendingIntent pintent = PendingIntent.getBroadcast(ctx, 111, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Elapsed-realtime time counts from boot, so it ignores wall-clock changes. The first fire
        // is 5000 ms from now, then every 300000 ms (5 * 60 * 1000).
        long firstTime = SystemClock.elapsedRealtime() + (5 * 1000); // add 5
        // seconds
        // to
        // the
        // current
        // time

        AlarmManager alarm = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        // Schedule the alarm!
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstTime, LocationUpdateService.FIVE_MIN, pintent);

    }

    private long mLogTime;

    /**
     * Logs the milliseconds since the previous log call. mLogTime starts at 0, so the first entry
     * shows full epoch milliseconds instead.
     */
    private void log(String log) {
        Log.d(this.getClass().getSimpleName(), " {"
                + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }

}
