/*
 * Runs a single background loop that sends the driver's current position while a driver profile
 * exists. With a positive report period it sends through MyDayApplication.updateDriverLocation and
 * then sleeps that many seconds. Otherwise it sleeps 5 seconds without sending, or 35 seconds when
 * there is no profile. getInstance builds the shared instance lazily. cancel clears the run flag
 * so the loop ends after its current sleep, and it drops the shared instance so a later
 * getInstance builds a new thread.
 */
package com.meltabex.mydaynewv.network;

import android.content.Context;
import android.util.Log;

import com.meltabex.mydaynewv.activitys.MyDayApplication;

public class LocationTransmitterThread extends Thread{

	private Context context;
	private static LocationTransmitterThread instance;
	/**
	 * Set true at construction and read at the top of each pass; cancel is the only code here that
	 * clears it.
	 */
	boolean run;


	private LocationTransmitterThread(Context context){
		log("LocationTransmitterThread con");
		this.context = context;
		this.run = true;
	}
	
	/**
	 * The context is used only by the call that creates the instance; later calls return the
	 * existing thread whatever they pass.
	 */
	public static LocationTransmitterThread getInstance(Context context){
		if(instance == null){
			log("LocationTransmitterThread getInstance");
			instance = new LocationTransmitterThread(context);
		}
		
		return instance;
	}
	
	@Override
	public void run() {
		super.run();
		log("LocationTransmitterThread run? " + run);

		while (run) {
			if (MyDayApplication.getCurrentDriverProfile() != null) {

				log("LocationTransmitterThread ReportLocationPeriod "+ MyDayApplication.getCurrentDriverProfile().getReportLocationPeriod());
				
				
				// A period of zero or less skips sending for this pass but still waits 5 seconds
				// before checking again.
				if(MyDayApplication.getCurrentDriverProfile().getReportLocationPeriod()>0)
					updateDriverLocation();

				try {
					log("LocationTransmitterThread run? " + run);
					// Example: a period of 30 gives 30 * 1000 = 30000 ms between reports; a period
					// of 0 keeps the 5000 ms default.
					int miliseconde = 5000;
					if (MyDayApplication.getCurrentDriverProfile().getReportLocationPeriod() > 0)
						miliseconde = MyDayApplication
								.getCurrentDriverProfile()
								.getReportLocationPeriod() * 1000;
					sleep(miliseconde);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// With no driver profile nothing is sent, and the profile is checked again
					// after 35 seconds.
					sleep(35000);
				} catch (Exception e) {

				}
			}
		}
	}
	
	/**
	 * Sends only when network access is reported and a location is known; the profile's external
	 * code goes with the latitude and longitude.
	 */
	private synchronized void updateDriverLocation() {
			log("updateDriverLocation");
			log("updateDriverLocation networkAccess "+MyDayApplication.networkAccess(context));
			if (MyDayApplication.networkAccess(context)) {
				if (MyDayApplication.getCurrentLocation() != null) {
					log("updateDriverLocation getCurrentLocation()"+MyDayApplication.getCurrentLocation());
					Log.e("networklog", "update driver location " + MyDayApplication.getCurrentLocation().getLatitude() +","+MyDayApplication.getCurrentLocation().getLongitude());
					MyDayApplication.updateDriverLocation(MyDayApplication.getCurrentDriverProfile().getExternalCode(),
							MyDayApplication.getCurrentLocation().getLatitude(),
							MyDayApplication.getCurrentLocation().getLongitude());
				} else
					Log.e("networklog", " no update driver location ");
			}
		
	}

	public synchronized void cancel(){
		run = false;
		log("updateDriverLocation cancel isAlive? " + isAlive());
		// The shared instance is cleared only while the thread is alive, so cancelling a thread
		// that was never started or has ended keeps it.
		if (isAlive()) {
			instance = null;
		}
	}
	
	private static long mLogTime;
	/**
	 * Each line shows the milliseconds since the previous log call: a call at 1250 after one at
	 * 1000 prints {250}. The first call measures from 0, so it prints the full clock value.
	 */
	private static void log(String log) {
		Log.i("MY_LOCATION_TAG", " {" + (System.currentTimeMillis() - mLogTime)+ "} " + log);
		mLogTime = System.currentTimeMillis();
	}
}
