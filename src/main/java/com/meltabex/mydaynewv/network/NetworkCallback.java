/*
 * Receives a request's outcome: the response text, a null response, or the exception the request
 * threw.
 */
package com.meltabex.mydaynewv.network;

import android.content.Context;

public interface NetworkCallback {

	public void onDataRecived(Context context, String data);
	public void onResponseError(Context context);
	public void onRequestError(Context context,Exception e);
	
}
