package com.meltabex.mydaynewv.storage;

import android.content.Context;

import com.meltabex.mydaynewv.objects.HistoryMassage;

import java.util.ArrayList;

/**
 * Writes a copy of one message history list to the private file named by its type.
 */
public class WriteMessagesToStorageThread extends WriteToStorageThread {

	public WriteMessagesToStorageThread(Context context, ArrayList<HistoryMassage> messages, String type) {
		super(context, messages, type);
	}
}
