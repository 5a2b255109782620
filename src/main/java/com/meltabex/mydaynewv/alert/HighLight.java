/*
 * Gives views press feedback: each view's alpha drops to 0.6 while a touch is down or moving, and
 * returns to 1 on any other action, such as lift or cancel.
 */
package com.meltabex.mydaynewv.alert;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class HighLight {
    public static void  set(View... views) {
        for (View view : views) {
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        view.setAlpha(0.6f);
                    } else {
                        view.setAlpha(1f);
                    }
                    // Returning false leaves the event unconsumed, so the view's own click
                    // handling still runs.
                    return false;
                }
            });
        }
    }
}
