/*
 * Builds list rows for stops that carry their own passengers: each row shows the stop's time,
 * city, and street plus house number, a remark icon, a navigation button and one
 * ShortPassengerView per passenger. Taps on the icon and button go to a
 * StationAndPassengerClickListener together with the row's item. Passenger taps go to the separate
 * listener handed to each ShortPassengerView.
 */
package com.meltabex.mydaynewv.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.objects.StationAndPassenger;
import com.cyvatia.mydatnewv.ui.ShortPassengerView;

import java.util.ArrayList;

public class StationAndPassengerListAdapter extends BaseAdapter{

	private ArrayList<StationAndPassenger> itemsArray;
	private Activity activity;
	private StationAndPassengerClickListener listener;
	private ShortPassengerView.OnPassengerTrigersClickListenr passengersListener;
	
	public StationAndPassengerListAdapter(Activity activity,ArrayList<StationAndPassenger> itemsArray,
										  StationAndPassengerClickListener listener , ShortPassengerView.OnPassengerTrigersClickListenr passengersListener){
		
		this.activity = activity;
		this.itemsArray = itemsArray;
		this.listener = listener;
		this.passengersListener = passengersListener;
	}
	
	/**
	 * Callbacks receive the StationAndPassenger of the tapped row and the view that was tapped.
	 */
	public interface StationAndPassengerClickListener{
		public void onRemarkbtnPressed(StationAndPassenger station ,View v);
		public void onWazeButtonPressed(StationAndPassenger station ,View v);
	}
	
	@Override
	public int getCount() {
		return itemsArray.size();
	}

	@Override
	public Object getItem(int position) {
		return itemsArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row, so the passengers container starts empty and passenger
		// views are never added to it twice.
		View view = activity.getLayoutInflater().inflate(R.layout.station_and_passenger_list_item, null);
		
		ImageView wazeBtn= (ImageView)view.findViewById(R.id.waze_btn);
		ImageView remarksIcon = (ImageView)view.findViewById(R.id.remaks_icon);
		TextView stationTime=(TextView)view.findViewById(R.id.station_time);
		TextView stationName=(TextView)view.findViewById(R.id.station_name);
		TextView stationAddress=(TextView)view.findViewById(R.id.station_address);
		LinearLayout passengersContainer =(LinearLayout)view.findViewById(R.id.passengers_container);
		
		// Declared final so the click listeners below can capture this row's item.
		final StationAndPassenger temp = itemsArray.get(position);
		stationTime.setText(temp.getStation_time());
		stationName.setText(temp.getStation_city());
		stationAddress.setText(temp.getStation_Street()+" "+temp.getStation_House());
		
		Log.e("remarklog", "remark = " + temp.getStation_remark());
		// A null remark, or one made only of whitespace, hides the icon with GONE and frees its
		// space; any other text shows the icon.
		if(temp.getStation_remark() == null || temp.getStation_remark().trim().equals(""))
		{
			remarksIcon.setVisibility(View.GONE);
		}else{
			remarksIcon.setVisibility(View.VISIBLE);
		}
		
		// The listener is set even when the icon is hidden, because a GONE view receives no taps.
		remarksIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRemarkbtnPressed(temp, v);
			}
		});
		
		wazeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onWazeButtonPressed(temp, v);
			}
		});
		
		// Passengers are added in list order; an empty list leaves the container empty.
		for (int i = 0; i < temp.getPassengers().size(); i++) {
			ShortPassengerView shortPassengerView = new ShortPassengerView(temp.getPassengers().get(i), passengersListener);
			passengersContainer.addView(shortPassengerView.getView());
		}
		
		return view;
	}

}
