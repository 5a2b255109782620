// Stand-in for Firebase JobDispatcher: JobParameters, the run of a job handed to JobService.onStartJob.
package com.firebase.jobdispatcher;

public class JobParameters {
    final int startId;

    JobParameters(int startId) {
        this.startId = startId;
    }
}
