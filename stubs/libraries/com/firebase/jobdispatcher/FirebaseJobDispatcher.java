// Stand-in for Firebase JobDispatcher: FirebaseJobDispatcher. mustSchedule starts the job's service
// on an AlarmManager alarm (repeating every window end for a recurring job); cancelAll cancels them.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;

public class FirebaseJobDispatcher {
    private static final ArrayList<PendingIntent> scheduled = new ArrayList<>();
    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * The policy and backoff arguments are ignored and an empty strategy comes back, unlike the
     * library, whose RetryStrategy keeps them.
     */
    public RetryStrategy newRetryStrategy(int policy, int initialBackoffSeconds, int maximumBackoffSeconds) {
        return new RetryStrategy();
    }

    public void mustSchedule(Job job) {
        Intent intent = new Intent(context, job.service).setAction(job.tag);
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long first = SystemClock.elapsedRealtime() + job.trigger.windowStart * 1000L;
        if (job.recurring) {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, job.trigger.windowEnd * 1000L, pi);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, pi);
        }
        synchronized (scheduled) {
            scheduled.add(pi);
        }
    }

    public void cancelAll() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        synchronized (scheduled) {
            for (PendingIntent pi : scheduled) am.cancel(pi);
            scheduled.clear();
        }
    }
}
