/*
 * Collects a client code, driver code and phone number, builds a login URL from them and sends it
 * when the network is up. If the parsed response shows a registered driver, that profile becomes
 * the application's current driver profile and the SIM id is reported to the server.
 * SplashActivity is then opened, and this activity finishes a second later. When the launching
 * intent carries the boolean extra fromML, Cancel and Back return to MainActivity instead of just
 * closing.
 */
package com.meltabex.mydaynewv.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.BonTour.ServerLog;
import com.meltabex.mydaynewv.XMLparser.ParseSimIIDResponse;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.DriverProfile;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

public class LoginActivity  extends Activity implements View.OnClickListener {

    private EditText driverCode, clinteCode, phontNumber, locationUpdateSecondes;
    private Button connect, cancel;
    /**
     * This is a different field from MyDayApplication.LoginActivityIsOn; only onResume and onPause
     * here change it.
     */
    public static boolean LoginActivityIsOn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Static, so other code can check it without an instance. True from here until onPause.
        LoginActivityIsOn = true;
        System.out.println("LIFECYCLE_LOG --- LoginActivityIsOn = true");
    }
    @Override
    protected void onPause() {
        super.onPause();
        LoginActivityIsOn = false;
    }
    private void initViews(){
        driverCode = (EditText)findViewById(R.id.drive_code_et);
        clinteCode = (EditText)findViewById(R.id.clinte_code_et);
        phontNumber = (EditText)findViewById(R.id.number_phone_et);
        locationUpdateSecondes = (EditText)findViewById(R.id.location_update_seconde);
        connect = (Button)findViewById(R.id.connect_btn);
        cancel = (Button)findViewById(R.id.cancel_btn);

        connect.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.connect_btn:
                String loginUrl = URLBuilder.getLoginUrl(clinteCode.getText().toString(), driverCode.getText().toString(), phontNumber.getText().toString());
                // A null URL is reported as an empty field with a toast, and nothing is sent.
                if(loginUrl!=null){
                    // With no network the user is told, and the screen closes instead of waiting.
                    if(MyDayApplication.networkAccess(this)) {
                        sendLoginRequest(loginUrl);
                    }else{
                        ToastUtil.toster(getString(R.string.network_not_avalable), false);
                        finish();
                    }
                }else{
                    ToastUtil.toster(getString(R.string.empty_login_filed), false);
                }
                break;
            case R.id.cancel_btn:
                // getBoolean returns false when fromML is absent, so only an explicit true reopens
                // MainActivity.
                if(getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("fromML")){
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }else{
                    finish();
                }
                break;
        }
    }
    private void sendLoginRequest(String url){
        new RequestTask(this, url, RequestTypes.LOGIN_REQUEST, new NetworkCallback() {
            @Override
            public void onDataRecived(Context context, String jsonObject) {
                // The raw response text is parsed straight into a DriverProfile before any check
                // is made.
                DriverProfile driverProfile = new ParseSimIIDResponse(jsonObject).parse();
                // A failure while building or sending the log line is printed, and login still
                // goes on.
                try {
                    ServerLog.send("Login - compCode:" + driverProfile.getCompanyCode() + ", " +
                            "driverCode:" + driverProfile.getExternalCode() + ", " + "mobile:" + driverProfile.getMobile_phone() + ", is registered: " + driverProfile.isRegistered());
                }catch (Exception e){e.printStackTrace();}
                Log.e("mydaylog", "response : " + jsonObject);
                // Only a registered profile is stored. Otherwise the current profile is left
                // unchanged and a toast reports the failed login.
                if (driverProfile.isRegistered()) {
                    // The profile is set before SplashActivity starts, so code started from there
                    // can read the new driver through MyDayApplication.
                    MyDayApplication.setCurrentDriverProfile(driverProfile);
                    updateDriveProfileOnServer(driverProfile);
                    openSplashActivity();
                } else {
                    ToastUtil.toster(getString(R.string.invalid_login), false);
                }
            }

            // Request and response errors end silently, with no toast and no retry.
            @Override
            public void onRequestError(Context context, Exception e) {

            }

            @Override
            public void onResponseError(Context context) {

            }


        }).execute();
    }
    private void updateDriveProfileOnServer(DriverProfile driverProfile){
        String url = URLBuilder.getUpdateSimIDUrl(driverProfile.getInternalCode(), MyDayApplication.SIM_ID);
        // With a null callback, the server's reply is not examined here.
        new RequestTask(this, url, RequestTypes.UPDATE_SIM_ID_REQUEST,null).execute();
    }

    /**
     * Uses the same delayed-finish pattern as openSplashActivity, but opens MainActivity.
     */
    private void openMainActivity(){
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                finish();
            }
        };

        handler.postDelayed(r, 1000);

    }
    private void openSplashActivity(){
        Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // The Handler binds to the calling thread's Looper. finish runs 1000 ms after the new
        // activity is started, so this screen stays on the back stack for that second.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                finish();
            }
        };

        handler.postDelayed(r, 1000);

    }

    @Override
    public void onBackPressed() {
        // Mirrors the cancel button: with fromML set, Back goes to MainActivity; otherwise the
        // default back behavior applies.
        if(getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("fromML")){
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }else {
            super.onBackPressed();
        }
    }
}
