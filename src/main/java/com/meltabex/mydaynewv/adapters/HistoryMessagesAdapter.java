/*
 * List adapter for message history. Each row is inflated fresh from history_message_item through
 * the activity's inflater, and filled from the HistoryMassage at that position. The list is read
 * directly and not copied, so the caller's changes show after notifyDataSetChanged.
 */
package com.meltabex.mydaynewv.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.objects.HistoryMassage;

import java.util.ArrayList;

/**
 * Shows each history message's content, date and time, with a ticked box when it was sent.
 */
public class HistoryMessagesAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Rows come in the list's own order, since this adapter does no sorting.
	 */
	private ArrayList<HistoryMassage> massagesArray;

	public HistoryMessagesAdapter(Activity activity, ArrayList<HistoryMassage> massagesArray) {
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
		// Every row reports id 0, so the ids are not stable.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates a new row. Inflating with a null parent
		// drops the root's layout params.
		View view = activity.getLayoutInflater().inflate(R.layout.history_message_item, null);

		TextView messageContent = (TextView) view.findViewById(R.id.history_message_content);
		TextView messageDate = (TextView) view.findViewById(R.id.history_message_date);
		TextView messageTime = (TextView) view.findViewById(R.id.history_message_time);
		CheckBox messageSent = (CheckBox) view.findViewById(R.id.history_message_sent);

		HistoryMassage temp = massagesArray.get(position);
		messageContent.setText(temp.getMessageContent());
		messageDate.setText(temp.getMessageDate());
		messageTime.setText(temp.getMessageTime());
		// The box only mirrors isMessageSent. No listener is attached, so a tap changes the box on
		// screen but not the message.
		messageSent.setChecked(temp.isMessageSent());

		return view;
	}

}
