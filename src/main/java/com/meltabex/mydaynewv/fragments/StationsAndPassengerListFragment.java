/*
 * Shows one trip's stations and passengers in a list. The list is fetched from the server on every
 * resume and cached in storage under a key built from the trip code. The cache is read back when
 * there is no network or the request fails, but only if the driver profile allows offline work.
 * Row callbacks open Waze, dial a passenger, open a station screen, or board a passenger by hand
 * through a confirm dialog, a trip-state check, an optional reason choice and a card verification
 * request. That request's parsed result is shown as a custom toast with a sound. Shared state is
 * the trip from the arguments, the current item list and the two phone numbers held between the
 * phone dialog and its item callback.
 */
package com.meltabex.mydaynewv.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.XMLparser.ParseMagneticCardRespons;
import com.meltabex.mydaynewv.XMLparser.ParseStationAndPassListResponse;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.adapters.StationAndPassengerListAdapter;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.MagnticCardResult;
import com.meltabex.mydaynewv.objects.ShortPassenger;
import com.meltabex.mydaynewv.objects.StationAndPassenger;
import com.meltabex.mydaynewv.objects.Trip;
import com.meltabex.mydaynewv.storage.StorageListener;
import com.meltabex.mydaynewv.storage.StorageManager;
import com.meltabex.mydaynewv.utilitys.DialogBuilder;
import com.meltabex.mydaynewv.utilitys.LocationUtil;
import com.meltabex.mydaynewv.utilitys.ToastUtil;
import com.cyvatia.mydatnewv.ui.ShortPassengerView;

import java.util.ArrayList;

/**
 * Listens to its own two buttons and the list view, handles row callbacks from the adapter and
 * passenger views, and receives the phone-number picker dialog's callbacks.
 */
public class StationsAndPassengerListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		StationAndPassengerListAdapter.StationAndPassengerClickListener, DialogBuilder.dialogListener, ShortPassengerView.OnPassengerTrigersClickListenr
{
    public static final String FARGMENT_NAME="StationsAndPassengerListFragment";
	public static final String EXTERA_TRIP_CODE = "TripCode";
	public static final String EXTERA_STATION = "SelectedStation";

	/**
	 * Holds the host activity cast to FragmentListener, so the activity must implement that
	 * interface or onViewCreated throws ClassCastException.
	 */
	private FragmentListener fragmentListener;
	/**
	 * Read from the arguments in onCreateView; its trip code feeds every request URL, the storage
	 * key and the card reader screen.
	 */
	private Trip currentTrip;

	private Button addPassengersByIdBtn;
	private Button messageBtn;

	private ListView stationAndPassengerListView;
	private StationAndPassengerListAdapter adapter;
	/**
	 * Replaced whole by each load and never left null after one: a null parse result or a missing
	 * cache entry becomes an empty list.
	 */
	private ArrayList<StationAndPassenger> itemsArray;

	/**
	 * Kept in a field so the anonymous callback can dismiss this task's progress dialog when data
	 * arrives.
	 */
	private RequestTask getStationAndPassengerTask;
	

	/**
	 * Filled only when a passenger has both numbers; onItemPressed indexes it by dialog position,
	 * so 0 dials the first phone and 1 the second.
	 */
	private String[] currentPhones=new String[2];

	/**
	 * The trip is stored as a Serializable under "SelectedTrip", the same key onCreateView reads,
	 * so it survives fragment recreation through the arguments bundle.
	 */
	public static StationsAndPassengerListFragment newInstance(Trip currentTrip)
	{
		StationsAndPassengerListFragment instance = new StationsAndPassengerListFragment();
		Bundle basket = new Bundle();
		basket.putSerializable("SelectedTrip", currentTrip);
		instance.setArguments(basket);
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_station_and_passenger_list, container, false);

		// Needs arguments set by newInstance; a fragment built another way has no arguments and
		// this line fails.
		currentTrip = (Trip) this.getArguments().get("SelectedTrip");

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		addPassengersByIdBtn = (Button) view.findViewById(R.id.add_by_id_btn);
		messageBtn = (Button) view.findViewById(R.id.message_btn);

		stationAndPassengerListView = (ListView) view.findViewById(R.id.station_and_passenger_list);

		addPassengersByIdBtn.setOnClickListener(this);
		messageBtn.setOnClickListener(this);

		stationAndPassengerListView.setOnItemClickListener(this);
		
		fragmentListener=((FragmentListener)getActivity());
		// Reports the change to the host, passing MainActivity's static currentFargment, this
		// fragment and the trip's account name.
		fragmentListener.onFragmentChanged(MainActivity.currentFargment, StationsAndPassengerListFragment.this, currentTrip.getAccName());

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading here means that coming back from the back stack, for example from the card
		// reader or a station screen, shows fresh data.
		getStationsAndPassengersList();

	}
	
	private void updateStationsAndPassengerList(String response)
	{

		ParseStationAndPassListResponse parser = new ParseStationAndPassListResponse(response);
		ArrayList<StationAndPassenger> temp = parser.parse();

		if (temp != null)
		{
			itemsArray = temp;

		} else
		{
			itemsArray = new ArrayList<StationAndPassenger>();
		}

		// Stores the new list before building the view, so a later offline read gets the last
		// server copy.
		updateTripStationsOnStorage();
		setupList();
		
	}

	private void setupList()
	{
		// A new adapter is built on each load, with this fragment as both row listeners.
		adapter = new StationAndPassengerListAdapter(getActivity(), itemsArray, this,this);
		stationAndPassengerListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	private void updateTripStationsOnStorage()
	{
		// The key is the STATIONS_AND_PASS prefix followed by the trip code, e.g. trip code 17
		// gives the prefix plus "17"; tryReadDataFromStorage reads the same key.
		MyDayApplication.storageManager.writeToStorage(StorageManager.STATIONS_AND_PASS + currentTrip.getTripCode(), itemsArray);

	}

	private void getStationsAndPassengersList()
	{
		String getStationAndPassengerUrl = URLBuilder.getStationANDPassengersUrl(currentTrip.getTripCode());
		// Without network access the request is never built; the else branch applies the same
		// offline rule as onRequestError.
		if (MyDayApplication.networkAccess(getActivity()))
		{
			getStationAndPassengerTask = new RequestTask(getActivity(), getStationAndPassengerUrl, RequestTypes.GET_STATIONS_AND_PASSENGERS_REQUEST,
					new NetworkCallback()
					{
						@Override
						public void onResponseError(Context context)
						{

						}

						@Override
						public void onRequestError(Context activity, Exception exception)
						{
							// On a failed request the cache is used only when the profile allows
							// offline work; otherwise the list stays as it was and a toast reports
							// the lost network.
							if (MyDayApplication.getCurrentDriverProfile().isCanWorkingOffline())
							{
								tryReadDataFromStorage();
							} else
							{
								ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);
							}

						}

						@Override
						public void onDataRecived(Context activity, String response)
						{
							// The progress dialog is dismissed before parsing, so it is gone even
							// if list building takes time.
							getStationAndPassengerTask.dismisDialog();
							updateStationsAndPassengerList(response);

						}
					});

			// The dialog is attached before execute so it shows for the whole request.
			getStationAndPassengerTask.setShowDialog(new ProgressDialog(getActivity()), MyDayApplication.applicationContext.getResources().getString(R.string.progress_dialog_messange),
					true);
			getStationAndPassengerTask.execute();

		} else
		{
			if (MyDayApplication.getCurrentDriverProfile().isCanWorkingOffline())
			{
				tryReadDataFromStorage();
			} else
			{
				ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);
			}
		}

	}

	
	private void tryReadDataFromStorage()
	{
		MyDayApplication.storageManager.readFromStorage(StorageManager.STATIONS_AND_PASS + currentTrip.getTripCode(), new StorageListener()
		{

			@Override
			public void onDataStorageRcived(String type, Object object)
			{
				// Unchecked cast: the stored object must be the ArrayList<StationAndPassenger>
				// written by updateTripStationsOnStorage.
				ArrayList<StationAndPassenger> items = (ArrayList<StationAndPassenger>) object;
				if (items != null)
				{
					itemsArray = items;
				} else
				{
					itemsArray = new ArrayList<StationAndPassenger>();
				}

				// Cached data is only shown, not written back.
				setupList();

			}

			@Override
			public void dataNotFound(String type)
			{
				itemsArray = new ArrayList<StationAndPassenger>();
				setupList();

			}
		});
	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on the clicked view's id; any other id does nothing.
		switch (v.getId())
		{
		case R.id.message_btn:
			openMessageFragment();
			break;
		case R.id.add_by_id_btn:
			openCheckCradsFragment();
			break;
		default:
			break;
		}
	}

	private void openMessageFragment()
	{
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Added to the back stack so Back returns here, and onResume then reloads the list.
		transaction.replace(R.id.container, DriverMessagesFragment.newInstance()).addToBackStack(null).commit();

	}
	
	@Override
    public void onWazeButtonPressed(StationAndPassenger item, View view)
    {
        navigateByWaze(item);
        
    }
	
	@Override
	public void onPhoneBtnPressed(ShortPassenger pass, View v)
	{
		// A null or blank first number makes the button do nothing, even when a second number
		// exists.
		if (pass.getPass_Phone() != null && !pass.getPass_Phone().trim().equals(""))
		{
			if (pass.getPass_phone_2() != null && !pass.getPass_phone_2().trim().equals(""))
			{
				// Both numbers are saved in the shared array that the dialog lists and
				// onItemPressed reads back by position.
				currentPhones[0]=pass.getPass_Phone();
				currentPhones[1]=pass.getPass_phone_2();
				
				DialogBuilder dialogBuilder = DialogBuilder.getInstance(MainActivity.mainActivity, null);
				// With this fragment as listener, picking an entry reaches onItemPressed with that
				// entry's position.
				dialogBuilder.setDialogListener(StationsAndPassengerListFragment.this);

				try
				{
					dialogBuilder.createDialog(MyDayApplication.applicationContext.getResources().getString(R.string.chose_number), null, true, true, false, null,
							null,currentPhones).builder.create().show();
				} catch (Exception e)
				{
					// A failure while building or showing the picker is only logged, so no number
					// is dialed.
					e.printStackTrace();
				}

			} else
			{
				CallToPassenger(pass.getPass_Phone());

			}

		}
		
	}

	@Override
	public void onAddPassBtnPressed(ShortPassenger pass, View v)
	{
		// a passenger who already arrived was already added
		if (pass.getStatus() != ShortPassenger.STATUS_ARRIVED && pass.getStatus() != ShortPassenger.STATUS_ARRIVED_BUT_NOT_REGISTER)
		{
			// Only passengers not yet marked arrived reach the confirm dialog; the clicked view is
			// cast to ImageView, so it must be one.
			askForAoutoVerifyPassenger(pass, (ImageView) v);

		} else
		{
			ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.pass_was_aaded), false);

		}
		
	}

	@Override
	public void onRemarkbtnPressed(StationAndPassenger item, View view) 
	{
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Opens the station screen for the row's station and current trip, with Back returning
		// here.
		transaction.replace(R.id.container, StationScreenFragment.newInstance(item.getStation(),currentTrip)).addToBackStack(null)
				.commit();
		
	}
	
	private boolean navigateByWaze(StationAndPassenger selectedStation)
	{
	    // Builds a Waze deep link whose q parameter is either the found station location or the
	    // full address text.
	    String url="waze://?q=";
	    
	    // On success the found location is used as the search text; if the address lookup fails,
	    // the full address is used.
	    boolean success= LocationUtil.getInstance(getActivity()).getStationLocationByStationAddress(selectedStation);
	    if(success)
	    {
	        url+=selectedStation.getStationLocation();
	    }else
	    {
	        url+=selectedStation.getStationFullAddress();
	        
	    }
	    
	    
	    
	    try
	    {
	        // Returns false when no installed app handles the waze scheme; otherwise Waze opens
	        // with the search text.
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url) );
	        startActivity(intent);
	        return true;
	       

	    }
	    catch (ActivityNotFoundException ex)
	    {
	        return false;

	    }
	}

	private void CallToPassenger(String number)
	{
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call
		// itself.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + number));
		MainActivity.mainActivity.startActivity(callIntent);
		
	}

	@Override
	public void onPositiveButtonPressed(DialogInterface dialog, int which)
	{
		
	}

	@Override
	public void onNegativeButtonPressed(DialogInterface dialog, int which)
	{
		
	}

	@Override
	public void onItemPressed(DialogInterface dialog, int which)
	{
		// The picker was built from currentPhones, so the pressed position maps straight to the
		// stored number.
		CallToPassenger(currentPhones[which]);
		
	}
	
	private void askForReason(final ShortPassenger item,final ImageView triger)
	{
		
		// The list shows the reason strings, and the pressed position is then used to index the
		// profile's reason objects, so both lists must keep the same order.
		String[] reasons=MyDayApplication.getCurrentDriverProfile().getReasonsAsStringArray();
		
		DialogBuilder dialogBuilder = DialogBuilder.getInstance(MainActivity.mainActivity, null);
		dialogBuilder.setDialogListener(new DialogBuilder.dialogListener()
		{
			@Override
			public void onPositiveButtonPressed(DialogInterface dialog, int which)
			{
				
			}

			@Override
			public void onNegativeButtonPressed(DialogInterface dialog, int which)
			{
				// Cancelling the reason choice shows this toast and sends no request.
				ToastUtil.toster("לא ניתן להעלות נוסע ידנית ללא סיבה !", true);
			}

			@Override
			public void onItemPressed(DialogInterface dialog, int which)
			{
				try
				{
					// Any exception while looking up the reason or starting the request is
					// swallowed, so nothing is reported to the driver.
					String reasonCode=MyDayApplication.getCurrentDriverProfile().getReasons().get(which).getReasonCode();
					sendVerifyCardRequest(item.getMagnetic_card(), triger, reasonCode);

				} catch (Exception e)
				{
					
				}

				
			}
		});
		
		// The dialog is shown only while the fragment is attached to its activity.
		if (isAdded())
		{
			dialogBuilder.createDialog(MyDayApplication.applicationContext.getResources().getString(R.string.chose_reason), null, true,true, false,
				null, null, reasons).builder.create().show();

		}
		
	}


	private void askForAoutoVerifyPassenger(final ShortPassenger item, final ImageView triger)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(MyDayApplication.applicationContext.getResources().getString(R.string.aouto_verify_passenger_title));
		// The "*" in the message resource is replaced by first and last name, e.g. first name A
		// and last name B give "A B".
		builder.setMessage(MyDayApplication.applicationContext.getResources().getString(R.string.aouto_verify_passenger_message)
				.replace("*", item.getFirst_name() + " " + item.getLast_name()));
		builder.setCancelable(true);
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// passengers can only be added while the trip status is 3
				if(currentTrip.getTripStatus() != Trip.TripState.STATE_START)
                {
                    ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.can_not_add_passengers_message), false);
                    return;
                }

				// A reason is asked for only when the profile has at least one; otherwise the
				// request goes out with a null reason code.
				if (MyDayApplication.getCurrentDriverProfile().getReasons().size()>0)
				{
					askForReason(item, triger);
				} else
				{
					sendVerifyCardRequest(item.getMagnetic_card(), triger, null);

				}

			}
		});

		// Cancel does nothing; because the dialog is cancelable, Back also dismisses it.
		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void sendVerifyCardRequest(String cardCode, final ImageView triger, String reasonCode)
	{
		// A null or blank card code stops here with a toast and no request.
		if (cardCode == null || cardCode.trim().equals(""))
		{
			ToastUtil.toster("לא ניתן להעלות נוסע ללא קוד", false);
			return;
		}

		// Marks the confirmation method with CardRederFragment's list constant; a null URL means
		// the details could not be built and is reported by toast.
		String url = URLBuilder.getVerifyPassengerCardUrl(currentTrip.getTripCode(), cardCode, CardRederFragment.CONFIRMATION_METHOD_LIST, reasonCode);

		if (url != null)
		{
			if (MyDayApplication.networkAccess(getActivity()))
			{
				RequestTask verifyCardRequest = new RequestTask(getActivity(), url, RequestTypes.VERIFY_PASSENGER_CARD, new NetworkCallback()
				{
					// Response and request errors are ignored here, and no progress dialog is
					// attached, so a failed verification gives no feedback.
					@Override
					public void onResponseError(Context context)
					{
					}

					@Override
					public void onRequestError(Context context, Exception exception)
					{
					}

					@Override
					public void onDataRecived(Context context, String response)
					{
						ParseMagneticCardRespons parser = new ParseMagneticCardRespons(response);
						MagnticCardResult result = parser.parse();

						preformVerifyPassengersResult(result, triger);
					}
				});

				verifyCardRequest.execute();

			} else
			{
				ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.network_not_avalable), false);

			}
		} else
		{
			ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.uncorrect_detailse), false);

		}
	}


	private void preformVerifyPassengersResult(final MagnticCardResult result, final ImageView triger)
	{
		// Posts to the UI thread so the toast and its views are built there, whichever thread
		// delivers the callback.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showResultToast(result, triger);
			}
		});

	}

	private void showResultToast(MagnticCardResult toShow, ImageView triger)
	{
		View layout = getActivity().getLayoutInflater().inflate(R.layout.custom_card_reder_result_toast, null);

		LinearLayout resultBG = (LinearLayout) layout.findViewById(R.id.alert_bg);
		ImageView resultIcon = (ImageView) layout.findViewById(R.id.result_icon);

		TextView textResult = (TextView) layout.findViewById(R.id.text_result);

		// Background and text colors come straight from the parsed result.
		resultBG.setBackgroundColor(toShow.getBackColor());

		textResult.setTextColor(toShow.getTextColor());

		if (toShow.getText() != null && !toShow.getText().equals(""))
		{
			// With a result text, the label reads "text - name", e.g. text "OK" and name "B" give
			// "OK - B"; with empty text the fallback message and decline icon are used instead.
			textResult.setText(toShow.getText() + " - " + toShow.getName());

		} else
		{
			textResult.setText(MyDayApplication.applicationContext.getResources().getString(R.string.No_passenger_may_up));
			resultIcon.setImageResource(R.drawable.decline);
		}

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();

		// The result's beep type is passed to playSound as a raw sound resource id.
		playSound(toShow.getBeepType());

		// The list is reloaded only when a trigger view was given, so a passenger's new status
		// shows after boarding.
		if (triger != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					getStationsAndPassengersList();

				}
			});

		}

	}

	public void playSound(int soundFileId)
	{
		// MediaPlayer.create prepares the player from the resource id, so start can follow at
		// once.
		MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), soundFileId);
		// The player is released once the sound has played.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});
		mediaPlayer.start();

	}
	
	private void openCheckCradsFragment()
	{
		
		// The card reader opens only for a started trip; otherwise a toast explains that
		// passengers cannot be added.
		if(currentTrip.getTripStatus() != Trip.TripState.STATE_START)
		{
			ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.can_not_add_passengers_message), false);
		}else
		{
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

			// Both a connected Bluetooth state and a non-null socket are needed to pass true to
			// the card reader; in every other case it gets false with the same mode and trip code.
			if (MyDayApplication.getBluetoothState() == BluetoothManager.BluetoothState.STATE_CONNECTED && MyDayApplication.getCurrentSoket()!=null)
			{
				transaction.replace(R.id.container, CardRederFragment.newInstance(CardRederFragment.CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS, currentTrip.getTripCode(), null, true)).addToBackStack(null)
						.commit();

			} else
			{
				transaction.replace(R.id.container, CardRederFragment.newInstance(CardRederFragment.CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS, currentTrip.getTripCode(), null,false)).addToBackStack(null)
						.commit();
			}
		}

	}
	

}
