/*
 * Receives asynchronous storage read results: either the data found, or notice that nothing is
 * stored.
 */
package com.meltabex.mydaynewv.storage;

public interface StorageListener {

	public  void onDataStorageRcived(String type, Object data);
	public void dataNotFound(String key);
}
