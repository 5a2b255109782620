/*
 * Holds the storage keys and starts one new thread per read or write, passing the application
 * context, the file name and either the data or the listener. Read results arrive later through
 * the StorageListener.
 */
package com.meltabex.mydaynewv.storage;

import android.util.Log;

import com.meltabex.mydaynewv.activitys.MyDayApplication;

import java.io.Serializable;

public class StorageManager {

	public static String TRIPS_LIST = "trip_list";
	public static String STATIONS_AND_PASS = "Stations_and_pass";
	public static String OFF_LINE_TASKS = "Off_line_tasks";
	public static String TIME_OUT_BACKUP_TASKS = "TimeOut_backup_tasks";
	public static String ACTIVE_TRIPS = "Active_trips";



	

	private static StorageManager instance;
	private final String TAG = "storatelog";

	private StorageManager() { }

	public  static StorageManager getInstance(){
		if(instance == null){
			instance = new StorageManager();
		}
		return instance;
	}
	
	/**
	 * Drops the singleton so the next getInstance builds a new one.
	 */
	public  static void removeInstance(){
			instance = null;
	}

	public void readFromStorage(String fileName, StorageListener callbac){
		Log.d(TAG, fileName);
        new ReadFromStorageThread(MyDayApplication.applicationContext,fileName, callbac).start();
	}

	public void writeToStorage(String fileName, Serializable toWrite){
		Log.e(TAG, fileName);
        new WriteToStorageThread(MyDayApplication.applicationContext, toWrite, fileName).start();
	}


}
