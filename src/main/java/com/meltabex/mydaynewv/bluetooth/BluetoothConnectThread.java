package com.meltabex.mydaynewv.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;

/**
 * Opens an RFCOMM client connection to one device on its own thread and reports the result through
 * ConnectionListener. A Thread can be started only once, so each instance makes at most one
 * attempt.
 */
public class BluetoothConnectThread extends Thread {

	private final BluetoothSocket mmSocket;
	private BluetoothDevice mmDevice;
	private BluetoothAdapter bluetoothAdapter;
	private Context context;
	private ConnectionListener connectionListener;

	public interface ConnectionListener {
		public void onConnectionEstablish(BluetoothSocket soket);

		public void onConnectionError(Exception e);

		public void onConnectionFeiled(Exception e);

		public void onConnectionClosed();
	}

	public BluetoothConnectThread(Context context, BluetoothAdapter adapter,
			BluetoothDevice device, ConnectionListener connectionListener) {
		this.context = context;
		this.bluetoothAdapter = adapter;
		this.connectionListener = connectionListener;
		BluetoothSocket tmp = null;
		mmDevice = device;

		// Get a BluetoothSocket to connect with the given BluetoothDevice
		try {
			// If socket creation throws, onConnectionError fires here on the caller's thread, and
			// mmSocket stays null.
			tmp = mmDevice.createRfcommSocketToServiceRecord(BluetoothManager.CONNECTION_UUID);
		} catch (IOException e) {
			connectionListener.onConnectionError(e);
		}
		mmSocket = tmp;
	}

	/**
	 * Discovery is cancelled first because a running inquiry slows down an RFCOMM connect.
	 */
	public void run() {
		// Cancel discovery before connecting
		bluetoothAdapter.cancelDiscovery();
		// Without a socket there is nothing to connect; the constructor reported the error.
		if (mmSocket == null) {
			return;
		}
		
		try {
			// Connect the device through the socket. This will block
			// until it succeeds or throws an exception
			mmSocket.connect();
			// On success the open socket is handed to the listener; this thread neither reads from
			// it nor closes it.
			connectionListener.onConnectionEstablish(mmSocket);
		} catch (IOException connectException) {

			// Unable to connect; close the socket and get out
			try {
				mmSocket.close();
			} catch (IOException closeException) {
			} finally {
				// Reported in finally so the error still arrives when closing the failed socket
				// also throws.
				connectionListener.onConnectionError(connectException);
			}
			return;
		}

	}

	/** Will cancel an in-progress connection, and close the socket */
	public void cancel() {
		try {
			if (mmSocket != null) {
				mmSocket.close();
			}
		} catch (IOException e) {
		} finally {
			// Fires on every cancel, even when no connection was made or close threw.
			connectionListener.onConnectionClosed();
		}
	}
}
