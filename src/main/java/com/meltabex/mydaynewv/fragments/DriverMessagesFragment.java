/*
 * Shows the driver's predefined messages, fetched from the server or taken from the application's
 * cached copy, and sends the one the driver taps. onViewCreated registers with the host activity
 * and starts the fetch. The fetch callback parses the response, stores the list in the application
 * and in storage, and binds it to the list view. A tap stamps the message time, then either opens
 * card-reader verification or sends the message. When a send fails or there is no network, the
 * message is recorded in history as unsent, queued for offline sending, and the fragment pops
 * itself off the back stack; isOn stops the asynchronous callbacks from popping after onDestroy.
 */
package com.meltabex.mydaynewv.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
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
import com.meltabex.mydaynewv.XMLparser.ParseDriveMessagesResponse;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.adapters.DriveMessageAdapter;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.OfflinTaskingThread;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.TimeoutBackupTaskingManager;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.DriveMessage;
import com.meltabex.mydaynewv.objects.HistoryMassage;
import com.meltabex.mydaynewv.objects.Task;
import com.meltabex.mydaynewv.objects.TimeOutBackupTask;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

import java.util.ArrayList;

public class DriverMessagesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String FARGMENT_NAME = "DriverMessagesFragment";

	private Button historyMessagesBtn;
	private ListView messagesList;
	private DriveMessageAdapter adapter;
	private FragmentListener fragmentListener;
	/**
	 * Backs the current adapter. onItemClick indexes it by list position, so it must be the same
	 * list that was handed to the adapter.
	 */
	private ArrayList<DriveMessage> messagesArray;
	public static final String EXTRA_DRIVER_MASSAGE = "DriverMassage";
	/**
	 * Set true once the view is built and false in onDestroy. The send callbacks check it before
	 * popping the back stack.
	 */
	private boolean isOn;
	private RequestTask sendDriverMassageTask;

	/**
	 * Kept in a field so that the response callback can dismiss this task's progress dialog.
	 */
	private RequestTask getDriverMessagesTask;

	public static DriverMessagesFragment newInstance() {
		return new DriverMessagesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_driver_message, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		historyMessagesBtn = (Button) view.findViewById(R.id.message_history);
		messagesList = (ListView) view.findViewById(R.id.Message_list);
		historyMessagesBtn.setOnClickListener(this);
		messagesList.setOnItemClickListener(this);
		// The host activity must implement FragmentListener, or this cast throws a
		// ClassCastException.
		fragmentListener = (FragmentListener) getActivity();
		fragmentListener.onFragmentChanged(MainActivity.currentFargment, this,
				MyDayApplication.applicationContext.getString(R.string.driver_message));
		// The fetch starts before isOn is set, but it only rebinds the list and never reads the
		// flag.
		getDriverMessages();
		isOn = true;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isOn = false;

	}

	/**
	 * A null list, for example when no cache exists yet, becomes an empty list, so the adapter and
	 * onItemClick always get a non-null list. A new adapter is built on every call instead of
	 * updating the old one.
	 */
	private void updateDriverMessageListView(ArrayList<DriveMessage> messages) {
		if (messages == null) {
			messagesArray = new ArrayList<DriveMessage>();
		}else{
			messagesArray = messages;
		}
		adapter = new DriveMessageAdapter(getActivity(), messagesArray);
		messagesList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void getDriverMessages() {
		// A null URL means the request cannot be built, and the user gets the incorrect-details
		// toast instead.
		final String getDriverMassageUrl = URLBuilder.getDriverMassagesUrl();
		if (MyDayApplication.networkAccess(getActivity())) {
			if (getDriverMassageUrl != null) {
				getDriverMessagesTask = new RequestTask(getActivity(), getDriverMassageUrl,
						RequestTypes.GET_DRIVE_MESSAGES, new NetworkCallback() {

							@Override
							public void onResponseError(Context context) {
							}

							@Override
							public void onRequestError(Context context, Exception exception) {
								// On a request failure the list falls back to the copy held in
								// memory by the application.
								updateDriverMessageListView(MyDayApplication.getDriverMessages());
							}

							@Override
							public void onDataRecived(Context context, String response) {
								getDriverMessagesTask.dismisDialog();
								// The parsed list goes to the in-memory cache and to persistent
								// storage before it is shown, so a later offline visit or a
								// request error can show the same messages.
								ParseDriveMessagesResponse parser = new ParseDriveMessagesResponse(response);
								ArrayList<DriveMessage> temp = parser.parse();
								MyDayApplication.setDriverMessages(temp);
								DriveMessage.saveDriverMessagesToStorage(getActivity(), temp);
								updateDriverMessageListView(temp);

							}
						});

				getDriverMessagesTask.setShowDialog(new ProgressDialog(getActivity()),
						MyDayApplication.applicationContext.getString(R.string.progress_dialog_messange), true);
				getDriverMessagesTask.execute();
			} else {
				ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.uncorrect_detailse), false);
			}
		} else {
			ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.network_not_avalable), false);
			updateDriverMessageListView(MyDayApplication.getDriverMessages());
		}
	}

	private void sendDriverMessageTask(final DriveMessage toSend) {
		// The date and time come from initMessageTime, which onItemClick calls just before this
		// method.
		String sendDriverMessageUrl = URLBuilder.getSendDriverMassagedUrl(MyDayApplication.getCurrentDriverProfile().getExternalCode(), toSend.getMessageCode(),
				toSend.getMessageDate(), toSend.getMessageTime());
		if (sendDriverMessageUrl != null) {
			if (MyDayApplication.networkAccess(getActivity())) {

				// The dialog stays up until the backup manager reports onFinish or onError, and
				// both of them dismiss it.
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.progress_dialog_messange));

				progressDialog.show();

				final String sendDriverMessageUrlTemp = sendDriverMessageUrl;
				TimeOutBackupTask sendMessageTask = new TimeOutBackupTask(sendDriverMessageUrlTemp, RequestTypes.SEND_DRIVER_MESSAGE);
				// The task is queued on the application-wide backup manager, and preformTasks
				// reports the result through the callback below.
				MyDayApplication.getTimeoutBackupTaskingManager().addTask(sendMessageTask);
				MyDayApplication.getTimeoutBackupTaskingManager().preformTasks(new TimeoutBackupTaskingManager.BackupManagerCallback() {
					@Override
					public void onFinish() {
						progressDialog.dismiss();
						ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.message_sent), false);
						// A successful send is stored as an outgoing history entry with the sent
						// flag set to true.
						HistoryMassage messageSent = new HistoryMassage(toSend.getMessageDescription());
						messageSent.setMessageSent(true);
						MyDayApplication.getStorageMassagesManager().addOutgoingMassage(messageSent);
						// The callback can arrive after the fragment is destroyed, when
						// getActivity may return null. Any exception from popping, for example
						// after the activity has saved its state, is caught and logged.
						if (isOn) {
							try {
								getActivity().getSupportFragmentManager().popBackStack();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}

					@Override
					public void onError() {
						progressDialog.dismiss();
						HistoryMassage messageSent = new HistoryMassage(toSend.getMessageDescription());
						messageSent.setMessageSent(false);
						MyDayApplication.getStorageMassagesManager().addOutgoingMassage(messageSent);
						ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.off_line_message), false);
						// The same URL is queued again as a plain Task on the OfflinTaskingThread
						// singleton for a later retry.
						Task sendMessageTask = new Task(sendDriverMessageUrlTemp, RequestTypes.SEND_DRIVER_MESSAGE);
						OfflinTaskingThread.getInstance(getActivity()).addTask(sendMessageTask);

						// As on success, pops only while the fragment is still alive.
						if (isOn) {
							try {
								getActivity().getSupportFragmentManager().popBackStack();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});

			} else {
				// This branch runs inside the click itself, while the fragment is still attached,
				// so it pops the back stack without checking isOn.
				HistoryMassage messageSent = new HistoryMassage(toSend.getMessageDescription());
				messageSent.setMessageSent(false);
				MyDayApplication.getStorageMassagesManager().addOutgoingMassage(messageSent);
				ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.off_line_message), false);
				Task sendMessageTask = new Task(sendDriverMessageUrl, RequestTypes.SEND_DRIVER_MESSAGE);
				OfflinTaskingThread.getInstance(getActivity()).addTask(sendMessageTask);
				try {
					getActivity().getSupportFragmentManager().popBackStack();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.uncorrect_detailse), false);
		}

	}
	
	/**
	 * Sends the position tagged with the message code only when a location provider is enabled and
	 * a location is known; otherwise it does nothing. The empty-string concatenation turns a null
	 * code into the text "null".
	 */
	private void updateDriverLocation(String messageType) {
		if (MyDayApplication.isLocationProviderEnebled()) {
			Location location = MyDayApplication.getCurrentLocation();
			if (location != null) {
				MyDayApplication.updateDriverLocationWithMessage(MyDayApplication.getCurrentDriverProfile().getExternalCode(), ""+messageType, location.getLatitude(), location.getLongitude());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The time is stamped before branching, so both the verification path and the direct send
		// carry it.
		DriveMessage selectedMassage = messagesArray.get(position);
		selectedMassage.initMessageTime();
		// Messages that need driver verification go to the card reader; this method sends no
		// location update for them.
		if (selectedMassage.isMustVerifyDriver()) {
			openCardRederFragment(selectedMassage);
		} else {
			Log.d("mydaylog", selectedMassage.toString());
			sendDriverMessageTask(selectedMassage);
			// The send has only started when this runs, so the location update does not wait for
			// its result.
			updateDriverLocation(selectedMassage.getMessageCode());	
		}

	}

	@Override
	public void onClick(View v) {
		openHistoryMassageFragment();

	}

	public void openCardRederFragment(DriveMessage toVerify) {
		// Verification needs a connected Bluetooth reader with a live socket and also network
		// access. Each missing condition gets its own toast.
		if (MyDayApplication.getBluetoothState() == BluetoothManager.BluetoothState.STATE_CONNECTED && MyDayApplication.getCurrentSoket() != null) {
			if (!MyDayApplication.networkAccess(getActivity())) {
				ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.can_not_verify_driver_message), false);
			} else {
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.container, CardRederFragment.newInstance(CardRederFragment.CARD_REDER_MODE_TYPE_VERIFY_DRIVER, "", toVerify, true))
						.addToBackStack(null).commit();

			}
		} else {
			ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.card_reder_is_off), true);
		}
	}

	public void openHistoryMassageFragment() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Added to the back stack, so pressing back returns to this list.
		transaction.replace(R.id.container, HistoryMessagesFragement.newInstance()).addToBackStack(null).commit();
	}
}
