/*
 * Shows the passengers booked at one station and opens the phone dialer for the one the user taps.
 * newInstance puts the Station into the argument Bundle, and onCreateView reads it back.
 * onViewCreated then hooks up list clicks, sends the screen title to the main activity, and starts
 * a network request. When the request answers, the response is parsed into Passenger objects and
 * bound to the list adapter. A tap on a passenger with two numbers opens a chooser dialog, and
 * onItemPressed dials the chosen number; a passenger with one number is dialed straight away.
 */
package com.meltabex.mydaynewv.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.XMLparser.ParseStationPassengers;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.adapters.StationPassengersAdapter;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.Passenger;
import com.meltabex.mydaynewv.objects.Station;
import com.meltabex.mydaynewv.utilitys.DialogBuilder;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

import java.util.ArrayList;

public class StationPassengersListFragment extends Fragment implements AdapterView.OnItemClickListener, DialogBuilder.dialogListener {


    public static final String FARGMENT_NAME = "StationPassengersListFragment";

    private ListView passengersList;
    private ArrayList<Passenger> passengersArray;
    private StationPassengersAdapter adapter;
    private Station currentStation;
    private RequestTask getPassengersTask;
    private FragmentListener fragmentListener;
    /**
     * Holds the two numbers shown in the chooser dialog, first number at index 0 and second at
     * index 1; onItemPressed reads it by the tapped item index, so this order must match the
     * dialog's item list.
     */
    private String[] currentPhones = new String[2];
    public StationPassengersListFragment() {
    }

    /**
     * The Station travels as a Serializable under "SelectedStation" so it is still there when the
     * fragment is recreated; onCreateView reads the same key.
     */
    public static StationPassengersListFragment newInstance(Station currentStation) {
        StationPassengersListFragment instance = new StationPassengersListFragment();
        Bundle extras = new Bundle();
        extras.putSerializable("SelectedStation", currentStation );
        instance.setArguments(extras);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_passengers_list, container, false);

        // Must be set here, because onViewCreated runs next and uses currentStation for both the
        // title and the request URL.
        currentStation = (Station) getArguments().get("SelectedStation");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passengersList = (ListView) view.findViewById(R.id.passengers_list);
        passengersList.setOnItemClickListener(this);

        fragmentListener = MainActivity.mainActivity;
        // The title is the Passenger_list_title string with the station index appended directly,
        // so index 3 gives that string followed by "3".
        fragmentListener.onFragmentChanged(MainActivity.currentFargment, this, getString(R.string.Passenger_list_title) + currentStation.getStationIndex());

        getPassengersList();
    }


    /**
     * Parses the response and falls back to an empty list when the parser returns null, so the
     * adapter and onItemClick never see a null list.
     */
    private void updatePassengersListView(String response) {


        ParseStationPassengers parser = new ParseStationPassengers(response);

        ArrayList<Passenger> temp = parser.parse();

        if (temp == null) {

            passengersArray = new ArrayList<Passenger>();

        } else {

            passengersArray = temp;
        }


        adapter = new StationPassengersAdapter(MainActivity.mainActivity, passengersArray);

        passengersList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void getPassengersList() {

        // The URL comes from the station code; a null URL skips the request and shows the network
        // toast instead.
        String getPassengersUrl = URLBuilder.getStationPassengersUrl(currentStation.getStationCode());

        if (MyDayApplication.networkAccess(MainActivity.mainActivity)) {

            if (getPassengersUrl != null) {



                // Only onDataRecived acts. It reads the getPassengersTask field, which is assigned
                // before execute, so the field is set by the time the callback runs.
                getPassengersTask = new RequestTask(MainActivity.mainActivity, getPassengersUrl, RequestTypes.GET_STATION_PASSENGERS, new NetworkCallback() {

                    @Override
                    public void onRequestError(Context context, Exception ex) {


                    }

                    @Override
                    public void onResponseError(Context context) {


                    }

                    @Override
                    public void onDataRecived(Context context, String response) {

                        getPassengersTask.dismisDialog();

                        updatePassengersListView(response);
                    }
                });

                // The progress dialog is attached before execute so it is showing while the
                // request runs; onDataRecived dismisses it before binding.
                getPassengersTask.setShowDialog(new ProgressDialog(MainActivity.mainActivity), getString(R.string.progress_dialog_messange), true);
                getPassengersTask.execute();

            } else {

                ToastUtil.toster(getString(R.string.network_not_avalable), false);
            }

        } else {

            ToastUtil.toster(getString(R.string.network_not_avalable), false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // The position indexes passengersArray, the same list handed to the adapter, so each row
        // maps to one passenger.
        Passenger selectedPassenger = passengersArray.get(position);

        // A passenger with no first number does nothing on tap, even if a second number exists.
        if(selectedPassenger.getPassengerPhones() !=null&& !selectedPassenger.getPassengerPhones().isEmpty()){

            if(selectedPassenger.getPassengerPhones2()!=null && !selectedPassenger.getPassengerPhones2().isEmpty()){

                currentPhones[0] = selectedPassenger.getPassengerPhones();
                currentPhones[1] = selectedPassenger.getPassengerPhones2();

                DialogBuilder dialogBuilder = DialogBuilder.getInstance(MainActivity.mainActivity, null);
                dialogBuilder.setDialogListener(this);

                // The dialog lists currentPhones as its items, and the tapped item comes back
                // through onItemPressed.
                dialogBuilder.createDialog(getString(R.string.chose_number), null, true, true, false, null, null, currentPhones).builder.create().show();

            }else{
                CallToPassenger(selectedPassenger.getPassengerPhones());
            }
        }


    }

    /**
     * ACTION_DIAL opens the dialer prefilled with "tel:" plus the number, for example "tel:123".
     * The user still has to press call, so no call permission is needed.
     */
    private void CallToPassenger(String number){


        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+number));
        MainActivity.mainActivity.startActivity(intent);

    }

    /**
     * The positive and negative buttons are ignored; only item taps do something.
     */
    @Override
    public void onPositiveButtonPressed(DialogInterface dialog, int button) {

    }

    @Override
    public void onNegativeButtonPressed(DialogInterface dialog, int button) {

    }

    @Override
    public void onItemPressed(DialogInterface dialog, int button) {

        // Here button is the index of the tapped dialog item, 0 or 1, matching the order of
        // currentPhones.
        CallToPassenger(currentPhones[button]);
    }
}
