/*
 * Shows a toast through the application context, so no activity is needed; isLong selects
 * LENGTH_LONG over LENGTH_SHORT.
 */
package com.meltabex.mydaynewv.utilitys;

import android.widget.Toast;

import com.meltabex.mydaynewv.activitys.MyDayApplication;

public class ToastUtil {

	public static void toster(String message, boolean isLong) {
		if (isLong)
			Toast.makeText(MyDayApplication.applicationContext, message, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(MyDayApplication.applicationContext, message, Toast.LENGTH_SHORT).show();
	}
	
}//end class
