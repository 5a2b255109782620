/*
 * Holds remote switches and a code as string fields in one lazily created instance, stored as JSON
 * in SharedPreferences. getInstance loads the saved copy or falls back to defaults. getSetting
 * fetches settings asynchronously, copies known keys onto MyDayApplication.remoteStringConfig,
 * notifies the optional OnSettingChanges listener, then saves. getInstance must run before save,
 * since only getInstance sets the preferences handle.
 */
package com.meltabex.mydaynewv.BonTour;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.location.network.ApiLocation;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RemoteStringConfig {

    public static final String CLASS_NAME = "RemoteStringConfig";
    public String code = "";

    /**
     * Switch values stay strings exactly as the server sends them; these initializers are the
     * defaults.
     */
    public String sendMemoryData = "0";
    public String sendKeepAlive = "1";
    public String sendNfcData = "0";
    public String sendUserData = "0";
    public String sendErrorInServerReq = "0";
    private static RemoteStringConfig instance = null;

    private static SharedPreferences sharedPref;

    /**
     * The lazy load is not synchronized. Example: with nothing stored, the parse yields null, so a
     * new instance is used with sendKeepAlive "1" and the other switches "0".
     */
    public static RemoteStringConfig getInstance() {
        if (instance == null) {
            Gson gson = new Gson();
            sharedPref = MyDayApplication.applicationContext.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
            RemoteStringConfig temp = gson.fromJson(sharedPref.getString(CLASS_NAME, ""), RemoteStringConfig.class);
            if (temp == null)
                instance = new RemoteStringConfig();
            else instance = temp;
        }
        return instance;
    }

    public void save() {
        Gson gson = new Gson();
        try {
            String json = gson.toJson(this);
            Log.i(CLASS_NAME, "save: " + json);
            // commit writes synchronously; Gson skips the static fields but includes mLogTime.
            sharedPref.edit().putString(CLASS_NAME, json).commit();
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    public void getSetting() {
        try {
            Call<GetSettingResponse> call = ApiLocation.mInterface.getSetting();
            // enqueue returns at once; the callbacks run later, when the request ends.
            call.enqueue(new Callback<GetSettingResponse>() {
                @Override
                public void onResponse(Call<GetSettingResponse> call, Response<GetSettingResponse> response) {
                    log("getSetting: onResponse - > " + response.body());
                    try {
                        // A missing body, data or list throws here; the catch skips the listener,
                        // but save still runs.
                        ArrayList<GetSettingResponse.Data.Item> result = response.body().data.settings;
                        for (GetSettingResponse.Data.Item item : result) {
                            log("getSetting: item - > " + item.Key + "|" + item.Value);
                            // Keys match case-sensitively, unknown keys are ignored, and a
                            // repeated key keeps its last value.
                            if (item.Key.equals("sendMemoryData"))
                                MyDayApplication.remoteStringConfig.sendMemoryData = item.Value;
                            else if (item.Key.equals("sendKeepAlive"))
                                MyDayApplication.remoteStringConfig.sendKeepAlive = item.Value;
                            else if (item.Key.equals("sendNfcData"))
                                MyDayApplication.remoteStringConfig.sendNfcData = item.Value;
                            else if (item.Key.equals("sendErrorInServerReq"))
                                MyDayApplication.remoteStringConfig.sendErrorInServerReq = item.Value;
                            else if (item.Key.equals("sendUserData"))
                                MyDayApplication.remoteStringConfig.sendUserData = item.Value;
                            else if (item.Key.equals("code"))
                                MyDayApplication.remoteStringConfig.code = item.Value;
                        }
                        // Fires once, after all items are applied.
                        if (onSettingChanges != null)
                            onSettingChanges.onChange();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    save();
                }

                @Override
                public void onFailure(Call<GetSettingResponse> call, Throwable t) {
                    // A failure only logs; nothing is changed, saved or reported.
                    log("getSetting: onFailure - > " + t.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    OnSettingChanges onSettingChanges;

    public interface OnSettingChanges {
        public void onChange();
    }

    /**
     * A new callback replaces the old one; null stops notifications.
     */
    public void setSettingCallback(OnSettingChanges callback) {
        onSettingChanges = callback;
    }

    private long mLogTime;

    /**
     * Prints the milliseconds since the previous call, then resets the mark; e.g. calls 250 ms
     * apart show {250}.
     */
    private void log(String log) {
        Log.w("REMOTE_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }

}
