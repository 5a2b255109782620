/*
 * Shows the driver's trips for the date held in the application-wide calendar. Each resume sends a
 * request for that date. A response is parsed, shown, and saved to storage when the date is today.
 * With no network, a null URL or a failed request, a driver allowed to work offline sees today's
 * stored list with an offline indicator, or an empty list for other days. Moving to the previous
 * or next day changes the shared calendar, cancels the pending request and requests again. Pause
 * and resume both run a trip-data clean that happens at most once a day.
 */
package com.meltabex.mydaynewv.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.XMLparser.ParseTripLineResponse;
import com.meltabex.mydaynewv.activitys.LoginActivity;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.activitys.SplashActivity;
import com.meltabex.mydaynewv.adapters.TripsListAdapter;
import com.meltabex.mydaynewv.multilogin.Account;
import com.meltabex.mydaynewv.multilogin.MultiplaLoginActivity;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.Trip;
import com.meltabex.mydaynewv.storage.StorageListener;
import com.meltabex.mydaynewv.storage.StorageManager;
import com.meltabex.mydaynewv.utilitys.ToastUtil;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TripsListFragment extends Fragment implements View.OnClickListener ,AdapterView.OnItemClickListener{


	private Button settingsBtn, messageBtn;
	private ListView tripsList;
	private FragmentListener fragmentListener;

	private String[] dayOfWeek;
	private TripsListAdapter adapter;
	/**
	 * True from onViewCreated until onDestroy; a response that arrives outside that window is
	 * ignored in onDataRecived.
	 */
	private boolean isOn;
	private ArrayList<Trip> tripsArray;
	/**
	 * Taken from MyDayApplication in onViewCreated; the day-change methods move it and write it
	 * back, so the selected date outlives this fragment.
	 */
	public Calendar mainCalendar;
	
	public static final String FARGMENT_NAME = "TripsListFragment";
	private RequestTask currentRequestTask;
	
	public static TripsListFragment newInstance() {
		return new TripsListFragment();
	} 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_trips_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		settingsBtn = (Button)view.findViewById(R.id.setting_btn);
		messageBtn = (Button)view.findViewById(R.id.message_btn);
		tripsList = (ListView)view.findViewById(R.id.trip_list);
		tripsList.setOnItemClickListener(this);
		settingsBtn.setOnClickListener(this);
		messageBtn.setOnClickListener(this);
		// The settings button shows the ads object's text instead of its own when an ads object
		// exists and asks for it.
		setAdsBtnTextIfNeeded();

		mainCalendar = MyDayApplication.getApplicationCalandar();
		
		fragmentListener = (FragmentListener)getActivity();
		// The title is the day and month plus the weekday name, built by getTimeAsString.
		fragmentListener.onFragmentChanged(MainActivity.currentFargment, this, getTimeAsString(mainCalendar));
		
		isOn = true;

		ImageView b = (ImageView) view.findViewById(R.id.accounts);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), MultiplaLoginActivity.class);
				// Request code 1 is the only code that onActivityResult acts on.
				startActivityForResult(i, 1);
			}
		});
		Account account = MyDayApplication.multipleLoginManager.currentAcount;
		if (account != null && getActivity() != null) {
			// The account image loads with Picasso, and the launcher icon is shown if loading
			// fails.
			Picasso.with(getActivity()).load(account.imageUrl).error(R.drawable.ic_launcher).into((ImageView) view.findViewById(R.id.accounts));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity context = getActivity();
		// The multi-login screen returns "what". 1 restarts this activity with its own intent, 2
		// opens the login screen with "fromML", 3 opens the splash screen, and any other value,
		// including the default 0, does nothing.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			int what = data.getIntExtra("what", 0);

			switch (what) {
				case 1: {
					context.finish();
					startActivity(context.getIntent());
					break;
				}
				case 2: {
					// back to the login screen
					Intent p = new Intent(getActivity(), LoginActivity.class);
					p.putExtra("fromML",true);
					getActivity().startActivity(p);
					getActivity().finish();
					break;
				}
				case 3: {
					Intent p = new Intent(getActivity(), SplashActivity.class);
					getActivity().startActivity(p);
					getActivity().finish();
					break;
				}
			}

		}
	}

	private void setAdsBtnTextIfNeeded() {
		if (MyDayApplication.getAdsObject() != null
				&& MyDayApplication.getAdsObject().showBtnText()) {
			settingsBtn.setText(MyDayApplication.getAdsObject().getBtnText());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isOn = false;
	}



	public void sendGetTripsListRequest(final Calendar calendar)
	{
		// With no driver profile or no external code, nothing is requested and the list keeps its
		// current content.
		if(MyDayApplication.getCurrentDriverProfile() == null || MyDayApplication.getCurrentDriverProfile().getExternalCode() == null)
			return;
		final String driverCode = MyDayApplication.getCurrentDriverProfile().getExternalCode();
		// The date is sent as yyyy-MM-dd, the same format the storage methods compare against
		// today.
		final String date = getDateAsString(calendar);
		String tripsListURL = URLBuilder.getTripListUrl(driverCode, date);
		// A null URL takes the same offline-or-toast path as missing network access.
		if (tripsListURL != null) {
			if(MyDayApplication.networkAccess(getActivity()))
			{
				currentRequestTask = new RequestTask(getActivity(), tripsListURL, RequestTypes.GET_TRIPS_LIST_REQUEST, new NetworkCallback() {
					@Override
					public void onResponseError(Context cx) {
						// A response error shows an empty list and skips the storage fallback.
						currentRequestTask.dismisDialog();
						updateList(null, date);
					}

					@Override
					public void onRequestError(Context cx, Exception e) {
						// A request error with offline work allowed falls back to the stored list;
						// otherwise only a toast is shown.
						if(MyDayApplication.getCurrentDriverProfile().isCanWorkingOffline())
						{
							tryToReadTripsFromStorage(date);
						}
						else
							ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);
					}

					@Override
					public void onDataRecived(Context cx, String dataResponse) {
						// If the fragment is already destroyed, the response is dropped and the
						// dialog is left as the task has it.
						if(isOn)
						{
							currentRequestTask.dismisDialog();
							updateList(dataResponse, date);
							updateOfflineIndicatior(View.GONE);
						}
					}
				});
				// The progress dialog is attached only while the fragment has an activity.
				if (getActivity() != null) {
					currentRequestTask.setShowDialog(new ProgressDialog(getActivity()), MyDayApplication.applicationContext.getResources().getString(R.string.progress_dialog_messange), true);
				}
				currentRequestTask.execute();
			}
			else
			{
				if(MyDayApplication.getCurrentDriverProfile().isCanWorkingOffline()) {
					tryToReadTripsFromStorage(date);
				}else{
					ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);
				}
			}
		}
		else{
			if(MyDayApplication.getCurrentDriverProfile().isCanWorkingOffline()) {
				tryToReadTripsFromStorage(date);
			}else{
				ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);
			}
		}
	}
	
	/**
	 * The indicator lives on the static MainActivity instance; any exception or error from
	 * changing it is swallowed, so this never breaks the list update.
	 */
	private void updateOfflineIndicatior(final int visibility) {
		if (MainActivity.mainActivity != null) {
			try {
				MainActivity.mainActivity.offLineMode.setVisibility(visibility);
			} catch (Exception | Error e) {
			}
		}
	}
	
	private void saveListToStorageIfNeeded(ArrayList<Trip> list, String dateReturned)
	{
		Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd", new Locale("iw", "IL"));
		String currentDate = sfd.format(calendar.getTime());
		
		// Only a non-empty list for today's date is written, so an empty or past-day response
		// never overwrites the stored list.
		if(dateReturned.equalsIgnoreCase(currentDate) && tripsArray != null && tripsArray.size() > 0)
		{
			MyDayApplication.storageManager.writeToStorage(StorageManager.TRIPS_LIST, this.tripsArray);
		}
	}
	
	private void tryToReadTripsFromStorage(String dateReturned)
	{
				Calendar calendar = Calendar.getInstance();
		        SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd", new Locale("iw", "IL"));
				String currentDate = sfd.format(calendar.getTime());
			
				Log.e("tripsdatalog", "tripDate = " + dateReturned + " currentDate = "+currentDate);
			
				// For any date other than today, an empty list is shown and the offline indicator
				// is not turned on.
				if(!dateReturned.equalsIgnoreCase(currentDate))
				{
					tripsArray = new ArrayList<Trip>();
					setupTripsList();
				}
				else
				{
					MyDayApplication.storageManager.readFromStorage(StorageManager.TRIPS_LIST, new StorageListener() {
						
						@Override
						public void onDataStorageRcived(String key, Object value) {
							// If the stored value cannot be used as a trip list, the exception is
							// swallowed and the list is left as it was.
							try
							{
								tripsArray = (ArrayList<Trip>)value;
								setupTripsList();
								updateOfflineIndicatior(View.VISIBLE);
							}
							catch (Exception e)
							{
								
							}
						}
						
						@Override
						public void dataNotFound(String key) {
							tripsArray = new ArrayList<Trip>();
							setupTripsList();
							updateOfflineIndicatior(View.VISIBLE);
						}
					});
				}
	}
	
	private void updateList(String data, String date){
		// Null data means the server gave a response error, so an empty list is shown and nothing
		// is stored.
		if(data == null)
		{
			tripsArray = new ArrayList<Trip>();
		}
		else
		{
			ParseTripLineResponse tripsListResponse = new ParseTripLineResponse(data);
			tripsArray = tripsListResponse.parse();
			// store the list for offline use
			saveListToStorageIfNeeded(tripsArray, date);
		}		
		
		setupTripsList();
	}

	private void setupTripsList()
	{
			adapter = new TripsListAdapter(getActivity(), tripsArray);
			tripsList.setAdapter(adapter);
			adapter.notifyDataSetChanged();		
	}

	public void getPrevioseDayData(){
		if(mainCalendar!=null)
		{
			// The day is moved back by one on the shared calendar, which is stored again before
			// the new request is sent.
			mainCalendar.set(Calendar.DAY_OF_MONTH, mainCalendar.get(Calendar.DAY_OF_MONTH)-1);
			MyDayApplication.setApplicationCalandar(mainCalendar);
			if(currentRequestTask!=null)
			{
				// The pending request is marked cancelled so that only the newly sent request
				// drives the list.
				currentRequestTask.setCancelTask(true);
			}
			sendGetTripsListRequest(mainCalendar);
		}	
	}

	public void getNextDayData(){
		mainCalendar.set(Calendar.DAY_OF_MONTH, mainCalendar.get(Calendar.DAY_OF_MONTH)+1);
		MyDayApplication.setApplicationCalandar(mainCalendar);
		if(currentRequestTask!=null)
		{
			currentRequestTask.setCancelTask(true);
		}
		sendGetTripsListRequest(mainCalendar);
	}
	
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives an index from 0 to 6; the
	 * days_of_week array must have seven entries in that order.
	 */
	public String getTimeAsString(Calendar calendar){
		dayOfWeek = MyDayApplication.applicationContext.getResources().getStringArray(R.array.days_of_week);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM", new Locale("iw", "IL"));
		String temp = sdf.format(calendar.getTime());
		int dayNum = calendar.get(Calendar.DAY_OF_WEEK);
		temp = temp + " " + dayOfWeek[dayNum-1];
		return temp;
	}
	
	private String getDateAsString(Calendar calendar){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("iw", "IL"));
		return sdf.format(calendar.getTime());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.message_btn:
			openMessageFragment();
			break;

		case R.id.setting_btn:
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.container, SettingsFragment.newInstance()).addToBackStack(null).commit();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Trip trip = tripsArray.get(position);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// This commit is allowed after state is saved, unlike the other transactions here, so a
		// late click still opens the trip screen.
		transaction.replace(R.id.container, TripScreenFragment.newInstance(trip), "TripScreenFragment").addToBackStack(null).commitAllowingStateLoss();
	}

	private void openMessageFragment() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, DriverMessagesFragment.newInstance()).addToBackStack(null).commit();
	}

	public void cleanAllData() {
		Log.e("Trip_Manager", "cleanAllData");
		try {
			// Trip data is cleaned at most once a day.
			if (System.currentTimeMillis() - MyDayApplication.tripManager.lastDataClean > DateUtils.DAY_IN_MILLIS) {
				MyDayApplication.tripManager.clean();
				MyDayApplication.tripManager.lastDataClean =System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cleaning on pause as well as on resume lets a day boundary be caught on either side of
		// the app going to the background.
		cleanAllData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		cleanAllData();
		// The list is requested again on each resume, so returning from another screen refreshes
		// the current date.
		if(MyDayApplication.getCurrentDriverProfile()!=null){
			sendGetTripsListRequest(mainCalendar);
		}
		try {
			((MainActivity) getActivity()).setConListener();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
}
