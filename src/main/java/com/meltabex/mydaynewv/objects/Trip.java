/*
 * Models one scheduled trip as a Serializable bean that keeps its date and times as text and
 * derives from them what screens and report logic need. The date and the start or end time strings
 * are joined and parsed into epoch millis, and an end that falls before the start is pushed to the
 * next day. The status code picks a display color. tripReportValidation compares the current clock
 * with those millis and the current driver profile's minute windows to decide whether a start or
 * finish report may be sent, and isTimeOutOffBounds decides the cases that fall outside the
 * window.
 */
package com.meltabex.mydaynewv.objects;

import android.app.AlarmManager;
import android.graphics.Color;
import android.util.Log;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.utilitys.LinkingUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Trip implements Serializable {

    private String tripCode;
    private String accName;
    private String startTime;
    private String endTime;
    private String tripDescription;
    private int tripStatus;
    private int passengersCount;
    private String longRemarks;
    private String shorteRemarks;
    /**
     * Expected as yyyy-MM-dd, because getStartTimeInMillis and getEndTimeInMillis join it to the
     * HH:mm time with an underscore before parsing.
     */
    private String tripDate;
    private String depratmentName;
    /**
     * Epoch millis of when the start was reported; a value of 0 or less means none, and
     * tripReportValidation then skips the two-minute finish guard.
     */
    private long reportStartTime;

    private static final long HOURE_IN_MILLIS = 60 * 60 * 1000;
    /**
     * Turns the driver profile's minute counts into millis, for example 10 minutes into 600000.
     */
    private static final long MINUTE_IN_MILLIS = 60 * 1000;

    private static final long serialVersionUID = 1L;

    public Trip() {
        super();
    }

    /**
     * Sets every field except the department name and report start time, which stay null and 0
     * until their setters run.
     */
    public Trip(String tripCode, String accName, String startTime,
                String endTime, String tripDescription, int tripStatus,
                int passengersCount, String longRemarks, String shorteRemarks, String tripDate) {
        super();
        this.tripCode = tripCode;
        this.accName = accName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.tripDescription = tripDescription;
        this.tripStatus = tripStatus;
        this.passengersCount = passengersCount;
        this.longRemarks = longRemarks;
        this.shorteRemarks = shorteRemarks;
        this.tripDate = tripDate;
    }


    public String getTripCode() {
        return tripCode;
    }

    public void setTripCode(String tripCode) {
        this.tripCode = tripCode;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTripDescription() {
        return tripDescription;
    }

    public void setTripDescription(String tripDescription) {
        this.tripDescription = tripDescription;
    }

    public int getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(int tripStatus) {
        this.tripStatus = tripStatus;
    }

    public int getPassengersCount() {
        return passengersCount;
    }

    public void setPassengersCount(int passengersCount) {
        this.passengersCount = passengersCount;
    }

    public String getLongRemarks() {
        // Returns the stored text after LinkingUtil.addDillimitersToNumbersInText, so the value
        // read back can differ from what setLongRemarks stored; getShorteRemarks does the same.
        return LinkingUtil.addDillimitersToNumbersInText(longRemarks);
    }

    public void setLongRemarks(String longRemarks) {
        this.longRemarks = longRemarks;
    }

    public String getShorteRemarks() {
        return LinkingUtil.addDillimitersToNumbersInText(shorteRemarks);
    }

    public void setShorteRemarks(String shorteRemarks) {
        this.shorteRemarks = shorteRemarks;
    }


    public String getTripDate() {
        return tripDate;
    }

    public String getDepratmentName() {
        return depratmentName;
    }

    public void setDepratmentName(String departmentName) {
        this.depratmentName = departmentName;
    }

    public void setTripDate(String tripDate) {
        this.tripDate = tripDate;
    }


    public long getReportStartTime() {
        return reportStartTime;
    }

    public void setReportStartTime(long reportStartTime) {
        this.reportStartTime = reportStartTime;
    }

    /**
     * Maps the status code to a Color constant; any code not listed keeps black, and 0, the value
     * of both out-of-time states, shows blue.
     */
    public int getTripColor() {
        int trip_color = Color.BLACK;
        switch (tripStatus) {
            case TripState.STATE_OK_BUT_NOT_START:
                trip_color = Color.BLACK;
                break;
            case TripState.STATE_MISSING:
                trip_color = Color.GRAY;
                break;

            case TripState.STATE_FINISH:
                trip_color = Color.GREEN;
                break;
            case TripState.STATE_NOT_OK:
                trip_color = Color.RED;
                break;
            case TripState.STATE_START:
            case TripState.STATE_FINISH_OUT_OF_TIME:
                trip_color = Color.BLUE;
        }
        return trip_color;
    }

    @Override
    public String toString() {
        return "Trip [tripCode=" + tripCode + ", accName=" + accName
                + ", startTime=" + startTime + ", endTime=" + endTime
                + ", tripDescription=" + tripDescription + ", tripStatus="
                + tripStatus + ", passengersCount=" + passengersCount
                + ", longRemarks=" + longRemarks + ", shorteRemrks="
                + shorteRemarks + ", tripDate=" + tripDate + "]";
    }

    /**
     * Parses tripDate and startTime as one local-time string, such as date_08:30 under the pattern
     * yyyy-MM-dd_HH:mm; text that does not parse gives the current time instead.
     */
    public long getStartTimeInMillis() {
        String dateString = getTripDate() + "_" + getStartTime();

        return getMillisOfParsingDateString("yyyy-MM-dd_HH:mm", dateString);
    }


    public long getEndTimeInMillis() {
        String dateString = getTripDate() + "_" + getEndTime();

        long tempEndTime = getMillisOfParsingDateString("yyyy-MM-dd_HH:mm", dateString);

        //if long trip to the next day of trip was created extra day
        if (this.getStartTimeInMillis() > tempEndTime) {
            // Adds 86400000 ms when the end parses earlier than the start, so a trip from 22:00 to
            // 01:00 ends 3 hours after it begins instead of 21 hours before.
            tempEndTime = tempEndTime + AlarmManager.INTERVAL_DAY;
        }
        return tempEndTime;
    }


    /**
     * Builds a new SimpleDateFormat on each call, so it uses the default locale and time zone and
     * shares no formatter state between threads.
     */
    public static long getMillisOfParsingDateString(String fromformat, String date) {

        DateFormat formatter;
        Date testPoint = null;


        formatter = new SimpleDateFormat(fromformat);

        try {
            testPoint = formatter.parse(date);

        } catch (ParseException e) {
            // unparsable dates fall back to the current time below
        }
        if (testPoint == null) {
            return Calendar.getInstance().getTimeInMillis();
        }
        return testPoint.getTime();
    }


    /**
     * Returns whether a report with the given status may be sent now. STATE_OK_BUT_NOT_START is
     * checked against the start time, STATE_START against the end time and the gap since the start
     * report, and any other status is refused. Inside the window the answer is true; outside it,
     * the answer comes from isTimeOutOffBounds.
     */
    public static boolean tripReportValidation(Trip trip, int status) {
        boolean isValid;
        if (status == TripState.STATE_OK_BUT_NOT_START) { //validation for time before report start

            long currentTime = Calendar.getInstance().getTimeInMillis();
            long tripStartDate = trip.getStartTimeInMillis();

            Log.i("tripValidationLog", "status start");
            Log.d("tripValidationLog", "currentTime = " + currentTime);
            Log.d("tripValidationLog", "tripStartDate = " + tripStartDate);
            Log.d("tripValidationLog", "range = " + (currentTime - tripStartDate));
            //check range of minutes befor  and after

            //checks if we hage range minutes  to report before or after
            if (currentTime >= tripStartDate) { //current time is after trip supose to start
                Log.e("tripValidationLog", "currentTime is after trip start time");
                Log.e("tripValidationLog", "extra = " + (MyDayApplication.getCurrentDriverProfile().getMinAfterStart() * MINUTE_IN_MILLIS));
                // Late start: with minAfterStart 10 and an 08:00 start, a report at 08:05 passes
                // and one at 08:15 falls to isTimeOutOffBounds.
                if (currentTime - (MyDayApplication.getCurrentDriverProfile().getMinAfterStart() * MINUTE_IN_MILLIS) > tripStartDate) {
                    isValid = isTimeOutOffBounds(tripStartDate, status);
                } else {
                    isValid = true;
                }
            } else {    //current time is befor trip supose to start
                Log.e("tripValidationLog", "currentTime is befor trip start time");
                // Early start: with minBeforStart 15 and an 08:00 start, a report at 07:50 passes
                // because 07:50 plus 15 minutes is not before 08:00, while 07:40 falls to
                // isTimeOutOffBounds.
                if (currentTime + (MyDayApplication.getCurrentDriverProfile().getMinBeforStart() * MINUTE_IN_MILLIS) < tripStartDate) {
                    isValid = isTimeOutOffBounds(tripStartDate, status);
                } else {
                    isValid = true;
                }
            }


        } else if (status == TripState.STATE_START) {//validation for time before report end

            long currentTime = Calendar.getInstance().getTimeInMillis();
            long tripEndTime = trip.getEndTimeInMillis();

            Log.i("tripValidationLog", "status end");
            Log.d("tripValidationLog", "currentTime = " + currentTime);
            Log.d("tripValidationLog", "tripStartDate = " + tripEndTime);
            Log.d("tripValidationLog", "range = " + (currentTime - tripEndTime));

            //checks if we hage range minutes  to report before or after
            if (trip.getReportStartTime() > 0 && trip.getReportStartTime() + (2 * MINUTE_IN_MILLIS) >= currentTime) {
                Log.e("tripValidationLog", "can not report finish after start without range");
                isValid = false;
            } else if (currentTime >= tripEndTime) { //current time is after trip supose to end
                Log.e("tripValidationLog", "currentTime is after trip finish time");
                // Uses the same window logic as the start, with the profile's minAfterEnd and
                // minBeforEnd measured against the end millis, which may already be shifted to the
                // next day.
                if (currentTime - (MyDayApplication.getCurrentDriverProfile().getMinAfterEnd() * MINUTE_IN_MILLIS) > tripEndTime) {
                    isValid = isTimeOutOffBounds(tripEndTime, status);
                } else {
                    isValid = true;
                }

            } else {     //current time is before trip supose to end
                Log.e("tripValidationLog", "currentTime is befor trip end time " + MyDayApplication.getCurrentDriverProfile().getMinBeforEnd());
                if (currentTime + (MyDayApplication.getCurrentDriverProfile().getMinBeforEnd() * MINUTE_IN_MILLIS) < tripEndTime) {
                    isValid = isTimeOutOffBounds(tripEndTime, status);
                } else {
                    isValid = true;
                }
            }
        } else {
            // Statuses other than STATE_OK_BUT_NOT_START and STATE_START are never valid to
            // report.
            isValid = false;
        }

        return isValid;
    }


    /**
     * Reads the hour and minute of the given millis in the default time zone and returns true only
     * near midnight: 00:00 to 00:02 for a start check, and 23:58 to 23:59 for any other status.
     */
    private static boolean isTimeOutOffBounds(long milis, int status) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milis);
        int houre = cal.get(Calendar.HOUR_OF_DAY);

        //chacks if the we time is after midnit to edd this day
        boolean isOutSideBounds = false;
        if (status == Trip.TripState.STATE_OK_BUT_NOT_START) {
            if (houre == 0 || houre == 24) {
                int min = cal.get(Calendar.MINUTE);
                if (min <= 2) {
                    isOutSideBounds = true;
                }
            }
        } else {
            if (houre == 23 && cal.get(Calendar.MINUTE) >= 58) {
                isOutSideBounds = true;
            }
        }

        return isOutSideBounds;
    }

    /**
     * Status codes stored in tripStatus and compared by getTripColor and tripReportValidation.
     */
    public static class TripState {
        //STATE_NOT_OK is when posting trip after time OUT
        public static final int STATE_NOT_OK = 1;
        //STATE_OK_BUT_NOT_START is when posting trip and not inSpot and not after time OUT
        public static final int STATE_OK_BUT_NOT_START = 2;
        //STATE_FINISH is when posting trip after Start and still befor Finish Time
        public static final int STATE_FINISH = 4;
        //STATE_START is when posting trip InSpot and not after time OUT or 5 min before End time
        public static final int STATE_START = 3;
        //STATE_FINISH_OUT_OF_TIME is when posting trip after Start but still before end time
        public static final int STATE_FINISH_OUT_OF_TIME = 0;
        /**
         * getTripColor shows this state in gray.
         */
        public static final int STATE_MISSING = 5;
        //STATE_START_OUT_OF_TIME is when posting trip InSpot and after time OUT
        public static final int STATE_START_OUT_OF_TIME = 0;
    }


}
