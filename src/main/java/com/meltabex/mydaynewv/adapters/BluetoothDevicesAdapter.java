/*
 * List adapter for Bluetooth devices. Each row is inflated fresh from bluetooth_device_item and
 * filled from the device at that position. The list is read directly and not copied.
 */
package com.meltabex.mydaynewv.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallato.MyWay.R;

import java.util.ArrayList;

/**
 * Shows each Bluetooth device's name and address, in the order of the list it is given.
 */
public class BluetoothDevicesAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, so changes to the caller's list show after notifyDataSetChanged.
	 */
	private ArrayList<BluetoothDevice> devicesArray;

	public BluetoothDevicesAdapter(Context context, ArrayList<BluetoothDevice> devicesArray) {
		this.context = context;
		this.devicesArray = devicesArray;
	}

	@Override
	public int getCount() {
		return devicesArray.size();
	}

	@Override
	public Object getItem(int position) {
		return devicesArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the ids are not stable.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused. With a null parent,
		// the root's layout params from the XML are not applied.
		View view = LayoutInflater.from(context).inflate(R.layout.bluetooth_device_item, null);

		TextView deviceName = (TextView) view.findViewById(R.id.device_name);
		TextView deviceAddress = (TextView) view.findViewById(R.id.device_address);

		BluetoothDevice temp = devicesArray.get(position);
		// getName can return null for a device without a known name, and the row then shows empty
		// text.
		deviceName.setText(temp.getName());
		deviceAddress.setText(temp.getAddress());

		return view;
	}

}
