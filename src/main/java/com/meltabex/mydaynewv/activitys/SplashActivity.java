/*
 * Runs the app's start-up sequence: it keeps the screen on, shows the version, stores the SIM
 * serial and clears location and trip data, then chains two server requests. Each ads callback,
 * and the offline path, ends by calling sendSimIDRequest. The SIM check then picks the next
 * screen: MainActivity for a registered driver, a request exception or no network; LoginActivity
 * for an error response or an unregistered driver. isOn stops navigation once the activity is
 * destroyed, and mainActiviyOpend stops a login screen from opening after the main screen was
 * started.
 */
package com.meltabex.mydaynewv.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.BonTour.ServerLog;
import com.meltabex.mydaynewv.XMLparser.ParseAdsResponse;
import com.meltabex.mydaynewv.XMLparser.ParseSimIIDResponse;
import com.meltabex.mydaynewv.multilogin.Account;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.AdsObject;
import com.meltabex.mydaynewv.objects.DriverProfile;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

import io.fabric.sdk.android.Fabric;

/**
 * Opening the app here
 */
public class SplashActivity extends Activity {
    /**
     * Cleared in onDestroy and checked by both open methods, so late network callbacks do not
     * start screens.
     */
    private boolean isOn = true;
    private long mLogTime;
    /**
     * Set when MainActivity is started; the error-response and unregistered paths check it before
     * opening login.
     */
    private boolean mainActiviyOpend;
    /**
     * Static flag that NotificationsActivity reads to tell whether a main screen is showing; it is
     * true only between onResume and onPause.
     */
    public static boolean SplashActivityIsOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up first, before the layout and the rest of start-up.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setAppVersionTextView();
        setSimIDAndPhoneNumber();


        // Location and trip state from an earlier session are cleared before the new requests
        // start.
        clearData();
        MyDayApplication.tripManager.clean();
        getAdsObject();
    }


    /**
     * Skipped when myLocationManager is null; otherwise empties the checked-station,
     * station-tracker and location-data collections.
     */
    public void clearData() {
        if (MyDayApplication.myLocationManager != null) {
            MyDayApplication.myLocationManager.getCheckedStation().clear();
            MyDayApplication.myLocationManager.getStationTrackers().clear();
            MyDayApplication.myLocationManager.getmLocationData().clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SplashActivityIsOn = true;
        System.out.println("LIFECYCLE_LOG --- SplashActivityIsOn = " + true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SplashActivityIsOn = false;
    }

    /**
     * When offline, the ads request is skipped and start-up goes straight to the SIM check.
     */
    private void getAdsObject() {
        final String adsUrl = URLBuilder.getAsdObjectUrl();
        if (MyDayApplication.networkAccess(this))
            new RequestTask(this, adsUrl, RequestTypes.GET_ADS_OBJECT, new NetworkCallback() {
                @Override
                public void onResponseError(Context context) {
                    // The failed URL is sent to the server log only when sendErrorInServerReq is
                    // "1"; if reading the config throws, the exception is swallowed and the chain
                    // still continues.
                    try {
                        if (MyDayApplication.remoteStringConfig.sendErrorInServerReq.equals("1")) {
                            ServerLog.sendLog("onResponseError ads:\n" + adsUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendSimIDRequest();
                }

                @Override
                public void onRequestError(Context context, Exception exception) {
                    sendSimIDRequest();
                }

                @Override
                public void onDataRecived(Context context, String response) {
                    // The parsed ads are stored for the whole application before the SIM check
                    // runs.
                    AdsObject adsObject = new ParseAdsResponse(response).parse();
                    Log.e("AdsLog", "ads = " + adsObject.toString());
                    MyDayApplication.setAdsObject(adsObject);
                    sendSimIDRequest();
                }
            }).execute();
        else sendSimIDRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isOn = false;
    }

    //show the application version
    private void setAppVersionTextView() {
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        PackageManager manager = this.getPackageManager();
        // If the package lookup fails, info stays null and the version text keeps its layout
        // default.
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (info != null) {
            appVersion.setText(info.versionName);
        }
    }

    //get the SIM serial number from the phone.
    private void setSimIDAndPhoneNumber() {
        // Only the SIM serial is read; it is stored in MyDayApplication.SIM_ID, which
        // sendSimIDRequest puts into the check URL.
        TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        MyDayApplication.SIM_ID = telephonyManager.getSimSerialNumber();
    }

    /**
     * send sim id to the server
     */
    private void sendSimIDRequest() {
        log("sendSimIDRequest");
        // A null URL ends start-up with an error toast and finish(), without opening another
        // screen.
        final String checkSimIdUrl = URLBuilder.getSimIDUrl(MyDayApplication.SIM_ID);
        log("sendSimIDRequest checkSimIdUrl:" + checkSimIdUrl);
        if (MyDayApplication.networkAccess(this)) {
            if (checkSimIdUrl != null) {
                new RequestTask(this, checkSimIdUrl, RequestTypes.CHECK_SIM_ID_REQUEST, new NetworkCallback() {
                    @Override
                    public void onResponseError(Context context) {
                        // An error response shows a failure toast and opens login, unless
                        // MainActivity was already started.
                        ToastUtil.toster(getString(R.string.request_it_field), true);
                        try {
                            if (MyDayApplication.remoteStringConfig.sendErrorInServerReq.equals("1")) {
                                ServerLog.sendLog("onResponseError splash:\n" + checkSimIdUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!mainActiviyOpend)
                            openLoginActivity();
                    }

                    // A request exception is handled like being offline: the user goes to
                    // MainActivity with an offline notice.
                    @Override
                    public void onRequestError(Context context, Exception exception) {
                        ToastUtil.toster(getString(R.string.off_line_login_message), true);
                        openMainActivity();
                    }

                    @Override
                    public void onDataRecived(Context context, String response) {
                        DriverProfile driverProfile = new ParseSimIIDResponse(response).parse();
                        log("sendSimIDRequest onDataRecived " + response);
                        // For a registered driver, the client code decides the profile. If the
                        // saved client code belongs to a stored account, the response is parsed
                        // again for that client and that account becomes current; otherwise the
                        // default profile and its company code are saved.
                        if (driverProfile.isRegistered()) {
                            boolean accountFound = false;
                            String clientCode = MyDayApplication.multipleLoginManager.savedClientCode;
                            if (clientCode != null) {
                                log("clientCode " + clientCode);
                                DriverProfile savedClientProfile = new ParseSimIIDResponse(response, clientCode).parse();
                                for (Account a : MyDayApplication.multipleLoginManager.getAccounts()) {
                                    // matches treats the saved client code as a regular
                                    // expression, and the whole account code must match it.
                                    if (a.clientCode.matches(clientCode)) {
                                        accountFound = true;
                                        MyDayApplication.appPreferences.setClinteCode(clientCode);
                                        MyDayApplication.setCurrentDriverProfile(savedClientProfile);
                                        DriverProfile.saveDriverProfileToStorage(SplashActivity.this, savedClientProfile);
                                        MyDayApplication.multipleLoginManager.currentAcount = a;
                                        break;
                                    }
                                }
                            }
                            if (!accountFound) {
                                MyDayApplication.appPreferences.setClinteCode(driverProfile.getCompanyCode());
                                MyDayApplication.setCurrentDriverProfile(driverProfile);
                                DriverProfile.saveDriverProfileToStorage(SplashActivity.this, driverProfile);
                            }

                            openMainActivity();
                        } else {
                            if (!mainActiviyOpend)
                                openLoginActivity();

                        }
                    }
                }).execute();
            } else {
                ToastUtil.toster(getString(R.string.uncorrect_detailse), false);
                finish();
            }
        } else {
            // Without network access, start-up still goes on to MainActivity with an offline
            // notice.
            ToastUtil.toster(getString(R.string.off_line_login_message), true);
            openMainActivity();
        }
    }

    //open the loginActivity
    private void openLoginActivity() {
        // The splash stays behind the login screen for one second and then finishes itself;
        // nothing happens if the splash was already destroyed.
        if (isOn) {
            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }
    }

    //open the mainActivity
    private void openMainActivity() {
        if (isOn) {
            // The flag is set before the start, so a later error callback cannot also open the
            // login screen.
            mainActiviyOpend = true;
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }
    }

    /**
     * Logs the milliseconds since this instance's previous call; the first entry counts from 0,
     * that is, from the epoch.
     */
    private void log(String log) {
        Log.w("SPLASH_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }
}
