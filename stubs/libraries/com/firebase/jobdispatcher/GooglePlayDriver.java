// Stand-in for Firebase JobDispatcher: GooglePlayDriver. Jobs here run on Android's AlarmManager,
// so the driver only carries the context to schedule with.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
