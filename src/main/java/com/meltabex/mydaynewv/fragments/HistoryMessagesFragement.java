/*
 * Shows the stored message history with two tab-like buttons that switch between incoming and
 * outgoing messages. Each switch reads a fresh list from the application's message storage manager
 * and rebuilds the adapter. The selected button gets a transparent background and the other one
 * gray, and the screen opens on the incoming tab.
 */
package com.meltabex.mydaynewv.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.adapters.HistoryMessagesAdapter;
import com.meltabex.mydaynewv.objects.HistoryMassage;

import java.util.ArrayList;

public class HistoryMessagesFragement extends Fragment implements View.OnClickListener {

	public static final String FARGMENT_NAME = "HistoryMessagesFragement";

	private Button outgoingMessageBtn, incomingMessageBtn;
	private ListView messagesList;
	private HistoryMessagesAdapter adapter;
	private FragmentListener fragmentListener;

	private ArrayList<HistoryMassage> messagesArray;

	public static HistoryMessagesFragement newInstance() {
		return new HistoryMessagesFragement();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_history_message, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		incomingMessageBtn = (Button) view.findViewById(R.id.incoming_massage_btn);
		outgoingMessageBtn = (Button) view.findViewById(R.id.outgoing_message_btn);
		messagesList = (ListView) view.findViewById(R.id.history_messages_list);
		incomingMessageBtn.setOnClickListener(this);
		outgoingMessageBtn.setOnClickListener(this);
		// The host activity must implement FragmentListener, or this cast fails.
		fragmentListener = (FragmentListener) getActivity();
		fragmentListener.onFragmentChanged(MainActivity.currentFargment, this,
				getActivity().getString(R.string.history_message_itle));
		// The opening state is the incoming tab, and the colors below match the incoming case in
		// onClick.
		updateHistoryMessagesListView(MyDayApplication.getStorageMassagesManager().getIncomingMessages());
		incomingMessageBtn.setBackgroundColor(this.getResources().getColor(R.color.transparent));
		outgoingMessageBtn.setBackgroundColor(this.getResources().getColor(R.color.gray));
	}

	/**
	 * The list from the storage manager is bound as it is returned, with no null check and no
	 * copy.
	 */
	private void updateHistoryMessagesListView(ArrayList<HistoryMassage> messages) {
		messagesArray = messages;
		adapter = new HistoryMessagesAdapter(getActivity(), messagesArray);
		messagesList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Each case swaps the list and flips the two background colors; clicks from any other view
		// are ignored.
		switch (v.getId()) {
		case R.id.outgoing_message_btn:
			updateHistoryMessagesListView(MyDayApplication.getStorageMassagesManager().getOutgoingMassages());
			incomingMessageBtn.setBackgroundColor(this.getResources().getColor(R.color.gray));
			outgoingMessageBtn.setBackgroundColor(this.getResources().getColor(R.color.transparent));
			break;
		case R.id.incoming_massage_btn:
			updateHistoryMessagesListView(MyDayApplication.getStorageMassagesManager().getIncomingMessages());
			incomingMessageBtn.setBackgroundColor(this.getResources().getColor(R.color.transparent));
			outgoingMessageBtn.setBackgroundColor(this.getResources().getColor(R.color.gray));
			break;
		default:
			break;
		}

	}
}
