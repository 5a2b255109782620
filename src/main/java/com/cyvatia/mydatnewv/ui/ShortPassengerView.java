/*
 * Builds one list row for a ShortPassenger. The constructor stores the passenger and listener and
 * inflates the row at once, filling in the name, the phones and a status icon. It also wires the
 * phone and add buttons to hand the passenger and the tapped view to the listener. getView only
 * returns that finished view, and MainActivity.mainActivity must be set before any row is
 * constructed.
 */
package com.cyvatia.mydatnewv.ui;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.objects.ShortPassenger;

public class ShortPassengerView {
	private ShortPassenger data;	
	private View view;
	private OnPassengerTrigersClickListenr listener;
	/**
	 * getStatus() is used directly as the index, so it must be 0 to 3; status 0 and 2 share one
	 * icon, and 1 and 3 share the other.
	 */
	private int[] statusIcons = new int[] { R.drawable.add_passengers, R.drawable.accept, R.drawable.add_passengers, R.drawable.accept };
	
	public ShortPassengerView(ShortPassenger data, OnPassengerTrigersClickListenr listener){
		this.data = data;
		this.listener = listener;
		buildView();
	}
	
	private void buildView(){
		// With a null root, the caller attaches the returned view itself.
		view = MainActivity.mainActivity.getLayoutInflater().inflate(R.layout.short_passenger_view, null);
		ImageView phoneBtn = (ImageView) view.findViewById(R.id.phone_btn);
		ImageView addPassengerBtn = (ImageView) view.findViewById(R.id.add_passenger_btn);
		TextView passnegerName = (TextView) view.findViewById(R.id.passenger_name);
		TextView passengerPhones = (TextView) view.findViewById(R.id.passenger_phones);
		
		passnegerName.setText(data.getFirst_name() + " " + data.getLast_name());
		passengerPhones.setText(data.getAllPassengerPhones());
		addPassengerBtn.setImageResource(statusIcons[data.getStatus()]);
		
		phoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The passenger passed is the one fixed at construction, not looked up again at
				// click time.
				listener.onPhoneBtnPressed(data, v);
			}
		});
		
		addPassengerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAddPassBtnPressed(data, v);
			}
		});
		
	}
	
	public View getView(){
		return view;
	}
	
	public interface OnPassengerTrigersClickListenr{
		public abstract void onPhoneBtnPressed(ShortPassenger data, View phoneBtn);
		public abstract void onAddPassBtnPressed(ShortPassenger data, View addBtn);
	}

}
