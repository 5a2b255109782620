package com.meltabex.mydaynewv.alert;

import com.meltabex.mydaynewv.objects.Trip;

import java.io.Serializable;

/**
 * A trip alert, carried as an intent extra from AlertManager through AlarmReceiver to
 * AlertActivity.
 */
public class Alert implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String content;
    private Trip trip;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }
}
