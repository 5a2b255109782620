/*
 * On each alarm broadcast, copies the driver and client code of every account in the login manager
 * into SimpleAccount objects and passes the list, possibly empty, to the location manager for
 * sending.
 */
package com.meltabex.mydaynewv.location.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.multilogin.Account;
import com.meltabex.mydaynewv.multilogin.MultipleLoginManager;
import com.meltabex.mydaynewv.multilogin.SimpleAccount;

import java.util.ArrayList;

/**
 * A simple {@link BroadcastReceiver} triggered by an alarm set by the
 * {@link BootReceiver}.
 */
public class TimerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		log("onReceive - call");
		ArrayList<SimpleAccount> simpleAccounts = new ArrayList<>();
		for (Account account: MultipleLoginManager.getInstance().getAccounts()){
			simpleAccounts.add(new SimpleAccount(account.driverCode, account.clientCode));
		}
		MyDayApplication.myLocationManager.sendTimerLocationToServer(simpleAccounts);
	}

	/**
	 * Logs the milliseconds since this instance's previous call; while mLogTime is still 0 the
	 * value is the whole current time in milliseconds.
	 */
	private void log(String log) {
		Log.d(this.getClass().getSimpleName(), " {"
				+ (System.currentTimeMillis() - mLogTime) + "} " + log);
		mLogTime = System.currentTimeMillis();
	}

	private long mLogTime;
}
