/*
 * Keeps one process-wide manager that starts device discovery, launches a connect thread for a
 * chosen card reader and starts a reader thread on a connected socket. The connection state is
 * shared through MyDayApplication: connectToCardReder sets it to connecting before the thread
 * starts, and disconnection and destroyBluetoothCommonication set it to disconnected.
 * startReadingData takes a socket, such as the one the connect thread hands to its listener's
 * onConnectionEstablish.
 */
package com.meltabex.mydaynewv.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MyDayApplication;

import java.util.UUID;

public class BluetoothManager {

	/**
	 * Bluetooth connection states
	 * 
	 */
	public static enum BluetoothState {
		STATE_CONNECTED, STATE_DICONNECTED, STATE_CONNECTING, STATE_READING, STATE_UNREADING
	}

	// constants
	public static UUID CONNECTION_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothConnectThread connectThread;
	private BluetoothReadThread readThread;
	private static BluetoothManager bluetoothManager;

	private BluetoothManager(Context context, BluetoothAdapter bluetoothAdapter) {
		this.context = context;
		this.bluetoothAdapter = bluetoothAdapter;
	}

	/**
	 * Only the first call's context and adapter are kept; later calls return the same manager and
	 * ignore their arguments.
	 */
	public static BluetoothManager getInstance(Context context,
			BluetoothAdapter bluetoothAdapter) {
		if (bluetoothManager == null) {
			bluetoothManager = new BluetoothManager(context, bluetoothAdapter);
		}
		return bluetoothManager;
	}

	public void startDiscobery() {
		Log.i("mydaylog", "start discovery");
		// Running discovery is cancelled and then restarted only while the card reader is on.
		// Otherwise startDiscovery is called on a running scan as it is.
		if (MyDayApplication.getSettings().isCardRederOn() && bluetoothAdapter != null
				&& bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
	}

	public void connectToCardReder(BluetoothDevice device,
			BluetoothConnectThread.ConnectionListener connectionListener) {
		if (!MyDayApplication.getSettings().isCardRederOn()) {
			Toast.makeText(context, context.getString(R.string.card_reder_is_off), Toast.LENGTH_LONG).show();
		} else {
			// When already connected, the call does nothing and starts no thread.
			if (MyDayApplication.getBluetoothState() != BluetoothState.STATE_CONNECTED) {
				// A still-running earlier attempt is cancelled, which also fires its listener's
				// onConnectionClosed.
				if (connectThread != null && connectThread.isAlive()) {
					connectThread.cancel();
					connectThread = null;
				}
				// Set before the thread is made, so neither a quick connection's state nor a socket
				// error reported by its constructor is overwritten.
				MyDayApplication.setBluetoothState(BluetoothState.STATE_CONNECTING);
				connectThread = new BluetoothConnectThread(context,
						bluetoothAdapter, device, connectionListener);
				connectThread.start();
			}
		}	
	}

	public synchronized void startReadingData(BluetoothSocket soket,
			BluetoothReadThread.ReadListener readListener) {

		// getInstance reuses a live reader and ignores this socket; a new reader is built only
		// after cancel has cleared the singleton. setReadListener then sends the reused reader's
		// events to the new listener.
		readThread = BluetoothReadThread.getInstance(context, soket,
				readListener);
		readThread.setReadListener(readListener);
		// A thread can be started only once, so a reader that is already running is left alone.
		if (!readThread.isAlive()) {
			readThread.start();
		}
	}

	/**
	 * Only the connect thread is cancelled here, so a running reader keeps reading. The state
	 * changes only if a connect thread existed.
	 */
	public synchronized void disconnection() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
			MyDayApplication.setBluetoothState(BluetoothState.STATE_DICONNECTED);
		}
	}

	/**
	 * The field stays set, but cancel clears the singleton, so the next startReadingData builds a
	 * new reader.
	 */
	public synchronized void stopReading() {
		if (readThread != null && readThread.isAlive()) {
			readThread.cancel();
		}
	}

	public synchronized void destroyBluetoothCommonication() {
		if(readThread != null && readThread.isAlive()){
			readThread.cancel();
			readThread = null;
		}
		if(connectThread != null){		
			connectThread.cancel();
			connectThread = null;
			MyDayApplication.setBluetoothState(BluetoothState.STATE_DICONNECTED);
		}
	}
}
