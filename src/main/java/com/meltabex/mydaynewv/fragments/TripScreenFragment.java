/*
 * Shows one trip's times, remarks and passenger count, and lets the driver move the trip through
 * its lifecycle with two buttons whose meaning follows the trip's stored status. A confirm click
 * turns the button mode into a status code and checks it. With a network it checks against fresh
 * server details; without one, or when the request fails, it uses Trip.tripReportValidation if the
 * profile allows offline work. sendTripStatus then attaches the current location and address and
 * hands the URL to the timeout backup manager or, offline, to the offline task thread. Once a send
 * succeeds or is queued offline, the cached trip list and active-trip set are updated, and the
 * screen either reloads the started trip or goes back.
 */
package com.meltabex.mydaynewv.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.XMLparser.ParseTripLineResponse;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.OfflinTaskingThread;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.TimeoutBackupTaskingManager;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.Task;
import com.meltabex.mydaynewv.objects.TimeOutBackupTask;
import com.meltabex.mydaynewv.objects.Trip;
import com.meltabex.mydaynewv.storage.StorageListener;
import com.meltabex.mydaynewv.storage.StorageManager;
import com.meltabex.mydaynewv.utilitys.LocationUtil;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The host activity must implement FragmentListener, and the trip shown comes only from the
 * arguments bundle that newInstance fills.
 */
public class TripScreenFragment extends Fragment implements View.OnClickListener {
	/**
	 * Argument key for the serialized Trip; newInstance writes it and onCreateView reads it back.
	 */
	public static final String EXTERA_TRIP_SELECTED = "SelectedTrip";
	public static final String FARGMENT_NAME = "TripScreenFragment";
	private RequestTask sendTripStatusTask;

	/**
	 * Status codes put into the send-status URL and mapped in updateTripStatusOnStorage: OK to
	 * STATE_OK_BUT_NOT_START, START to STATE_START, FINISH to STATE_FINISH, REJECT to
	 * STATE_MISSING.
	 */
	public static final int OK = 1;
	public static final int START = 2;
	public static final int FINISH = 3;
	public static final int REJECT = 5;

	/**
	 * Local modes for the confirm and reject buttons, set by updateButtonsTextByTripState and read
	 * on each click; BTN_STATE_NON makes a click do nothing.
	 */
	public final int BTN_STATE_CONFIRM = 1;
	public final int BTN_STATE_REJECT = 2;
	public final int BTN_STATE_START = 3;
	public final int BTN_STATE_FINISH = 4;
	public final int BTN_STATE_NON = 5;

	/**
	 * Trip shown here, read from the arguments in onCreateView; a reject click changes its status
	 * in memory, while fresh server data arrives only as a new fragment instance.
	 */
	private Trip selectedTrip;
	private Button passengerCount;
	private Button reject;
	private Button confirm;
	private Button station;
	private Button checkPassengersCards;
	private Button messages;
	/**
	 * Current button modes; the click handlers switch on them, and getUpdatedTripAndResetFragment
	 * reads confirmBtnState after a send to tell a just-started trip from other reports.
	 */
	private int confirmBtnState;
	private int rejectBtnState;

	private TextView tripTimeRange;
	private TextView depratmentName;
	private TextView tripDescription;
	private TextView longRemarks;
	private TextView shortRemarks;

	private FragmentListener fragmentListener;
	/**
	 * True from onViewCreated until onDestroy; checked before popping the back stack.
	 */
	private boolean isOn;

	public TripScreenFragment() {

	}

	/**
	 * Use this instead of the constructor: the Trip goes into the arguments bundle that
	 * onCreateView reads, and a fragment made with the bare constructor has no arguments and fails
	 * there.
	 */
	public static TripScreenFragment newInstance(Trip currentTrip) {
		TripScreenFragment fragment = new TripScreenFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTERA_TRIP_SELECTED, currentTrip);
		fragment.setArguments(args);
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_trip_screen,
				container, false);
		// Read here so selectedTrip is set before onViewCreated binds and fills the views from it.
		selectedTrip = (Trip) getArguments()
				.get(TripScreenFragment.EXTERA_TRIP_SELECTED);
		return rootView;
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Views must be bound first, because updateButtonsTextByTripState writes to confirm,
		// reject and tripTimeRange.
		initFragmentViews(view);
		updateButtonsTextByTripState();

		// The cast throws ClassCastException if the host does not implement FragmentListener; the
		// host is told which fragment is now shown, together with the trip's account name.
		fragmentListener = (FragmentListener) getActivity();
		fragmentListener.onFragmentChanged(MainActivity.currentFargment, this,
				selectedTrip.getAccName());

		isOn = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isOn = false;
	}

	@Override
	public void onClick(View v) {
		// Each of the six buttons registered in initFragmentViews routes here by view id; any
		// other id is ignored.
		switch (v.getId()) {

		case R.id.confirm_btn:
			preformConfirmClick();
			break;

		case R.id.message_btn:
			openMessageFragment();
			break;

		case R.id.passanger_count_btn:
			openStationAndPassengersFragment();
			break;

		case R.id.reject_btn:
			preformRejectClick();
			break;

		case R.id.checks_pass_cards_btn:
			openCheckCradsFragment();
			break;

		case R.id.stations_btn:
			openStationsFragment();
			break;
		}

	}

	/**
	 * Binds the views, fills them from selectedTrip and registers this fragment as click listener
	 * for every button.
	 */
	private void initFragmentViews(View view) {

		passengerCount = (Button) view.findViewById(R.id.passanger_count_btn);
		reject = (Button) view.findViewById(R.id.reject_btn);
		confirm = (Button) view.findViewById(R.id.confirm_btn);
		station = (Button) view.findViewById(R.id.stations_btn);
		checkPassengersCards = (Button) view
				.findViewById(R.id.checks_pass_cards_btn);
		messages = (Button) view.findViewById(R.id.message_btn);

		tripTimeRange = (TextView) view.findViewById(R.id.time_range);
		depratmentName = (TextView) view.findViewById(R.id.department_name);
		tripDescription = (TextView) view.findViewById(R.id.description);
		longRemarks = (TextView) view.findViewById(R.id.long_remarks);
		shortRemarks = (TextView) view.findViewById(R.id.shorte_remarks);

		// set screen values
		tripTimeRange.setText(selectedTrip.getStartTime() + " - "
				+ selectedTrip.getEndTime());
		tripTimeRange.setTextColor(selectedTrip.getTripColor());
		passengerCount.setText(selectedTrip.getPassengersCount() + "");
		// Remarks use "**" as a line separator: after trimming, "Gate A**Gate B" shows as Gate A
		// and Gate B on two lines.
		longRemarks.setText(selectedTrip.getLongRemarks().trim()
				.replace("**", "\n"));
		depratmentName.setText(selectedTrip.getDepratmentName());
		tripDescription.setText(selectedTrip.getTripDescription());
		// Short remarks are appended rather than set, so any text the layout already holds stays
		// in front of them.
		shortRemarks.append(selectedTrip.getShorteRemarks().trim()
				.replace("**", "\n"));
		// Linkify.ALL makes web URLs, email addresses, phone numbers and map addresses in both
		// remark fields clickable.
		Linkify.addLinks(shortRemarks, Linkify.ALL);
		Linkify.addLinks(longRemarks, Linkify.ALL);

		passengerCount.setOnClickListener(this);
		reject.setOnClickListener(this);
		confirm.setOnClickListener(this);
		station.setOnClickListener(this);
		checkPassengersCards.setOnClickListener(this);
		messages.setOnClickListener(this);

	}

	/**
	 * Maps the stored trip status to the two button labels and states: STATE_NOT_OK offers
	 * confirm/reject, STATE_OK_BUT_NOT_START offers start, STATE_START offers finish, and
	 * STATE_FINISH or STATE_MISSING leave both buttons inert. Any other value falls back to
	 * confirm/reject.
	 */
	private void updateButtonsTextByTripState() {
		switch (selectedTrip.getTripStatus()) {
		case Trip.TripState.STATE_NOT_OK:
			reject.setText(MyDayApplication.applicationContext
					.getString(R.string.reject));
			confirm.setText(MyDayApplication.applicationContext
					.getString(R.string.confirm));
			confirmBtnState = BTN_STATE_CONFIRM;
			rejectBtnState = BTN_STATE_REJECT;
			break;

		case Trip.TripState.STATE_OK_BUT_NOT_START:
			reject.setText(MyDayApplication.applicationContext
					.getString(R.string.non));
			confirm.setText(MyDayApplication.applicationContext
					.getString(R.string.start));
			confirmBtnState = BTN_STATE_START;
			rejectBtnState = BTN_STATE_NON;
			tripTimeRange.setTextColor(selectedTrip.getTripColor());
			break;

		case Trip.TripState.STATE_START:
			reject.setText(MyDayApplication.applicationContext
					.getString(R.string.non));
			confirm.setText(MyDayApplication.applicationContext
					.getString(R.string.finish));
			confirmBtnState = BTN_STATE_FINISH;
			rejectBtnState = BTN_STATE_NON;
			break;

		case Trip.TripState.STATE_FINISH:
			reject.setText(MyDayApplication.applicationContext
					.getString(R.string.non));
			confirm.setText(MyDayApplication.applicationContext
					.getString(R.string.non));
			confirmBtnState = BTN_STATE_NON;
			rejectBtnState = BTN_STATE_NON;
			break;
		case Trip.TripState.STATE_MISSING:
			reject.setText(MyDayApplication.applicationContext
					.getString(R.string.non));
			confirm.setText(MyDayApplication.applicationContext
					.getString(R.string.non));
			confirmBtnState = BTN_STATE_NON;
			rejectBtnState = BTN_STATE_NON;
			break;
		default:
			reject.setText(MyDayApplication.applicationContext
					.getString(R.string.reject));
			confirm.setText(MyDayApplication.applicationContext
					.getString(R.string.confirm));
			confirmBtnState = BTN_STATE_CONFIRM;
			rejectBtnState = BTN_STATE_REJECT;
			break;

		}
	}

	/**
	 * Pushes the stations-and-passengers list for this trip onto the back stack, so Back returns
	 * here.
	 */
	private void openStationAndPassengersFragment() {

		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		transaction
				.replace(R.id.container,
						StationsAndPassengerListFragment
								.newInstance(selectedTrip)).addToBackStack(null)
				.commit();
	}

	/**
	 * Turns the confirm mode into a status code, e.g. BTN_STATE_START gives START (2) and
	 * BTN_STATE_FINISH gives FINISH (3); BTN_STATE_NON returns without any request.
	 */
	private void preformConfirmClick() {
		int status = 0;
		switch (confirmBtnState) {
		case BTN_STATE_CONFIRM:
			status = OK;
			break;
		case BTN_STATE_START:
			status = START;
			break;
		case BTN_STATE_FINISH:
			status = FINISH;
			break;
		case BTN_STATE_NON:
			// nothing
			return;
		}
		// The status is not sent directly: trip details are checked first, so start and finish
		// reports can be refused when out of time.
		getTripDetailsAndCheckIfDriverCanSendStatus(status);
	}

	/**
	 * Only BTN_STATE_REJECT leads to a send, and only when the driver profile allows rejecting;
	 * otherwise a toast explains it and nothing is sent.
	 */
	private void preformRejectClick() {
		int status = 0;
		switch (rejectBtnState) {
		case BTN_STATE_REJECT:
			if (MyDayApplication.getCurrentDriverProfile().isRejectMission()) {
				status = REJECT;
				// The in-memory trip is marked REJECT before the request is made, whatever the
				// outcome of the send.
				selectedTrip.setTripStatus(REJECT);
			} else {
				ToastUtil.toster(MyDayApplication.applicationContext
						.getString(R.string.can_not_reject), false);
				// reject not preforem.
				return;
			}
			break;
		case BTN_STATE_NON:
			// nothing
			return;
		}

		sendTripStatus(status);
	}

	/**
	 * With a network, fetches the current trip details and checks the server's status before
	 * calling sendTripStatus. Without one, or on request failure, it falls back to local
	 * validation only when the profile allows offline work. With a network but a null details URL,
	 * nothing is sent and no message is shown.
	 */
	private void getTripDetailsAndCheckIfDriverCanSendStatus(final int Status) {
		String getTripDetailseUrl = URLBuilder.getTripDetailseUrl(selectedTrip
				.getTripCode());
		if (MyDayApplication.networkAccess(getActivity())) {
			if (getTripDetailseUrl != null) {
				// The progress dialog is dismissed first in each of the three callbacks.
				final ProgressDialog progressDialog = new ProgressDialog(
						getActivity());
				progressDialog.setMessage(getString(R.string.progress_dialog_messange));
				progressDialog.show();

				new RequestTask(getActivity(), getTripDetailseUrl,
						RequestTypes.GET_TRIP_DETAILSE,
						new NetworkCallback() {

							@Override
							public void onResponseError(Context context) {
								progressDialog.dismiss();

							}

							@Override
							public void onRequestError(Context context,
									Exception e) {
								Log.e("timeoutlog",
										"error is time out: " + e.getMessage());
								try {
									// if connection is lost
									progressDialog.dismiss();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								// A failed request is handled like having no network:
								// offline-capable drivers get the local time check, others get a
								// toast.
								if (MyDayApplication.getCurrentDriverProfile()
										.isCanWorkingOffline()) {
									checkIfDriverCanUpdateStatusOffline(Status);
								} else
									ToastUtil
											.toster(
													MyDayApplication.applicationContext
															.getString(R.string.can_not_report_status_in_offline_state),
													true);
							}

							@Override
							public void onDataRecived(Context context, String Data) {

								try {
									progressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									ParseTripLineResponse parser = new ParseTripLineResponse(
											Data);
									ArrayList<Trip> result = parser.parse();
									// Only the first parsed trip is checked; an empty result stops
									// the report with a toast.
									if (result.size() <= 0)
										ToastUtil
												.toster(
														MyDayApplication.applicationContext
																.getString(R.string.no_trip_details),
														false);
									else {
										// Branches on the button mode. START mode is blocked when
										// the server reports STATE_START_OUT_OF_TIME, FINISH mode
										// when it reports STATE_FINISH_OUT_OF_TIME, and a confirm
										// (OK) is sent without a check.
										Trip currentTrip = result.get(0);

										// change only if starting is ok
										if (confirmBtnState == BTN_STATE_START) {
											if (currentTrip.getTripStatus() != Trip.TripState.STATE_START_OUT_OF_TIME)
												sendTripStatus(Status);
											else
												ToastUtil
														.toster(
																MyDayApplication.applicationContext
																		.getString(R.string.start_out_of_time),
																false);
										} else if (confirmBtnState == BTN_STATE_FINISH) {
											if (currentTrip.getTripStatus() != Trip.TripState.STATE_FINISH_OUT_OF_TIME)
												sendTripStatus(Status);
											else
												ToastUtil
														.toster(
																MyDayApplication.applicationContext
																		.getString(R.string.stop_out_of_time),
																false);

										} else
											// send any way
											sendTripStatus(Status);
									}

								} catch (Exception e) {
									// can not read response
								}
							}
						}).execute();
			}
		} else {
			// No network: the same offline rule as in onRequestError applies.
			if (MyDayApplication.getCurrentDriverProfile()
					.isCanWorkingOffline()) {
				checkIfDriverCanUpdateStatusOffline(Status);
			} else
				ToastUtil
						.toster(MyDayApplication.applicationContext
								.getString(R.string.can_not_report_status_in_offline_state),
								true);
		}
	}

	/**
	 * Offline counterpart of the server check: start and finish reports go through
	 * Trip.tripReportValidation on the cached trip, while a confirm is sent without a check.
	 */
	private void checkIfDriverCanUpdateStatusOffline(int Status) {
		// change only if starting is ok
		if (confirmBtnState == BTN_STATE_START) {
			if (Trip.tripReportValidation(selectedTrip, Status))
				sendTripStatus(Status);
			else
				ToastUtil.toster(MyDayApplication.applicationContext
						.getString(R.string.start_out_of_time), false);
		} else if (confirmBtnState == BTN_STATE_FINISH) {
			if (Trip.tripReportValidation(selectedTrip, Status))
				sendTripStatus(Status);
			else
				ToastUtil.toster(MyDayApplication.applicationContext
						.getString(R.string.stop_out_of_time), false);

		} else
			// send any way
			sendTripStatus(Status);
	}

	/**
	 * Builds the send-status URL from the trip code, status and position. With a known location,
	 * the address lookup runs first and its dialog is passed on for preformSendTripStatus to
	 * dismiss.
	 */
	private void sendTripStatus(final int Status) {
		final Location location = MyDayApplication.getCurrentLocation();
		if (location != null) {
			LocationUtil.getInstance(getActivity()).getLocationDescription(
					location, new LocationUtil.locationUtilListener() {
						@Override
						public void onDataRecived(HashMap<String, String> data,
								ProgressDialog dialog) {
							try {
								// Address parts are read by key from the lookup result; an
								// exception while building or sending is only printed, and the
								// report goes no further.
								String city = data.get("City");
								String strert = data.get("Street");
								String Hause = data.get("Hause");

								String sendTripStatusUrl = URLBuilder
										.getSendTripStatusUrl(
												selectedTrip.getTripCode(),
												Status, location.getLatitude(),
												location.getLongitude(),
												city, strert,
												Hause);

								preformSendTripStatus(sendTripStatusUrl, Status,
										dialog);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

		} else {
			// Without a location the report still goes out, with latitude and longitude 0, empty
			// city, street and house, and no dialog to dismiss.
			String sendTripStatusUrl = URLBuilder.getSendTripStatusUrl(
					selectedTrip.getTripCode(), Status, 0, 0, "", "", "");
			preformSendTripStatus(sendTripStatusUrl, Status, null);
		}

	}

	/**
	 * Online, the status task is added to the shared timeout backup manager and preformTasks runs
	 * its queue. Success updates the cached trip list and active trips; failure only dismisses the
	 * dialog and shows a toast. Offline, the task goes to the offline thread if the profile allows
	 * it.
	 */
	private void preformSendTripStatus(String sendTripStatusUrl,
			final int Status, final ProgressDialog dialog) {

		if (MyDayApplication.networkAccess(getActivity())) {

			final TimeOutBackupTask senTripStatusTask = new TimeOutBackupTask(
					sendTripStatusUrl, RequestTypes.SEND_TRIP_STATUS_REQUEST);
			MyDayApplication.getTimeoutBackupTaskingManager().addTask(
					senTripStatusTask);

			MyDayApplication.getTimeoutBackupTaskingManager().preformTasks(
					new TimeoutBackupTaskingManager.BackupManagerCallback() {

						@Override
						public void onFinish() {
							try {
								if (dialog != null)
									dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// updateTripStatusOnStorage also drives the screen change, calling
							// getUpdatedTripAndResetFragment once the list is read.
							updateTripStatusOnStorage(Status);
							// START adds the trip code to the active trips and FINISH removes it;
							// OK and REJECT leave the active trips unchanged.
							if (Status == START)
								MyDayApplication.getActiveTripsManager().addActiveTrip(selectedTrip.getTripCode());
							else if (Status == FINISH)
								MyDayApplication.getActiveTripsManager().removeActiveTripe(selectedTrip.getTripCode());
						}

						@Override
						public void onError() {
							if (dialog != null)
								dialog.dismiss();
							ToastUtil
									.toster(
											MyDayApplication.applicationContext
													.getString(R.string.can_not_report_status),
											true);
						}
					});

		} else {
			// The dialog is dismissed before deciding, because no server request is made in this
			// branch.
			if (dialog != null)
				dialog.dismiss();
			if (MyDayApplication.getCurrentDriverProfile()
					.isCanWorkingOffline()) {
				sendTripStatusInOfflineService(sendTripStatusUrl, Status);
			} else
				ToastUtil
						.toster(MyDayApplication.applicationContext
								.getString(R.string.can_not_report_status_in_offline_state),
								true);
		}
	}

	/**
	 * Dismisses the given dialog or, without one, the task's own dialog, shows the message if one
	 * is given, then pops the back stack while isOn holds; any exception is swallowed.
	 */
	private void disimisDialogAndGoToBackStack(RequestTask addCardTask,
			ProgressDialog progressDeleg, String string) {
		try {
			if (progressDeleg != null)
				progressDeleg.dismiss();
			else if (addCardTask.dialog != null)
				addCardTask.dismisDialog();
			if (string != null)
				ToastUtil.toster(string, false);
			if (isOn) {
				try {
					getActivity().getSupportFragmentManager().popBackStack();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reports without waiting for the server: the request is queued for the offline thread, and
	 * the stored status and active trips change at once.
	 */
	private void sendTripStatusInOfflineService(String sendTripStatusUrl,
			int Status) {
		ToastUtil.toster(MyDayApplication.applicationContext
				.getString(R.string.off_line_message), true);
		Task senTripStatusTask = new Task(sendTripStatusUrl, RequestTypes.SEND_TRIP_STATUS_REQUEST);
		OfflinTaskingThread.getInstance(getActivity()).addTask(
				senTripStatusTask);

		updateTripStatusOnStorage(Status);
		if (Status == START)
			MyDayApplication.getActiveTripsManager().addActiveTrip(selectedTrip.getTripCode());
		else if (Status == FINISH)
			MyDayApplication.getActiveTripsManager().removeActiveTripe(selectedTrip.getTripCode());
	}

	/**
	 * Reads the cached trip list asynchronously, updates the first trip whose code matches
	 * selectedTrip ignoring case, and writes the whole list back. Example: Status START sets
	 * STATE_START and records the report start time in milliseconds.
	 */
	private void updateTripStatusOnStorage(final int Status) {
		// update local storage
		MyDayApplication.storageManager.readFromStorage(
				StorageManager.TRIPS_LIST, new StorageListener() {

					@Override
					public void onDataStorageRcived(String type, Object data) {
						// The reset below runs whenever data arrives, even if the list is null or
						// holds no matching trip; when dataNotFound fires instead, nothing happens
						// and the screen stays as it is.
						ArrayList<Trip> list = (ArrayList<Trip>) data;
						if (list != null) {
							for (int i = 0; i < list.size(); i++) {
								if (list != null && list.get(i) != null
										&& list.get(i).getTripCode() != null
										&& selectedTrip != null
										&& selectedTrip.getTripCode() != null
										&& list.get(i)
												.getTripCode()
												.equalsIgnoreCase(
														selectedTrip
																.getTripCode())) {

									if (Status == START) {
										list.get(i).setTripStatus(Trip.TripState.STATE_START);
										list.get(i).setReportStartTime(
												Calendar.getInstance()
														.getTimeInMillis());
									} else if (Status == FINISH)
										list.get(i).setTripStatus(Trip.TripState.STATE_FINISH);
									else if (Status == OK)
										list.get(i).setTripStatus(Trip.TripState.STATE_OK_BUT_NOT_START);
									else if (Status == REJECT)
										list.get(i).setTripStatus(Trip.TripState.STATE_MISSING);
									MyDayApplication.storageManager
											.writeToStorage(
													StorageManager.TRIPS_LIST,
													list);
									break;
								}
							}
						}
						// change the fragment!
						getUpdatedTripAndResetFragment();
					}

					@Override
					public void dataNotFound(String type) {

					}
				});
	}

	/**
	 * Uses commitAllowingStateLoss, so the transaction does not throw if the activity has already
	 * saved its state.
	 */
	private void openMessageFragment() {
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container,
				DriverMessagesFragment.newInstance()).addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Pushes the station list for this trip onto the back stack, so Back returns here.
	 */
	private void openStationsFragment() {
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container,
				TripStationsListFragment.newInstance(selectedTrip))
				.addToBackStack(null).commit();
	}

	/**
	 * Opens the card reader in verify-passengers mode for this trip; its last argument is true
	 * only when Bluetooth reports STATE_CONNECTED and a current socket exists.
	 */
	private void openCheckCradsFragment() {
		// Cards can only be checked on a started trip.
		if (selectedTrip.getTripStatus() != Trip.TripState.STATE_START)
		{
			ToastUtil
					.toster(
							MyDayApplication.applicationContext
									.getString(R.string.can_not_add_passengers_message),
							false);
		} else {
			FragmentTransaction transaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			if (MyDayApplication.getBluetoothState() == BluetoothManager.BluetoothState.STATE_CONNECTED
					&& MyDayApplication.getCurrentSoket() != null) {
				transaction.replace(
						R.id.container,
						CardRederFragment.newInstance(CardRederFragment.CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS,
								selectedTrip.getTripCode(), null, true))
						.addToBackStack(null).commit();
			} else {
				transaction.replace(
						R.id.container,
						CardRederFragment.newInstance(CardRederFragment.CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS,
								selectedTrip.getTripCode(), null, false))
						.addToBackStack(null).commit();
			}

		}
	}

	/**
	 * Runs after a stored status change. When confirm was in START mode, the trip details are
	 * fetched again, and this fragment is replaced, without a back-stack entry, by a new one built
	 * from the first returned trip. Its buttons then come from the server's status; any other
	 * report just goes back.
	 */
	private void getUpdatedTripAndResetFragment() {
		// USER START THE TRIP
		if (confirmBtnState == BTN_STATE_START) {
			String getTripDetailseUrl = URLBuilder
					.getTripDetailseUrl(selectedTrip.getTripCode());
			if (MyDayApplication.networkAccess(getActivity())) {
				if (getTripDetailseUrl != null) {
					final ProgressDialog progressDialog = new ProgressDialog(
							getActivity());
					progressDialog.setMessage(getString(R.string.progress_dialog_messange));
					progressDialog.show();

					new RequestTask(getActivity(), getTripDetailseUrl,
							RequestTypes.GET_TRIP_DETAILSE,
							new NetworkCallback() {

								// On any failure the dialog is closed and the old screen stays,
								// with no retry.
								@Override
								public void onResponseError(Context context) {
									progressDialog.dismiss();

								}

								@Override
								public void onRequestError(Context context,
										Exception e) {
									Log.e("timeoutlog",
											"error is time out: "
													+ e.getMessage());
									try {
										// if connection is lost
										progressDialog.dismiss();
									} catch (Exception e2) {
										e2.printStackTrace();
									}

								}

								@Override
								public void onDataRecived(Context context,
										String Data) {

									try {
										progressDialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										ParseTripLineResponse parser = new ParseTripLineResponse(
												Data);
										ArrayList<Trip> result = parser.parse();
										if (result.size() <= 0) {
											ToastUtil
													.toster(
															MyDayApplication.applicationContext
																	.getString(R.string.no_trip_details),
															false);
										} else {
											Trip currentTrip = result.get(0);

											TripScreenFragment fragment = TripScreenFragment
													.newInstance(currentTrip);
											// commitAllowingStateLoss lets the replace go through
											// even if the response arrives after the activity
											// saved its state.
											getActivity()
													.getSupportFragmentManager()
													.beginTransaction()
													.replace(R.id.container,
															fragment)
													.commitAllowingStateLoss();
										}

									} catch (Exception e) {
										// can not read response
										e.printStackTrace();
									}
								}
							}).execute();
				}
			}
		} else {
			// only go back
			getActivity().onBackPressed();
		}
	}
}
