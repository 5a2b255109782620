package com.meltabex.mydaynewv.location.models;

import android.content.Context;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.meltabex.mydaynewv.activitys.MyDayApplication;

import java.util.List;

/**
 * Geocoder lookups between addresses and coordinates. Both block, so callers off the main thread
 * are best.
 */
public class Address {

    /**
     * The first match for the address, or null when there is none or the lookup fails.
     */
    public static LatLng getLatLngFromAddress(String strAddress) {
        try {
            List<android.location.Address> addresses = new Geocoder(MyDayApplication.applicationContext).getFromLocationName(strAddress, 1);
            if (addresses != null && addresses.size() > 0) {
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            }
        } catch (Exception e) {
            Log.e("locationlog", "getLatLngFromAddress failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * The address lines of the first match joined by ", ", or "" when there is none.
     */
    public static String getCompleteAddressString(Context context, double latitude, double longitude) {
        String strAdd = "";
        try {
            List<android.location.Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                android.location.Address address = addresses.get(0);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0)
                        builder.append(", ");
                    builder.append(address.getAddressLine(i));
                }
                strAdd = builder.toString();
            }
        } catch (Exception e) {
            Log.e("locationlog", "getCompleteAddressString failed: " + e.getMessage());
        }
        return strAdd;
    }
}
