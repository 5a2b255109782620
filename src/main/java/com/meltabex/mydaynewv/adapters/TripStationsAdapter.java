/*
 * Lists a trip's stations, one row each with passenger count, time, city and short address, and
 * marks the stations that have remarks with a comment icon. The icon color is chosen from the trip
 * state passed to the constructor, so all marked rows in one list share a color.
 */
package com.meltabex.mydaynewv.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.objects.Station;
import com.meltabex.mydaynewv.objects.Trip;

import java.util.ArrayList;

public class TripStationsAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Station> stationsArray;
	/**
	 * Fixed for the adapter's life; changing the icon color needs a new adapter.
	 */
	private int tripState;
	
	public TripStationsAdapter(Activity activity , ArrayList<Station> stationsArray , int tripState){
		this.activity = activity;
		this.stationsArray = stationsArray;
		this.tripState = tripState;
	}
	
	@Override
	public int getCount() {
		return stationsArray.size();
	}

	@Override
	public Object getItem(int position) {
		return stationsArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are not recycled: convertView is ignored and a new view is inflated on every call.
		View view = activity.getLayoutInflater().inflate(R.layout.stations_list_item, null);
		
		TextView passCount = (TextView)view.findViewById(R.id.pass_count);
		TextView stationTime = (TextView)view.findViewById(R.id.station_time);
		TextView stationCity = (TextView)view.findViewById(R.id.station_name);
		TextView stationAdrres = (TextView)view.findViewById(R.id.station_address);
		final ImageView remarkIcon = (ImageView)view.findViewById(R.id.remaks_icon);
		
		Station temp = stationsArray.get(position);
		Log.d("mydaylog", temp.getStationCode());
		// Stations without remarks get INVISIBLE rather than GONE, so the icon still takes up its
		// space in the row.
		if(temp.isHasRemarks()){
			remarkIcon.setImageResource(getRemarkIconDrawable());
			remarkIcon.setVisibility(View.VISIBLE);
		}else{
			remarkIcon.setVisibility(View.INVISIBLE);
		}
		// Appending an empty string turns the count into a String before it reaches setText.
		passCount.setText(temp.getPassengersCount()+"");
		stationTime.setText(temp.getStationTime());
		stationCity.setText(temp.getStationCity());
		stationAdrres.setText(temp.getStationShortAddress());
		
		return view;
	}

	/**
	 * this function return a comment icon (red , green , blue) depends on the trip state 
	 * @return - comment icon
	 */
	private int getRemarkIconDrawable(){
		int iconRes ;
		// STATE_NOT_OK maps to red and STATE_START to blue. Every other value falls back to green.
		switch (tripState) {
			case Trip.TripState.STATE_NOT_OK:
				iconRes = R.drawable.comment_icon_red;
				break;
	
			case Trip.TripState.STATE_START:
				iconRes = R.drawable.comment_icon_blue;
				break;
				
			default:
				iconRes = R.drawable.comment_icon_green;
				break;
			}
		return iconRes;
	}
}
