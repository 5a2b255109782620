package com.meltabex.mydaynewv.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ObjectInputStream;

/**
 * Reads the object in the private file fileName and hands it to the listener on the main thread
 * with fileName as the key. A missing or unreadable file gives dataNotFound(fileName).
 */
public class ReadFromStorageThread extends Thread {

	private Context context;
	private String fileName;
	private StorageListener listener;

	public ReadFromStorageThread(Context context, String fileName, StorageListener listener) {
		this.context = context;
		this.fileName = fileName;
		this.listener = listener;
	}

	@Override
	public void run() {
		Object data = null;
		boolean found = false;
		synchronized (StorageManager.class) {
			try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput(fileName))) {
				data = ois.readObject();
				found = true;
			} catch (Exception e) {
				Log.e("storatelog", "read " + fileName + " failed: " + e.getMessage());
			}
		}
		final Object result = data;
		final boolean isFound = found;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isFound)
					listener.onDataStorageRcived(fileName, result);
				else
					listener.dataNotFound(fileName);
			}
		});
	}
}
