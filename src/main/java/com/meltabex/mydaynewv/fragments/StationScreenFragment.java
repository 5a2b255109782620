package com.meltabex.mydaynewv.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.objects.Station;
import com.meltabex.mydaynewv.objects.Trip;
import com.meltabex.mydaynewv.utilitys.LocationUtil;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

public class StationScreenFragment extends Fragment implements View.OnClickListener {


    public static final String FARGMENT_NAME = "StationScreenFragment";

    private ImageView wazeBtn;
    private Button checkPassengerCards;
    private Button messageBtn;
    private Button passengersBtn;

    private Station selectedStation;
    private TextView stationTime;
    private TextView stationAddress;
    private TextView passCount;
    private TextView stationRemark;

    private FragmentListener fragmentListener;
    private Trip currentTrip;

    public StationScreenFragment() {


    }

    /**
     * Both objects are stored as Serializable; the "TripCode" key holds the whole Trip, not just
     * its code.
     */
    public static StationScreenFragment newInstance(Station selectedStation, Trip trip) {

        StationScreenFragment instance = new StationScreenFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("SelectedStation", selectedStation);
        bundle.putSerializable("TripCode", trip);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_station_screen, container, false);

        // The station is read with get and the trip with getSerializable; for a Serializable extra
        // both return the stored object.
        selectedStation = (Station) getArguments().get("SelectedStation");
        currentTrip = (Trip) getArguments().getSerializable("TripCode");

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initFragmentViews(view);


        // The host activity is cast to FragmentListener, so any activity hosting this fragment
        // must implement it or a ClassCastException is thrown.
        fragmentListener = (FragmentListener) getActivity();
        // The title is the station_count string, a space and the index, for example station_count
        // + " 2".
        fragmentListener.onFragmentChanged(MainActivity.currentFargment, this, getString(R.string.station_count) + " " + selectedStation.getStationIndex());
    }


    private void initFragmentViews(View view) {

        wazeBtn = (ImageView) view.findViewById(R.id.waze_btn);
        checkPassengerCards = (Button) view.findViewById(R.id.check_passengers_cards_btn);
        messageBtn = (Button) view.findViewById(R.id.message_btn);
        passengersBtn = (Button) view.findViewById(R.id.passengers_btn);
        stationTime = (TextView) view.findViewById(R.id.station_time);
        stationAddress = (TextView) view.findViewById(R.id.station_addres);
        passCount = (TextView) view.findViewById(R.id.pass_count);
        stationRemark = (TextView) view.findViewById(R.id.station_remark);

        wazeBtn.setOnClickListener(this);
        checkPassengerCards.setOnClickListener(this);
        messageBtn.setOnClickListener(this);
        passengersBtn.setOnClickListener(this);

        stationTime.setText(selectedStation.getStationTime());
        stationAddress.setText(selectedStation.getStationFullAddress());
        passCount.setText(getString(R.string.passengers_count) + selectedStation.getPassengersCount());

        if (selectedStation.isHasRemarks()) {

            // Remarks are trimmed and each "**" becomes a line break, so " a**b " is shown as the
            // remarks label followed by "a", a new line, then "b".
            stationRemark.setText(getString(R.string.remarks) + selectedStation.getStationRemarks().trim().replace("**", "\n"));
        } else {

            // Cleared explicitly so no layout placeholder text stays in place.
            stationRemark.setText("");
        }

        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
        // remarks tappable.
        Linkify.addLinks(stationRemark, Linkify.ALL);
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id; a click from any other view falls through the switch and does
        // nothing.
        switch (v.getId()) {

            case R.id.message_btn:

                openMessageFragment();

                break;

            case R.id.waze_btn:

                boolean success = navigateByWaze();

                if (!success) {

                    ToastUtil.toster("waze is not available in your device", false);
                }

                break;

            case R.id.check_passengers_cards_btn:

                openCheckCradsFragment();

                break;

            case R.id.passengers_btn:

                openPassengersListFragment();

                break;
        }
    }

    /**
     * Returns true only when startActivity succeeds, and the caller shows a toast on false. The
     * query is the station location when it can be had, otherwise the address text.
     */
    private boolean navigateByWaze() {


        boolean isWazeInstalled = false;

        String url = "waze://?q=";


        // With no stored location, LocationUtil tries to resolve one from the address; on success
        // that location goes into the query, otherwise the full address string is sent.
        if (selectedStation.getStationLocation() == null) {

            boolean success = LocationUtil.getInstance(getActivity()).getStationLocationByStationAddress(selectedStation);

            if (success) {
                url = url + selectedStation.getStationLocation();


            } else {
                url = url + selectedStation.getStationFullAddress();
            }
        } else {

            url = url + selectedStation.getStationLocation();

        }

        try {

            Intent i = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(i);
            isWazeInstalled = true;

        } catch (ActivityNotFoundException ex) {

            // no app can handle the waze link

        }

        return isWazeInstalled;
    }


    private void openMessageFragment() {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // Replaces the current screen and adds the transaction to the back stack, so Back brings
        // this station screen back.
        fragmentManager.beginTransaction().replace(R.id.container, DriverMessagesFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    private void openCheckCradsFragment() {


        // The card check opens only when the trip status is STATE_START. Any other status shows a
        // toast and nothing opens.
        if (currentTrip.getTripStatus() != Trip.TripState.STATE_START) {

            ToastUtil.toster(getString(R.string.can_not_add_passengers_message), false);

        } else {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // Both branches open the same reader to verify passengers of this trip. The last argument
            // is true only when Bluetooth reports STATE_CONNECTED and a socket exists.
            if (MyDayApplication.getBluetoothState() == BluetoothManager.BluetoothState.STATE_CONNECTED && MyDayApplication.getCurrentSoket() != null) {

                fragmentManager.beginTransaction().replace(R.id.container, CardRederFragment.newInstance(CardRederFragment.CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS, currentTrip.getTripCode(), null, true))
                        .addToBackStack(null)
                        .commit();

            } else {

                fragmentManager.beginTransaction().replace(R.id.container, CardRederFragment.newInstance(CardRederFragment.CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS, currentTrip.getTripCode(), null, false))
                        .addToBackStack(null)
                        .commit();
            }
        }


    }

    private void openPassengersListFragment() {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // The same Station is passed on so the list fragment can fetch passengers by its station
        // code.
        fragmentManager.beginTransaction().replace(R.id.container, StationPassengersListFragment.newInstance(selectedStation))
                .addToBackStack(null)
                .commit();
    }

}
