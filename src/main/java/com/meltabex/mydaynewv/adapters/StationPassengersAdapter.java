/*
 * Supplies one row per Passenger, showing the full name and all phones as text taken from the
 * Passenger object; rows are inflated fresh on every call, and every item id is 0.
 */
package com.meltabex.mydaynewv.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.objects.Passenger;

import java.util.ArrayList;

public class StationPassengersAdapter extends BaseAdapter {
	
	private Activity activity;
	private ArrayList<Passenger> passengersArray;
	
	public StationPassengersAdapter(Activity activity , ArrayList<Passenger> passengersArray){
		this.activity = activity;
		this.passengersArray = passengersArray;	
	}
	
	@Override
	public int getCount() {
		return passengersArray.size();
	}

	@Override
	public Object getItem(int position) {
		return passengersArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The passed convertView is ignored, so scrolling inflates a new row each time.
		View view = activity.getLayoutInflater().inflate(R.layout.passenger_list_item, null);
		
		TextView passengerName = (TextView)view.findViewById(R.id.passenger_name);
		TextView passengerPhones = (TextView)view.findViewById(R.id.passenger_phones);
		
		Passenger temp = passengersArray.get(position);
		passengerName.setText(temp.getPassengerFullName());
		// The phones arrive as a single string from getAllPassengerPhones and are set as they
		// come.
		passengerPhones.setText(temp.getAllPassengerPhones());
		
		return view;
	}

}
