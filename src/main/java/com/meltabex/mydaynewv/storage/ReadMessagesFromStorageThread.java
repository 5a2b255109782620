package com.meltabex.mydaynewv.storage;

import android.content.Context;

import com.meltabex.mydaynewv.objects.HistoryMassage;

import java.util.ArrayList;

/**
 * Reads one message history list, keyed by its type, on the main thread. With no stored file
 * (a fresh install) or an unreadable one, the listener gets an empty list, not dataNotFound.
 */
public class ReadMessagesFromStorageThread extends ReadFromStorageThread {

	public ReadMessagesFromStorageThread(Context context, final String type, final StorageListener listener) {
		super(context, type, new StorageListener() {
			@Override
			public void onDataStorageRcived(String key, Object data) {
				listener.onDataStorageRcived(type, data);
			}

			@Override
			public void dataNotFound(String key) {
				listener.onDataStorageRcived(type, new ArrayList<HistoryMassage>());
			}
		});
	}
}
