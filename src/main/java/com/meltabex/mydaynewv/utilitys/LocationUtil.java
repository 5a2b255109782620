package com.meltabex.mydaynewv.utilitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.objects.Station;
import com.meltabex.mydaynewv.objects.StationAndPassenger;

import java.util.HashMap;
import java.util.List;

/**
 * Geocoder helpers. getInstance keeps one instance and gives it the latest context, which shows
 * the progress dialog of getLocationDescription.
 */
public class LocationUtil {
	private static LocationUtil instance;

	private Context context;

	private LocationUtil(Context context) {
		this.context = context;
	}

	public static LocationUtil getInstance(Context context) {
		if (instance == null)
			instance = new LocationUtil(context);
		instance.context = context;
		return instance;
	}

	/**
	 * Distance in kilometres.
	 */
	public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0] / 1000.0;
	}

	/**
	 * Shows a progress dialog, looks the location up on its own thread and hands the city, street
	 * and house ("" when unknown) with the dialog to the listener on the main thread. The listener
	 * dismisses the dialog.
	 */
	public void getLocationDescription(final Location location, final locationUtilListener listener) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.progress_dialog_messange));
		dialog.show();
		final Geocoder geocoder = new Geocoder(context.getApplicationContext());
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final HashMap<String, String> data = new HashMap<String, String>();
				data.put("City", "");
				data.put("Street", "");
				data.put("Hause", "");
				try {
					List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						if (address.getLocality() != null)
							data.put("City", address.getLocality());
						if (address.getThoroughfare() != null)
							data.put("Street", address.getThoroughfare());
						if (address.getSubThoroughfare() != null)
							data.put("Hause", address.getSubThoroughfare());
					}
				} catch (Exception e) {
					Log.e("mydaylog", "getLocationDescription failed: " + e.getMessage());
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDataRecived(data, dialog);
					}
				});
			}
		}.start();
	}

	public boolean getStationLocationByStationAddress(Station station) {
		Address address = getAddress(station.getStationFullAddress());
		if (address == null)
			return false;
		station.setStationLat(String.valueOf(address.getLatitude()));
		station.setStationLon(String.valueOf(address.getLongitude()));
		return true;
	}

	public boolean getStationLocationByStationAddress(StationAndPassenger station) {
		Address address = getAddress(station.getStationFullAddress());
		if (address == null)
			return false;
		station.setStationLat(String.valueOf(address.getLatitude()));
		station.setStationLon(String.valueOf(address.getLongitude()));
		return true;
	}

	/**
	 * The first match for the address, or null when there is none or the lookup fails.
	 */
	private Address getAddress(String fullAddress) {
		try {
			List<Address> addresses = new Geocoder(context.getApplicationContext()).getFromLocationName(fullAddress, 1);
			if (addresses != null && addresses.size() > 0)
				return addresses.get(0);
		} catch (Exception e) {
			Log.e("mydaylog", "getStationLocationByStationAddress failed: " + e.getMessage());
		}
		return null;
	}

	public interface locationUtilListener {

		public void onDataRecived(HashMap<String, String> data, ProgressDialog dialog);

	}
}
