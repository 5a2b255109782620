package com.meltabex.mydaynewv.usb;

import android.app.Activity;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.meltabex.mydaynewv.usb.UsbControler.OnUsbDataReceived;

import java.io.IOException;

/**
 * Reads from UsbControler.port until cancel() is called or the port fails, and posts each
 * non-blank chunk to the callback on the UI thread.
 */
public class UsbReadThread extends Thread {
	private Activity activity;
	private OnUsbDataReceived callback;
	
	// Set here, not in run(), so a cancel() made before the thread runs still holds.
	private volatile boolean run = true;
	
	public UsbReadThread(Activity activity, OnUsbDataReceived callback){
		this.callback = callback;
		this.activity = activity;
	}
	@Override
	public void run() {
		super.run();
		while(run){
			try {
				// Line settings are 115200 baud, 8 data bits, 1 stop bit and even parity. They are
				// applied again on every pass.
				UsbControler.port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN);
				byte read[] = new byte[1000];
				int cnt = UsbControler.port.read(read, 1000);
				// Only the cnt bytes read are decoded; each chunk keeps its own text and length
				// for the posted runnable, whatever the next read brings.
				final String data = new String(read, 0, cnt, "UTF-8");
				final int lenght = data.length();
				Log.d("usblibrarylog", "Read " + cnt + " bytes. --- data = " + data.trim());
				if(activity != null){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!data.trim().isEmpty() && callback != null){
								callback.onUsbDataReceived(lenght, data);
							}
						}
					});
				}else{
					// Without an activity there is nowhere to post, so the loop ends.
					break;
				}
			} catch (IOException e) {
				// The port failed or was closed: reading ends here; the next card screen starts it
				// again.
				break;
			}
		}
	}
	
	public void cancel(){
		// This only clears the flag. The loop ends after the current read returns, which takes up
		// to 1000 ms.
		run = false;
	}

}
