package com.meltabex.mydaynewv.storage;

import android.content.Context;
import android.util.Log;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Writes one object over the private file fileName, as DriverProfile does. A list is copied here,
 * on the caller's thread, so changes made to it after start() do not reach the file. Writes and
 * reads of the storage threads take turns on one lock; their order is still the order they run.
 */
public class WriteToStorageThread extends Thread {

	private Context context;
	private Serializable toWrite;
	private String fileName;

	public WriteToStorageThread(Context context, Serializable toWrite, String fileName) {
		this.context = context;
		this.toWrite = toWrite instanceof ArrayList ? new ArrayList<>((ArrayList<?>) toWrite) : toWrite;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		synchronized (StorageManager.class) {
			try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
				oos.writeObject(toWrite);
			} catch (Exception e) {
				Log.e("storatelog", "write " + fileName + " failed: " + e.getMessage());
			}
		}
	}
}
