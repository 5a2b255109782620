package com.meltabex.mydaynewv.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * One receiver for the discovery broadcasts it is registered for. Each goes to the current
 * listener: a found device with whether it is paired, the end of discovery, and a dropped link.
 */
public class BluetoothDiscoveryRciver extends BroadcastReceiver {

	private static BluetoothDiscoveryRciver instance;
	private RciverListener reciverListener;

	public static BluetoothDiscoveryRciver getInstance() {
		if (instance == null)
			instance = new BluetoothDiscoveryRciver();
		return instance;
	}

	public void setReciverListener(RciverListener reciverListener) {
		this.reciverListener = reciverListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.e("mydaylog", "discovery reciver " + action);
		if (reciverListener == null)
			return;
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			reciverListener.onDiveceFound(device.getBondState() == BluetoothDevice.BOND_BONDED, device);
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			reciverListener.onStopDiscovery();
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			reciverListener.onDisconnected();
		}
	}

	public interface RciverListener {

		public void onDiveceFound(boolean isPaird, BluetoothDevice bluetoothDevice);

		public void onStopDiscovery();

		public void onDisconnected();

	}
}
