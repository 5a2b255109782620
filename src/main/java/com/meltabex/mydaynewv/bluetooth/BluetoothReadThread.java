package com.meltabex.mydaynewv.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton reader of one socket's input stream; every chunk goes to the current ReadListener
 * until cancel or the end of the stream.
 */
public class BluetoothReadThread extends Thread {

	public interface ReadListener {
		public void onDataRecived(int size, byte[] reciveBuffer);

		public void onReadingError(Exception e);
		
		public void onStartReading();
		
		public void onStopReading();
		
		public void onCancelReading();
	}

	private static BluetoothReadThread instance;
	private BluetoothSocket soket;
	private InputStream inputStream;
	private Context context;
	private volatile boolean canRead;
	private ReadListener readListener;

	private BluetoothReadThread(Context context, BluetoothSocket soket,
			ReadListener readListener) {
		this.context = context;
		this.soket = soket;
		canRead = true;
		this.readListener = readListener;
		try {
			this.inputStream = soket.getInputStream();
		} catch (IOException e) {
			readListener.onReadingError(e);
		}
	}

	/**
	 * The socket and listener count only on the first call; later calls get the same instance.
	 */
	public static BluetoothReadThread getInstance(Context context,
			BluetoothSocket soket, ReadListener readListener) {
		if (instance == null) {
			instance = new BluetoothReadThread(context, soket, readListener);
		}
		return instance;
	}

	@Override
	public void run() {
		super.run();
		System.out.println("----------------------------------------/***/");
		canRead = true;
		while (canRead) {
			try {
				// A new 100024-byte array each pass, so a listener may keep it; only the first
				// size bytes hold data.
				byte[] buffer = new byte[100024];
				// Blocks until data arrives; at end of stream it returns -1: the reader closed the
				// link, so reading ends.
				int bytes = inputStream.read(buffer, 0, buffer.length);
				if (bytes < 0) {
					cancel();
				} else {
					readListener.onDataRecived(bytes, buffer);
				}
			} catch (Exception e) {
				// A listener's error does not end the loop; a failed or missing stream does, as
				// cancel does.
				e.printStackTrace();
				if (readListener != null) {
					this.readListener.onReadingError(e);
				}
				if (e instanceof IOException || inputStream == null) {
					cancel();
				}
			}
		}
	}

	public void cancel() {
		canRead = false;
		if (inputStream != null) {
			try {
				// Closing unblocks a pending read, which then throws and reports onReadingError
				// before the loop ends.
				inputStream.close();
			} catch (IOException e) {
			}
			inputStream = null;
		}
		// Clearing the singleton lets getInstance build a new reader for the next socket; a reader
		// already replaced leaves its successor in place.
		if (instance == this) {
			instance = null;
		}
	}

	public void setReadListener(ReadListener listener) {
		this.readListener = listener;
	}
}
