/*
 * Holds one process-wide FirebaseJobDispatcher and schedules the recurring job that runs
 * LocationJobService. initialize must run first: it builds the dispatcher on the Google Play
 * driver and cancels every job this app had already scheduled. Only after that can
 * startLocationCallsJobDis register the location job, since before initialize the dispatcher field
 * is still null.
 */
package com.meltabex.mydaynewv.location.job_dispatcher;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

public class JobDispatcherManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final JobDispatcherManager ourInstance = new JobDispatcherManager();

    public static JobDispatcherManager getInstance() {
        return ourInstance;
    }

    Context context;


    private JobDispatcherManager() {
    }

    private FirebaseJobDispatcher dispatcher;

    public FirebaseJobDispatcher getDispatcher() {
        return dispatcher;
    }


    public void initialize(Context context){

        this.context = context;
        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.cancelAll();
    }

    public void startLocationCallsJobDis(){
        // The fixed tag together with setReplaceCurrent means repeated calls replace the one
        // "LocationJobTag" job instead of adding copies. The trigger lets each run start anywhere
        // from 0 to 60 seconds into its window, and retry backoff ranges from 30 up to 300
        // seconds.
        Job myJob = dispatcher.newJobBuilder()
                .setService(LocationJobService.class)
                .setTag("LocationJobTag")
                .setRecurring(true)
                .setLifetime(2)
                .setTrigger(Trigger.executionWindow(0, 60))
                .setReplaceCurrent(true)
                .setRetryStrategy(dispatcher.newRetryStrategy(2, 30, 300))
                .setConstraints(2)
                .build();

        // mustSchedule throws rather than returning a result code when scheduling fails.
        dispatcher.mustSchedule(myJob);

    }
}
