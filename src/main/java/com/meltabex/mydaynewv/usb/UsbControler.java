/*
 * Holds a single USB serial connection in static fields shared by every caller. The intended order
 * is init, which finds drivers and picks the first, then isNeedPermision or askUsbPermision when
 * needed, then connect, which opens the device and its first port. After that, read starts a
 * UsbReadThread on that port and stopReading ends it. clean resets all state, and init calls it
 * first, so a repeated init drops any old port and thread.
 */
package com.meltabex.mydaynewv.usb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class UsbControler {
	public static Activity activity;
	public static UsbManager manager;
	public static UsbDeviceConnection connection;
	public static List<UsbSerialDriver> availableDrivers;
	public static UsbSerialDriver driver;
	public static UsbReadThread readThread;
	
	public static boolean isReading = false;
	public static UsbSerialPort port;
	
	public static void init(Activity activity){
		// Clearing first closes a previous port and cancels its reader before the fields are
		// replaced.
		clean();
		UsbControler.activity = activity;
		manager = (UsbManager) activity.getSystemService(Activity.USB_SERVICE);
		availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
		if(availableDrivers != null && !availableDrivers.isEmpty()){
			// When no driver is found, driver stays null from clean() and isAlive() returns false.
			driver = availableDrivers.get(0);
		}
	}
	
	public static boolean isAlive(){
		return (manager != null && driver != null);
	}
	public static boolean isConnect(){
		return (connection != null && port != null);
	}
	
	/**
	 * check if need premision to use usb 
	 * @return true if permission must be requested before using the device;
	 */
	@SuppressLint("NewApi")
	public static boolean isNeedPermision(){
		// Also false when init found nothing, so false alone does not mean the device is usable.
		return ( manager != null && driver != null && !manager.hasPermission(driver.getDevice()));
	}
	
	@SuppressLint("NewApi")
	public static void askUsbPermision(BroadcastReceiver br){
		if(manager != null){
			// The result comes back as a broadcast with ACTION_USB_PERMISSION, which the receiver
			// registered below with the same action catches.
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			activity.registerReceiver(br, filter);
			manager.requestPermission(availableDrivers.get(0).getDevice(), mPermissionIntent);
		}
	}
	
	@SuppressLint("NewApi")
	public static void connect(){
		// Only manager is checked here, so call this only when isAlive() is true.
		if(manager != null){
			// If the device or its port cannot be opened, connection and port are left unset and
			// isConnect() stays false.
			connection = manager.openDevice(driver.getDevice());
			if(connection != null){
				port = driver.getPorts().get(0);
				try{
					port.open(connection);					
				}catch (Exception e){
					Log.d("usblibrarylog", "open ex");
					e.printStackTrace();
					connection.close();
					connection = null;
					port = null;
				}
			}
		}
	}
	
	public static void read(OnUsbDataReceived callback){
		// While a reader runs, further calls are ignored, including ones with a different
		// callback; a reader left over from stopReading is cancelled before the new one starts.
		if(!isReading){
			if(readThread != null)
				readThread.cancel();
			readThread = new UsbReadThread(activity, callback);
			isReading = true;
			readThread.start();
		}
	}
	
	public static void stopReading(){
		// cancel() only clears a flag, so the thread ends after its current read returns, up to
		// its 1000 ms timeout.
		if(isReading){
			isReading = false;
			if(readThread != null){
				readThread.cancel();
			}
		}
	}
	
	public static void clean(){
		manager = null;
		activity = null;
		connection = null;
		availableDrivers = null;
		driver = null;
		if(readThread != null) readThread.cancel();
		readThread = null;
		isReading = false;
		// A failing close is ignored, and port is cleared either way.
		if(port != null){
			try {
				port.close();
			} catch (IOException e) {
			}
		}
		port = null;
	}
	
	public interface OnUsbDataReceived{
		public abstract void onUsbDataReceived(int length, String data);
	}
	
	public final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
}
