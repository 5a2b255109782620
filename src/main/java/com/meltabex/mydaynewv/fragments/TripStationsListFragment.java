/*
 * Shows the stations of the one trip passed in through the arguments. Once the view exists, it
 * sends a title to the host activity and requests the trip's stations from the network. The
 * response is parsed, sorted and shown in the list. A background thread then registers a location
 * tracker for each station with the shared location manager. Clicking a station, the message
 * button or the card-check button replaces the container with the matching screen, and card checks
 * are only allowed on a started trip.
 */
package com.meltabex.mydaynewv.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.tallato.MyWay.R;
import com.google.android.gms.maps.model.LatLng;
import com.meltabex.mydaynewv.XMLparser.ParseTripStationsResponse;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.adapters.TripStationsAdapter;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.location.LocationManager;
import com.meltabex.mydaynewv.location.models.Address;
import com.meltabex.mydaynewv.location.models.StationTracker;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.Station;
import com.meltabex.mydaynewv.objects.Trip;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class TripStationsListFragment extends Fragment implements View.OnClickListener ,AdapterView.OnItemClickListener{

	public static final String FARGMENT_NAME = "TripStationsListFragment";
	public static final String EXTERA_TRIP_CODE = "TripCode";
	public static final String EXTERA_STATION= "SelectedStation";

	private Button checkPassengersCardsBtn, messageBtn;
	private ListView stationsList;
	private FragmentListener fragmentListener;
	/**
	 * Read from the arguments in onCreateView, so it must be set before onViewCreated uses it for
	 * the title and the request.
	 */
	private Trip currentTrip;
	private TripStationsAdapter adapter;
	private RequestTask getStationsTask;
	/**
	 * Null until the first response arrives; after that it holds the sorted list that the adapter
	 * shows and onItemClick indexes into.
	 */
	private ArrayList<Station> stationsArray;
	/**
	 * Time of the previous log call; it starts at zero, so the first log line shows the full epoch
	 * milliseconds as its gap.
	 */
	private long mLogTime;

	/**
	 * The trip is stored under "SelectedTrip", the key onCreateView reads back, so the fragment
	 * must be created here for getArguments to be non-null.
	 */
	public static TripStationsListFragment newInstance(Trip trip) {
		TripStationsListFragment myFragment = new TripStationsListFragment();
		Bundle args = new Bundle();
		args.putSerializable("SelectedTrip", trip);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stations_list, container, false);
		currentTrip = (Trip)getArguments().get("SelectedTrip");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		checkPassengersCardsBtn = (Button)view.findViewById(R.id.check_passengers_cards_btn);
		messageBtn = (Button)view.findViewById(R.id.message_btn);
		stationsList = (ListView)view.findViewById(R.id.stations_list);

		checkPassengersCardsBtn.setOnClickListener(this);
		messageBtn.setOnClickListener(this);
		stationsList.setOnItemClickListener(this);
		// The host activity must implement FragmentListener, or this cast throws
		// ClassCastException.
		fragmentListener = (FragmentListener)getActivity();
		// The title is the account name, a space, then start and end time joined by a dash.
		fragmentListener.onFragmentChanged(MainActivity.currentFargment, this, currentTrip.getAccName()+" "+currentTrip.getStartTime()+"-"+currentTrip.getEndTime());
	
		getStationsList();
	}
	
	private void updateStationsList(String data){
		ParseTripStationsResponse parsTripStations = new ParseTripStationsResponse(data);
		ArrayList<Station> temp =parsTripStations.parse();

		// A null parse result becomes an empty list, so the sort, the tracker thread and the
		// adapter never see null.
		if (temp != null)
			stationsArray = temp;
		else
			stationsArray = new ArrayList<>();
		// Stations are shown in their natural Comparable order, and clicks index into this same
		// list. It is sorted before the tracker thread walks it.
		Collections.sort(stationsArray);
		// Tracker registration runs on its own thread. The list below is shown without waiting
		// for it, and any exception from it is only printed.
		Thread t = new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					handleStationTracker();
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
		};
		try {
			t.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The adapter also gets the trip status, so rows can reflect whether the trip is running.
		adapter = new TripStationsAdapter(getActivity(), stationsArray, currentTrip.getTripStatus());
		stationsList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the tracker thread. It locks the station list while it walks it. A station is
	 * skipped if its code is already in the checked set, if its address cannot be turned into a
	 * LatLng, or if an equal tracker is already registered. Otherwise a new tracker is added.
	 */
	private void handleStationTracker(){
		synchronized (stationsArray) {
			for (Station item : stationsArray) {
				LocationManager manager = MyDayApplication.myLocationManager;
				// Each value stays 0 when parsing fails, so a station with a bad code or time is
				// still tracked with 0 in that field.
				long stationCode = 0;
				long time = 0;

				try {
					stationCode = Long.parseLong(item.getStationCode());
				}
				catch (NumberFormatException e){
					StationTracker.log("updateStationsList: NumberFormatException - " + e.getMessage());
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				try {
					// The trip date and the station time are joined with a space, and the result
					// must match yyyy-MM-dd HH:mm to parse.
					String datestr = item.getTripDate() + " " + item.getStationTime();
					time = sdf.parse(datestr).getTime();
				} catch (Exception e) {
					StationTracker.log("updateStationsList: conversion time failed - " + e.getMessage());
				}

				if (manager.getCheckedStation().contains(stationCode)) {
					StationTracker.log("updateStationsList: station exist. continuing...");
					continue;
				}

				LatLng latLng = Address.getLatLngFromAddress(item.getStationFullAddress());
				if (latLng == null) {
					StationTracker.log("updateStationsList: cant converting to LatLng. continuing...");
					continue;
				}
				StationTracker st = new StationTracker(latLng.latitude, latLng.longitude, stationCode, time);
				// This duplicate check relies on StationTracker's equals, so two stations with
				// equal tracker fields register only once.
				if (manager.getStationTrackers().contains(st)) {
					continue;
				} else {
					manager.getStationTrackers().add(st);
					StationTracker.log("updateStationsList: stationTracker Added! " + st);
				}
			}
		}
	}

	/**
	 * Only a successful response dismisses the dialog and fills the list; the two error callbacks
	 * do nothing.
	 */
	private void getStationsList(){
		log("getStationsList");
		String stationsListURL = URLBuilder.getTripStationsUrl(currentTrip.getTripCode());
		if(MyDayApplication.networkAccess(getActivity()))
		{
			getStationsTask = new RequestTask(getActivity(), stationsListURL, RequestTypes.GET_TRIP_STATIONS, new NetworkCallback() {

				@Override
				public void onResponseError(Context cx) {
				}

				@Override
				public void onRequestError(Context cx, Exception e) {
				}

				@Override
				public void onDataRecived(Context cx, String dataResponse) 
				{
					getStationsTask.dismisDialog();
					updateStationsList(dataResponse);
				}
			});

			// A progress dialog with the shared progress message stays up while the request runs.
			getStationsTask.setShowDialog(new ProgressDialog(getActivity()), getString(R.string.progress_dialog_messange), true);
			getStationsTask.execute();	
		}
		else
		{
			// Without network access, only a toast is shown, and the list and stationsArray stay
			// unset.
			ToastUtil.toster(getString(R.string.network_not_avalable), false);
		}

	}
	private void log(String msg){
		// Each line is prefixed with the milliseconds since the previous log call, in braces.
		Log.w("TRIP_STATION_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " + msg);
		mLogTime = System.currentTimeMillis();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position maps straight into stationsArray, because the adapter was built from
		// that same sorted list.
		Station station = stationsArray.get(position);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, StationScreenFragment.newInstance(station, currentTrip)).addToBackStack(null).commit();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.message_btn:
			openMessageFragment();
			break;
		case R.id.check_passengers_cards_btn:
			openCheckCradsFragment();
			break;
		}
	}

	private void openCheckCradsFragment() {
		// Passenger cards can be checked only while the trip is in STATE_START; otherwise a toast
		// is shown and nothing opens.
		if(currentTrip.getTripStatus() != Trip.TripState.STATE_START)
		{
			ToastUtil.toster( getString(R.string.can_not_add_passengers_message), false);
			return;
		}
		
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				
		// The card reader's last argument is true only when Bluetooth reports connected and a
		// current socket exists.
		if(MyDayApplication.getBluetoothState() == BluetoothManager.BluetoothState.STATE_CONNECTED && MyDayApplication.getCurrentSoket() != null)
		{
			transaction.replace(R.id.container, CardRederFragment.newInstance(CardRederFragment.CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS, currentTrip.getTripCode(),null,true)).addToBackStack(null).commit();
		}
		else
			transaction.replace(R.id.container, CardRederFragment.newInstance(CardRederFragment.CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS, currentTrip.getTripCode(),null,false)).addToBackStack(null).commit();
	}

	private void openMessageFragment() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, DriverMessagesFragment.newInstance()).addToBackStack(null).commit();
	}
}
