/*
 * Feeds a list view with one row per DriveMessage, each row showing only the message description;
 * the adapter keeps a reference to the caller's list, so later changes to that list show once the
 * view refreshes.
 */
package com.meltabex.mydaynewv.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.objects.DriveMessage;

import java.util.ArrayList;

public class DriveMessageAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<DriveMessage> massagesArray;
	
	public DriveMessageAdapter(Activity activity,ArrayList<DriveMessage> massagesArray){
		this.activity = activity;
		this.massagesArray = massagesArray;
	}
	
	@Override
	public int getCount() {
		return massagesArray.size();
	}

	@Override
	public Object getItem(int position) {
		return massagesArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call; convertView is not reused, and the row is not
		// attached to parent.
		View view = activity.getLayoutInflater().inflate(R.layout.driver_message_item, null);
		
		TextView messageDescription = (TextView)view.findViewById(R.id.message_description);
		
		DriveMessage temp = massagesArray.get(position);
		messageDescription.setText(temp.getMessageDescription());
		
		return view;
	}

}
