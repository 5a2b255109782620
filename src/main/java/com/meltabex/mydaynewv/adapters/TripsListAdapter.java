/*
 * Shows one row per trip with the start time and account name, the passenger count in parentheses
 * and the description, all tinted with the trip's color. The shared texts list carries the current
 * row's TextViews from getView to setTextsColor and is emptied after each use.
 */
package com.meltabex.mydaynewv.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.objects.Trip;

import java.util.ArrayList;

public class TripsListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Trip> tripsArray;
	/**
	 * Holds only the TextViews of the row being built, and is empty between getView calls.
	 */
	private ArrayList<TextView> texts = new ArrayList<TextView>();
	
	public TripsListAdapter(Activity activity,ArrayList<Trip> tripsArray){
		this.activity = activity;
		this.tripsArray = tripsArray;
	}
	
	@Override
	public int getCount() {
		return tripsArray.size();
	}

	@Override
	public Object getItem(int position) {
		return tripsArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = activity.getLayoutInflater().inflate(R.layout.trips_list_item, null);
		TextView timeAndGrup = (TextView)view.findViewById(R.id.time_and_grup);
		TextView passengersCount = (TextView)view.findViewById(R.id.pass_count);
		TextView tripDescription = (TextView)view.findViewById(R.id.dscription);
		// These three views must be added before setTextsColor runs, since it colors whatever the
		// list holds.
		texts.add(tripDescription);
		texts.add(passengersCount);
		texts.add(timeAndGrup);
		
		Trip currentTrip = tripsArray.get(position);
		setTextsColor(currentTrip);
		timeAndGrup.setText(currentTrip.getStartTime()+" "+currentTrip.getAccName());
		passengersCount.setText("("+currentTrip.getPassengersCount()+")");
		tripDescription.setText(currentTrip.getTripDescription());
		
		
		
		return view;
	}

	private void setTextsColor(Trip currentTrip) {
		for (int i = 0; i < texts.size(); i++) {
			texts.get(i).setTextColor(currentTrip.getTripColor());
		}
		
		// Calling removeAll with the list itself clears it, so the next row does not recolor this
		// row's views.
		texts.removeAll(texts);
	}

}
