/*
 * Lists the paired Bluetooth devices, lets the user rescan through BluetoothManager, and adds the
 * paired devices that the discovery receiver reports. Tapping a device saves its address and name
 * in the settings and starts a connection with the hosting activity as listener. It then hands
 * discovery events to the activity and pops this fragment. The receiver is registered when the
 * view is created and unregistered when it is destroyed. isOn stops UI updates after onDestroy.
 */
package com.meltabex.mydaynewv.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.adapters.BluetoothDevicesAdapter;
import com.meltabex.mydaynewv.bluetooth.BluetoothConnectThread;
import com.meltabex.mydaynewv.bluetooth.BluetoothDiscoveryRciver;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothScannerFragment extends Fragment implements View.OnClickListener,
		BluetoothDiscoveryRciver.RciverListener, AdapterView.OnItemClickListener {

	/** Constants **/
	public static final String FARGMENT_NAME = "BluetoothScannerFragment";
	/** Layout **/
	private FrameLayout scann_btn;
	private TextView scann_title;
	private ProgressBar scann_progress;
	private ListView devicesList;
	/** Adapters **/
	private BluetoothDevicesAdapter adapter;
	/** Listeners **/
	private FragmentListener fragmentListener;
	/** Others **/
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager bluetoothManager;
	private BluetoothDiscoveryRciver discoveryRciver;
	private ArrayList<BluetoothDevice> devicesArray;
	/**
	 * isOn turns true in onViewCreated and false in onDestroy, and updateUI changes nothing while
	 * it is false.
	 */
	private boolean isFiltered, isOn;

	public static BluetoothScannerFragment newInstance() {
		return new BluetoothScannerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fargment_bluetooth_scanner, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scann_btn = (FrameLayout) view.findViewById(R.id.scann_ll);
		scann_progress = (ProgressBar) view.findViewById(R.id.scann_progress);
		scann_title = (TextView) view.findViewById(R.id.scann_title);
		devicesList = (ListView) view.findViewById(R.id.devices_list);
		scann_btn.setOnClickListener(this);
		// The hosting activity must implement FragmentListener, and for item clicks also
		// ConnectionListener and RciverListener, or these casts throw ClassCastException.
		fragmentListener = (FragmentListener) getActivity();
		fragmentListener.onFragmentChanged(MainActivity.currentFargment, BluetoothScannerFragment.this, getResources().getString(R.string.Bluetooth_scanner_title));
		isOn = true;
		// The button is disabled and the progress is shown before discovery starts, so a second
		// scan can't be requested at once.
		updateUI(true);
		initBluetoothPropertys();
	}

	private void initBluetoothPropertys() {
		bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		bluetoothManager = BluetoothManager.getInstance(getActivity(), bluetoothAdapter);
		discoveryRciver = BluetoothDiscoveryRciver.getInstance();
		discoveryRciver.setReciverListener(BluetoothScannerFragment.this);
        
		// One receiver is registered for both found-device and discovery-finished broadcasts. The
		// single unregisterReceiver in onDestroyView removes both registrations.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(discoveryRciver, filter);
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(discoveryRciver, filter1);
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		devicesArray = new ArrayList<BluetoothDevice>();
        devicesArray.addAll(filterDevices(bondedDevices));
    	adapter = new BluetoothDevicesAdapter(getActivity(), devicesArray);
    	devicesList.setAdapter(adapter);
    	devicesList.setOnItemClickListener(this);
    	// Discovery starts only after the list and adapter exist, so devices found early have
    	// somewhere to go.
    	bluetoothManager.startDiscobery();
	}
	
	// Keeps only the devices that are already paired
	private ArrayList<BluetoothDevice> filterDevices(Set<BluetoothDevice> toFilter) {
		ArrayList<BluetoothDevice> filtered = new ArrayList<BluetoothDevice>();
		for (BluetoothDevice temp : toFilter) {
			if (temp.getBondState() == BluetoothDevice.BOND_BONDED) {
				filtered.add(temp);
			}
		}
		return filtered;
	}
	
	private void updateUI(boolean isScanning) {
		if (isOn) {
			if (isScanning) {
				scann_progress.setVisibility(View.VISIBLE);
				scann_title.setText(getString(R.string.in_scann));
				scann_btn.setEnabled(false);
			} else {
				scann_progress.setVisibility(View.INVISIBLE);
				scann_title.setText(getActivity().getString(R.string.scann));
				scann_btn.setEnabled(true);
			}
		}

	}
	
	/**
	 * A match needs a non-null name that equals the other's name ignoring case, and also an equal
	 * address. A device whose name is null never matches, so repeated reports of it are each
	 * added.
	 */
	private boolean deviceAllradyExsist(BluetoothDevice toCheck) {
		if (toCheck != null) {
			for (int i = 0; i < devicesArray.size(); i++) {
				BluetoothDevice temp = devicesArray.get(i);
				System.out.println("BluetoothDevice temp " + temp);
				if (toCheck.getName() != null
						&& toCheck.getName().equalsIgnoreCase(temp.getName())) {
					if (toCheck.getAddress().equalsIgnoreCase(
							temp.getAddress())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// The check skips the click while a scan has left the button disabled.
		if (v.isEnabled()) {
			bluetoothManager.startDiscobery();
			updateUI(true);
		}
	}

	@Override
	public void onDiveceFound(boolean isPaird, BluetoothDevice bluetoothDevice) {
		Log.e("mydaylog", "on divcefound bluetooth activity");
        if(isPaird)
        {
            if(!deviceAllradyExsist(bluetoothDevice))
            {
        		devicesArray.add(bluetoothDevice);               
        		adapter = new BluetoothDevicesAdapter(getActivity(), devicesArray);
                devicesList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
	}

	@Override
	public void onStopDiscovery() {
		// Discovery finished, so the progress is hidden and the button is enabled again.
		updateUI(false);
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The address and name are saved before the connection starts, so the chosen reader is
		// recorded even if connecting fails.
		MyDayApplication.getSettings().setCardRederMACAddress(devicesArray.get(position).getAddress());
		MyDayApplication.getSettings().setCardRederName(devicesArray.get(position).getName());
		bluetoothManager.connectToCardReder(devicesArray.get(position), ((BluetoothConnectThread.ConnectionListener) getActivity()));
		// From here until the receiver goes with this view, discovery events go to the activity,
		// since this fragment is about to leave the back stack.
		discoveryRciver.setReciverListener((BluetoothDiscoveryRciver.RciverListener) getActivity());
		// Popping is wrapped so that any exception it throws is only printed and does not end the
		// click.
		try {
			getActivity().getSupportFragmentManager().popBackStack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// The receiver is registered with each view, so it goes with the view.
		getActivity().unregisterReceiver(discoveryRciver);
		super.onDestroyView();
	}

	/**
	 * Discovery that is still running is stopped here, and isOn turns false so that later
	 * callbacks leave the views alone.
	 */
	public void onDestroy() {
		super.onDestroy();
		isOn = false;
		if(bluetoothAdapter.isDiscovering()){
			bluetoothAdapter.cancelDiscovery();
		}
		
	}

}
