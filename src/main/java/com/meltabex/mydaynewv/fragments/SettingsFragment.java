/*
 * Settings screen for the Bluetooth card reader and for ringing notifications, with the app
 * version and an optional ad. Tapping a row flips its checkbox, and onCheckedChanged writes the
 * new value to the application settings. Turning the card reader on may ask the system to enable
 * Bluetooth. onViewCreated attaches the checkbox listeners before loading the stored values.
 * Whenever a stored value differs from the checkbox's initial state, the listener therefore runs
 * during setup: it writes the value back and, for the card reader, can trigger the Bluetooth
 * request right away.
 */
package com.meltabex.mydaynewv.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.location.LocationListActivity;
import com.meltabex.mydaynewv.utilitys.AppUtil;
import com.meltabex.mydaynewv.utilitys.ToastUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	public static final String FARGMENT_NAME = "SettingsFragment";

	private FrameLayout scanBT, disconnectCardReder, onCardReder, onRingingNotifications;
	private FragmentListener fragmentListener;
	private CheckBox onCardRederCheckBox, onRingingNotificationsCheckBox;

	private LinearLayout adsItem;
	private ImageView adsImage;
	private TextView versionTv, adsTxt;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scanBT = (FrameLayout) view.findViewById(R.id.scan_bt_ll);
		disconnectCardReder = (FrameLayout) view.findViewById(R.id.disconnect_card_reder);
		onCardReder = (FrameLayout) view.findViewById(R.id.on_card_reder);
		onRingingNotifications = (FrameLayout) view.findViewById(R.id.on_ringing_notifications);
		onCardRederCheckBox = (CheckBox) view.findViewById(R.id.on_card_reder_cb);
		onRingingNotificationsCheckBox = (CheckBox) view.findViewById(R.id.on_ringing_notifications_cb);
		adsItem = (LinearLayout) view.findViewById(R.id.ads_item);
		adsImage = (ImageView) view.findViewById(R.id.ads_image);
		adsTxt = (TextView) view.findViewById(R.id.ads_text);
		setUpVersion(view);
		setupAdsItem();
		scanBT.setOnClickListener(this);
		disconnectCardReder.setOnClickListener(this);
		onCardReder.setOnClickListener(this);
		onRingingNotifications.setOnClickListener(this);
		onCardRederCheckBox.setOnCheckedChangeListener(this);
		onRingingNotificationsCheckBox.setOnCheckedChangeListener(this);
		// The listeners are already attached here, so setChecked fires onCheckedChanged whenever
		// the stored value changes the box.
		onCardRederCheckBox.setChecked(MyDayApplication.getSettings().isCardRederOn());
		onRingingNotificationsCheckBox.setChecked(MyDayApplication.getSettings().isNotificationsRingingOn());
		// The host activity must implement FragmentListener, or this cast fails.
		fragmentListener = (FragmentListener) getActivity();
		fragmentListener.onFragmentChanged(MainActivity.currentFargment, this, getActivity().getString(R.string.Settings_title));

	}

	private void setUpVersion(View view) {
		versionTv = (TextView) view.findViewById(R.id.versionTv);
		// The label shows "Version: " followed by whatever AppUtil returns for the running app.
		String ver = "Version: " + AppUtil.getApplicationVersion(getActivity());
		versionTv.setText(ver);
		// A long press on the version opens the history of the positions kept for sending.
		versionTv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startActivity(new Intent(getActivity(), LocationListActivity.class));
				return true;
			}
		});
	}

	private void setupAdsItem() {
		if (MyDayApplication.getAdsObject() != null) {
			// The ad's version is written to preferences each time the screen is built with an ad
			// present.
			MyDayApplication.appPreferences.setAdsLastVersion(MyDayApplication.getAdsObject().getVersion());
			adsItem.setVisibility(View.VISIBLE);
			adsTxt.setText(MyDayApplication.getAdsObject().getAdsDesc());
			// The app icon serves as both placeholder and error image. fit() scales the picture to
			// the ImageView's laid-out size, so the load waits until that view has dimensions.
			Picasso.with(getActivity()).load(MyDayApplication.getAdsObject().getAdsPicture()).error(R.drawable.appicon).placeholder(R.drawable.appicon).fit().into(adsImage, new Callback() {

				@Override
				public void onSuccess() {
					// Only logs the view's size once the image is loaded; a failed load does
					// nothing beyond showing the error image.
					Log.e("adssizelog", "h - " + adsImage.getHeight() + " W = " + adsImage.getWidth());
				}

				@Override
				public void onError() {

				}
			});
		} else {
			adsItem.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_bt_ll:
			// Scanning needs both a disconnected reader and the card reader setting turned on.
			// Otherwise a toast explains which condition blocked it.
			if (MyDayApplication.getBluetoothState() == BluetoothManager.BluetoothState.STATE_DICONNECTED) {
				if (MyDayApplication.getSettings().isCardRederOn()) {
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.container, BluetoothScannerFragment.newInstance()).addToBackStack(null).commit();
				} else {
					ToastUtil.toster(getString(R.string.card_reder_is_off), true);
				}
			} else {
				ToastUtil.toster(getString(R.string.cant_scann_is_connected), true);
			}
			break;
		case R.id.disconnect_card_reder:
			// Any state other than disconnected, for example connecting or connected, tears down
			// the Bluetooth communication.
			if (MyDayApplication.getBluetoothState() != BluetoothManager.BluetoothState.STATE_DICONNECTED) {
				BluetoothManager.getInstance(getActivity(), BluetoothAdapter.getDefaultAdapter()).destroyBluetoothCommonication();
			}
			break;
		case R.id.on_card_reder:
			toogleChacked(onCardRederCheckBox);
			break;
		case R.id.on_ringing_notifications:
			toogleChacked(onRingingNotificationsCheckBox);
			break;

		default:
			break;

		}
	}

	private void callToAdsPhone(String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + number));
		MainActivity.mainActivity.startActivity(intent);
	}

	/**
	 * Persists each toggle. Turning the card reader on runs verifyBluetoothState.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.e("mydaylog", "on checked changed");
		switch (buttonView.getId()) {
		case R.id.on_card_reder_cb:
			// The new value is persisted before the Bluetooth check. Turning the setting off only
			// stores false.
			MyDayApplication.getSettings().setCardRederOn(isChecked);
			if (isChecked)
				verifyBluetoothState();
			break;
		case R.id.on_ringing_notifications_cb:
			MyDayApplication.getSettings().setNotificationsRingingOn(isChecked);
			break;
		}

	}

	private void verifyBluetoothState() {
		// When the adapter is off, the system enable dialog is launched with request code 1
		// through the activity. The static flag is set first, and the result goes to the activity
		// rather than to this fragment.
		if (!MainActivity.mainActivity.bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			MainActivity.IS_FROM_SETTINGS_PAGE = true;
			getActivity().startActivityForResult(enableBtIntent, 1);
		}
	}

	/**
	 * Flipping the box triggers onCheckedChanged, which persists the value, so row taps and
	 * checkbox taps share one save path.
	 */
	private void toogleChacked(CheckBox toChange) {
		toChange.setChecked(!toChange.isChecked());
	}

}
