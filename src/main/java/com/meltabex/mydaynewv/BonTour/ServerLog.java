package com.meltabex.mydaynewv.BonTour;

import android.util.Log;

import com.meltabex.mydaynewv.location.network.ApiLocation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts a log line to the server's saveLog call without waiting for it. A failure is only written
 * to the local log; nothing is thrown to the caller.
 */
public class ServerLog {

    public static void send(String text) {
        sendLog(text);
    }

    public static void sendLog(String text) {
        try {
            ApiLocation.mInterface.sendLog(text).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.e("serverlog", "sendLog failed: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e("serverlog", "sendLog: " + e.getMessage());
        }
    }
}
