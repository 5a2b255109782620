/*
 * Holds the driver's accounts, the current account, a saved client code and a driver token as a
 * process-wide singleton that getInstance restores from SharedPreferences as JSON and save writes
 * back. Two server flows use it: sendLoginRequest logs in with one account's codes and opens
 * MainActivity, while connectToClient checks the device SIM id for a chosen client, stores the
 * returned company code and ends the calling activity with a result. getInstance must run before
 * save, because it is what sets the shared preferences handle.
 */
package com.meltabex.mydaynewv.multilogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.tallato.MyWay.R;
import com.google.gson.Gson;
import com.meltabex.mydaynewv.BonTour.GetTokenResponse;
import com.meltabex.mydaynewv.BonTour.ServerLog;
import com.meltabex.mydaynewv.XMLparser.ParseSimIIDResponse;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.location.network.ApiFc;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.DriverProfile;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MultipleLoginManager {

    /**
     * Used both as the preferences file name and as the key of the JSON entry; Gson skips static
     * fields, so only instance fields are stored.
     */
    public static final String CLASS_NAME = "MultipleLoginManager";
    private static MultipleLoginManager instance;
    //store in preferences:
    private ArrayList<Account> accounts;
    private long mLogTime;
    /**
     * Serialized along with the list, so after a restore it is a separate object from every
     * element of accounts.
     */
    public Account currentAcount;
    private static SharedPreferences sharedPref;
    public String savedClientCode;
    private String driverToken = null;

    /**
     * Lazily creates the list, so callers never get null and may add to the returned list
     * directly; changes persist only after save.
     */
    public ArrayList<Account> getAccounts() {

        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    public String getDriverToken() {
        return driverToken;
    }

    /**
     * Every token change is written straight to preferences through save.
     */
    public void setDriverToken(String driverToken) {
        this.driverToken = driverToken;
        save();
    }

    /**
     * Does not save; the new list is persisted on the next save call.
     */
    public void setAccounts(ArrayList<Account> accounts) {
        this.accounts = accounts;
    }


    /**
     * Does nothing when URLBuilder returns no login URL. Without network it shows a toast and
     * finishes the activity. Otherwise it stores the account's client code in app preferences
     * before sending, so it is kept even if the request fails, and both error callbacks do
     * nothing.
     */
    public void sendLoginRequest(final Activity activity, Account account) {
        log("sendLoginRequest account:" + account);

        String loginUrl = URLBuilder.getLoginUrl(account.driverCode, account.clientCode, account.phoneNumber);
        log("sendLoginRequest loginUrl:" + loginUrl);

        if (loginUrl != null) {

            if (MyDayApplication.networkAccess(activity)) {
                MyDayApplication.appPreferences.setClinteCode(account.clientCode);

                new RequestTask(activity, loginUrl, RequestTypes.LOGIN_REQUEST,
                        new NetworkCallback() {

                            @Override
                            public void onResponseError(Context context) {

                            }

                            @Override
                            public void onRequestError(Context context, Exception e) {
                            }

                            @Override
                            public void onDataRecived(Context context, String reciveData) {
                                ParseSimIIDResponse parse = new ParseSimIIDResponse(reciveData);
                                final DriverProfile driverProfile = parse.parse();
                                log("sendLoginRequest driverProfile response:" + driverProfile);
                                // Only a registered profile proceeds; any other reply shows the
                                // invalid login toast and leaves the activity open.
                                if (driverProfile.isRegistered()) {
                                    MyDayApplication.setCurrentDriverProfile(driverProfile);
                                    String updateSimIDUrl = URLBuilder.getUpdateSimIDUrl(driverProfile.getInternalCode(), MyDayApplication.SIM_ID);
                                    log("sendLoginRequest updateSimIDUrl:" + updateSimIDUrl);
                                    // Sent with no callback, so its outcome is not checked before
                                    // MainActivity opens.
                                    new RequestTask(activity, updateSimIDUrl, RequestTypes.UPDATE_SIM_ID_REQUEST, null)
                                            .execute();

                                    log("sendLoginRequest dstartActivity");

                                    Intent intent = new Intent(activity, MainActivity.class);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

                                    // The activity closes 1000 ms after MainActivity is started,
                                    // not at once; the Handler uses the looper of the thread
                                    // running this callback.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            activity.finish();
                                        }
                                    }, 1000);

                                } else {
                                    ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.invalid_login), false);
                                }
                            }
                        }).
                        execute();
            } else {
                ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.network_not_avalable), false);
                activity.finish();
            }
        }
    }

    /**
     * Restores the singleton on first use from the JSON stored under CLASS_NAME and keeps the
     * preferences handle that save needs; when Gson yields null a fresh empty manager is used.
     */
    public static MultipleLoginManager getInstance() {
        if (instance == null) {
            Gson gson = new Gson();
            sharedPref = MyDayApplication.applicationContext.getSharedPreferences(CLASS_NAME, Activity.MODE_PRIVATE);
            String json = sharedPref.getString(CLASS_NAME, "");
            MultipleLoginManager manager = gson.fromJson(json, MultipleLoginManager.class);
            instance = manager == null ? new MultipleLoginManager() : manager;
        }
        return instance;
    }

    /**
     * Serializes the whole object, token included, and writes it with commit, which blocks until
     * the write finishes. If the account list changes during serialization, Gson's iteration
     * throws ConcurrentModificationException and this save is skipped with only a stack trace.
     */
    public void save() {
        Gson gson = new Gson();
        try {
            String json = gson.toJson(this);
            // the serialized state holds the driver token, so it is not logged
            Log.i(CLASS_NAME, "save");
            sharedPref.edit().putString(CLASS_NAME, json).commit();
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
    /**
     * Checks network first, then the SIM id URL; either failing shows a toast and finishes the
     * activity without a result. Otherwise it shows the optional progress view and sends the
     * check, and every callback hides that view again.
     */
    public void connectToClient(final Activity activity, final String selectedClient, final FrameLayout pb) {
        log("sendSimIDRequest");

        final String checkSimIdUrl = URLBuilder.getSimIDUrl(MyDayApplication.SIM_ID);
        log("sendSimIDRequest checkSimIdUrl:" + checkSimIdUrl);

        if (MyDayApplication.networkAccess(activity)) {
            if (checkSimIdUrl != null) {
                try {
                    if (pb != null)
                        pb.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new RequestTask(activity, checkSimIdUrl, RequestTypes.CHECK_SIM_ID_REQUEST, new NetworkCallback() {

                    @Override
                    public void onResponseError(Context context) {

                        try {
                            // Only when the remote config flag is "1" is the failing URL sent to
                            // the server log; a null flag ends in the catch.
                            if (MyDayApplication.remoteStringConfig.sendErrorInServerReq.equals("1")) {
                                ServerLog.sendLog("onResponseError :\n" + checkSimIdUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ToastUtil.toster(activity.getResources().getString(R.string.request_it_field) + ":" + "Time-out", true);
                        try {
                            if (pb != null)
                                pb.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestError(Context context, Exception e) {
                        ToastUtil.toster(activity.getResources().getString(R.string.off_line_login_message), true);
                        try {
                            if (pb != null)
                                pb.setVisibility(View.GONE);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onDataRecived(Context context, String reciveData) {

                        ParseSimIIDResponse parse = new ParseSimIIDResponse(reciveData, selectedClient);
                        DriverProfile driverProfile = parse.parse();
                        log("sendSimIDRequest onDataRecived " + reciveData);
                        if (driverProfile.isRegistered()) {
                            // The company code goes to the application's manager instance and to
                            // app preferences, whose client code the account screen compares
                            // against to mark the current account.
                            MyDayApplication.multipleLoginManager.savedClientCode = driverProfile.getCompanyCode();
                            MyDayApplication.multipleLoginManager.save();
                            MyDayApplication.appPreferences.setClinteCode(driverProfile.getCompanyCode());
                            MyDayApplication.setCurrentDriverProfile(driverProfile);
                            DriverProfile.saveDriverProfileToStorage(activity, driverProfile);

                            Intent returnIntent = new Intent();
                            // what=1 tells the caller that a switch succeeded; an unregistered
                            // reply shows the offline toast and keeps the activity open.
                            returnIntent.putExtra("what", 1);
                            activity.setResult(Activity.RESULT_OK, returnIntent);
                            activity.finish();
                        } else {
                            ToastUtil.toster(activity.getResources().getString(R.string.off_line_login_message), true);
                        }

                        try {
                            if (pb != null)
                                pb.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
            } else {
                ToastUtil.toster(activity.getResources().getString(R.string.uncorrect_detailse), false);
                activity.finish();
            }
        } else {
            ToastUtil.toster(activity.getResources().getString(R.string.off_line_login_message), true);
            activity.finish();
        }
    }

    /**
     * A driver code that is not a whole number makes parseLong throw, caught below, so no request
     * is sent. The token call runs asynchronously through the shared Retrofit interface.
     */
    private void getCurrentDriverToken(String driverCode) {
        try {
            long longDriverCode = Long.parseLong(driverCode);
            Call<GetTokenResponse> call = ApiFc.mInterface.getToken(longDriverCode, "");
            call.enqueue(new Callback<GetTokenResponse>() {
                @Override
                public void onResponse(Call<GetTokenResponse> call, Response<GetTokenResponse> response) {
                    // A successful reply with a non-empty token stores it; any other reply stores
                    // null, clearing the old token, and logs an error. A network failure in
                    // onFailure leaves the stored token unchanged.
                    String token = null;
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getToken() != null && !response.body().getToken().isEmpty()) {
                            token = response.body().getToken();
                            MultipleLoginManager.getInstance().setDriverToken(token);
                            return;
                        }
                    }
                    MultipleLoginManager.getInstance().setDriverToken(token);
                    Log.e("LoginManager", "getCurrentDriverToken error");
                }

                @Override
                public void onFailure(Call<GetTokenResponse> call, Throwable t) {
                    Log.e("LoginManager", "getCurrentDriverToken: onFailure");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the milliseconds since the previous call; mLogTime is an instance field, so Gson stores
     * it and a restored manager measures from the saved time.
     */
    private void log(String log) {
        Log.w("MULTIPLE_MANAGER_LOG", " {"
                + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }
}
