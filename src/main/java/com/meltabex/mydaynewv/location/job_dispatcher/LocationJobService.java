/*
 * Job body scheduled by JobDispatcherManager: each run asks the application's location manager to
 * send its queued calls and then reports itself finished.
 */
package com.meltabex.mydaynewv.location.job_dispatcher;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.meltabex.mydaynewv.activitys.MyDayApplication;

public class LocationJobService extends JobService {

    private long mLogTime;

    @Override
    public boolean onStartJob(JobParameters job) {

        log("onStartJob");

        MyDayApplication.myLocationManager.sendCallsToServer();

        // Marks this run done with no reschedule; returning false as well tells the dispatcher
        // that no work is still pending.
        jobFinished(job, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        log("onStopJob");
        // Returning false means a stopped run is not retried.
        return false;
    }


    private void log(String log){
        // Prints the milliseconds since the previous log call; on the first call mLogTime is 0, so
        // it measures from the epoch.
        Log.d(this.getClass().getSimpleName(), " {" + (System.currentTimeMillis() - mLogTime) + "} " +log);
        mLogTime = System.currentTimeMillis();
    }
}
