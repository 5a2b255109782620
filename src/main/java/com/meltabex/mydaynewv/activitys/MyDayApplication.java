/*
 * Holds the app's process-wide state in static fields that are filled when the process starts.
 * These include the storage, preferences, trip, location, alert, login and remote-config
 * singletons, the saved settings, the stored driver profile and messages, and a start-up Calendar.
 * Other code reads and replaces this state through static getters and setters without holding an
 * instance. networkAccess answers connectivity questions from the ConnectivityManager captured at
 * start-up. The three location update methods send coordinates to the server only while the
 * location provider flag is on. Fields that onCreate assigns stay null until it has run.
 */
package com.meltabex.mydaynewv.activitys;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.meltabex.mydaynewv.BonTour.RemoteStringConfig;
import com.meltabex.mydaynewv.BonTour.TripManager;
import com.meltabex.mydaynewv.alert.AlertManager;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.location.LocationManager;
import com.meltabex.mydaynewv.location.network.ApiFc;
import com.meltabex.mydaynewv.location.network.ApiLocation;
import com.meltabex.mydaynewv.multilogin.MultipleLoginManager;
import com.meltabex.mydaynewv.network.OfflinTaskingThread;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.TimeoutBackupTaskingManager;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.AdsObject;
import com.meltabex.mydaynewv.objects.DriveMessage;
import com.meltabex.mydaynewv.objects.DriverProfile;
import com.meltabex.mydaynewv.objects.Settings;
import com.meltabex.mydaynewv.storage.ActiveTripsManager;
import com.meltabex.mydaynewv.storage.Preferences;
import com.meltabex.mydaynewv.storage.StorageListener;
import com.meltabex.mydaynewv.storage.StorageManager;
import com.meltabex.mydaynewv.storage.StorageMassagesManager;

import java.util.ArrayList;
import java.util.Calendar;

public class MyDayApplication extends Application {
    /**
     * Seeded from Preferences.getCardType in onCreate.
     */
    public static int cardType;
    private static boolean isLocationProviderEnabled;
    /**
     * LoginActivityIsOn here is a different field from LoginActivity.LoginActivityIsOn.
     */
    public static boolean isAskForUsbPermission, MainActivityIsOn, SplashActivityIsOn, LoginActivityIsOn, appIsOn;
    private static DriverProfile currentDriverProfile;
    private static BluetoothSocket currentSoket;
    public static Preferences appPreferences;
    /**
     * Holds STATE_DICONNECTED until setBluetoothState is called.
     */
    private static BluetoothManager.BluetoothState bluetoothState = BluetoothManager.BluetoothState.STATE_DICONNECTED;
    public static StorageManager storageManager;
    /**
     * Set to the start-up time in onCreate; getApplicationCalandar hands out this same object.
     */
    private static Calendar applicationCalandar;
    public static Context applicationContext;
    private static Location currentLocation;
    private static Settings settings;
    private static AdsObject adsObject;
    public static String SIM_ID;
    private static TimeoutBackupTaskingManager timeoutBackupTaskingManager;
    public static AlertManager alertManager;

    private static StorageMassagesManager storageMassagesManager;
    private static ArrayList<DriveMessage> driverMessages;
    public static MultipleLoginManager multipleLoginManager;

    public static RemoteStringConfig remoteStringConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of start-up; the static location update methods pass it to
        // RequestTask.
        applicationContext = getApplicationContext();
        storageManager = StorageManager.getInstance();
        // HONEYCOMB_MR1 is API 12, so isNewApi becomes true on API 13 and above and stays false
        // otherwise.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1){
            isNewApi = true;
        }
        // The value is computed once, here.
        appIsOn = MainActivityIsOn || SplashActivityIsOn || LoginActivityIsOn;
        Log.e("sdkversionlog", "version - " + Build.VERSION.SDK_INT + " is new api ? " + isNewApi);
        ApiLocation.retrofitSet();
        ApiFc.retrofitSet();
        applicationCalandar = Calendar.getInstance();
        // networkAccess reads this field, so it must not be called before onCreate has run.
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        storageMassagesManager = StorageMassagesManager.getInstance(applicationContext);
        activeTripsManager = ActiveTripsManager.getInstance();
        // loadSettings reads the "settings" SharedPreferences file directly; it runs before
        // appPreferences is assigned.
        loadSettings();
        appPreferences = Preferences.getInstans(getApplicationContext());
        cardType = appPreferences.getCardType();
        tripManager = TripManager.getInstance();
        myLocationManager = LocationManager.getInstance();
        alertManager = AlertManager.getInstance();
        multipleLoginManager  = MultipleLoginManager.getInstance();
        remoteStringConfig = RemoteStringConfig.getInstance();
        remoteStringConfig.getSetting();

        // Thread.start throws IllegalThreadStateException on a thread that was already started, so
        // the shared thread is started only when isAlive is false.
        if(!OfflinTaskingThread.getInstance(getApplicationContext()).isAlive()){
            OfflinTaskingThread.getInstance(getApplicationContext()).start();
        }
        timeoutBackupTaskingManager = TimeoutBackupTaskingManager.getInstance(applicationContext);
    }

    @Override
    public void attachBaseContext(Context base) {
        // MultiDex.install runs here, before onCreate, so classes kept in secondary dex files can
        // be loaded during start-up.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    /**
     * Written only in onCreate.
     */
    public static boolean isNewApi;

    private void loadSettings() {
        // Every key goes through Settings.getPreferanceValueKeyName. A missing key reads as false
        // or "".
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean isConnectedToCardReader = preferences.getBoolean(Settings.getPreferanceValueKeyName(getApplicationContext(), "is_connecet_to_card_reder"), false);
        boolean isCardReaderOn = preferences.getBoolean(Settings.getPreferanceValueKeyName(getApplicationContext(), "IsCardReaderOn"), false);
        String cardRederMACAdress = preferences.getString(Settings.getPreferanceValueKeyName(getApplicationContext(), "cardRederMacAddress"), "");
        String cardRederName = preferences.getString(Settings.getPreferanceValueKeyName(getApplicationContext(), "cardRederName"), "");
        Boolean isNotificationsRingingOn = preferences.getBoolean(Settings.getPreferanceValueKeyName(getApplicationContext(), "isNotificationsRingingOn"), false);
        settings = new Settings(getApplicationContext(), isConnectedToCardReader, isCardReaderOn, cardRederMACAdress, cardRederName, isNotificationsRingingOn);
        // A stored profile replaces currentDriverProfile. If none is found, an empty DriverProfile
        // is used, so getCurrentDriverProfile is non-null in that case.
        DriverProfile.readDriverProfileFromStorage(getApplicationContext(), new StorageListener() {
            @Override
            public void onDataStorageRcived(String key, Object data) {
                // The stored object is cast without a type check.
                currentDriverProfile = (DriverProfile)data;
                Log.e("mydaylog", "currentDriverProfile is null ? " + (currentDriverProfile==null) + "reject = " + currentDriverProfile.isRejectMission());
            }

            @Override
            public void dataNotFound(String key) {
                currentDriverProfile = new DriverProfile();
            }
        });
        DriveMessage.readDriverMessagesFromStorage(getApplicationContext(), new StorageListener() {
            @Override
            public void onDataStorageRcived(String key, Object data) {
                // The stored list is cast without checking its element type.
                driverMessages = (ArrayList<DriveMessage>) data;
                Log.e("mydaylog", "driverMessages is null ? " + (driverMessages==null));
            }

            // When no messages are stored, driverMessages keeps its previous value, which is null
            // at start-up unless setDriverMessages was called.
            @Override
            public void dataNotFound(String key) {

            }
        });
    }

    public static DriverProfile getCurrentDriverProfile() {
        return currentDriverProfile;
    }

    /**
     * The argument must be non-null, because toString is called on it before anything else.
     */
    public static void setCurrentDriverProfile(DriverProfile currentDriverProfile) {
        MyDayApplication.currentDriverProfile = currentDriverProfile;
        Log.d("mydaylog", "-------" + currentDriverProfile.toString());
        Log.d("mydaylog", "currentDriverProfile is null ? " + (currentDriverProfile==null) + "reject = " + currentDriverProfile.isRejectMission());
    }

    public static Settings getSettings() {
        return settings;
    }

    public static BluetoothManager.BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    public static void setBluetoothState(BluetoothManager.BluetoothState bluetoothState) {
        MyDayApplication.bluetoothState = bluetoothState;
    }

    public static BluetoothSocket getCurrentSoket() {
        return currentSoket;
    }

    public static void setCurrentSoket(BluetoothSocket currentSoket) {
        MyDayApplication.currentSoket = currentSoket;
    }

    public static Calendar getApplicationCalandar(){
        // A new Calendar at the current time is returned only while the field is null. Otherwise
        // every caller gets the same shared instance, so changing it changes what others see.
        return applicationCalandar == null ? Calendar.getInstance() : applicationCalandar;
    }

    public static void setApplicationCalandar(Calendar calandar){
        applicationCalandar = calandar;
    }

    /**
     * Returns a new Location with an empty provider and only latitude and longitude copied from
     * LocationManager. If that manager has no location or throws, it returns the last value passed
     * to setCurrentLocation, which may be null.
     */
    public static Location getCurrentLocation() {
        try{
            if(LocationManager.getInstance().getmCurrentLocation()!=null) {
                Location location = new Location("");
                location.setLatitude(LocationManager.getInstance().getmCurrentLocation().getLatitude());
                location.setLongitude(LocationManager.getInstance().getmCurrentLocation().getLongitude());
                return location;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return currentLocation;
    }

    public static void setCurrentLocation(Location currentLocation) {
        MyDayApplication.currentLocation = currentLocation;
    }

    public static AdsObject getAdsObject() {
        return adsObject;
    }

    public static void setAdsObject(AdsObject adsObject) {
        MyDayApplication.adsObject = adsObject;
    }

    public static boolean isLocationProviderEnebled() {
        return isLocationProviderEnabled;
    }

    /**
     * This flag gates all three driver location update methods; while it is false they send
     * nothing.
     */
    public static void setLocationProviderEnebled(boolean locationProviderEnebled) {
        isLocationProviderEnabled = locationProviderEnebled;
    }

    public static StorageMassagesManager getStorageMassagesManager() {
        return storageMassagesManager;
    }

    public static ArrayList<DriveMessage> getDriverMessages() {
        return driverMessages;
    }

    public static void setDriverMessages(ArrayList<DriveMessage> driverMessages) {
        MyDayApplication.driverMessages = driverMessages;
    }

    private static ActiveTripsManager activeTripsManager;

    public static ActiveTripsManager getActiveTripsManager() {
        return activeTripsManager;
    }

    public static void setActiveTripsManager(ActiveTripsManager activeTripsManager) {
        MyDayApplication.activeTripsManager = activeTripsManager;
    }

    //system connectivity service
    private static ConnectivityManager connectivityManager;

    public static TripManager tripManager;

    //method that checks if the application can access the network
    public static boolean networkAccess(final Context context){
        // The result comes from the ConnectivityManager stored in onCreate. It is false when there
        // is no active network or that network is not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //shared location manager instance, reachable from anywhere in the app
    public static LocationManager myLocationManager;
    //the following methods update the driver location on the server
    //type one : update location
    public static void updateDriverLocationWithDescription(String tripCode, final int taskType, double lat, double lng, String city, String street, String house){
        // Nothing is sent when the provider flag is off or the built URL is null. With a null
        // callback, the server's reply is not examined.
        if (isLocationProviderEnabled) {
            String url = URLBuilder.updateDriverLocationWithDescriptionUrl(tripCode, taskType, lat, lng, city, street, house);
            if (url != null)
                new RequestTask(applicationContext, url, RequestTypes.UPDATE_DRIVER_LOCATION_WITH_MSG_REQUEST, null).execute();
        }
    }

    //type 2 : update location
    public static void updateDriverLocation(String taskCode, double lat, double lng){
        // Uses the same guards as the first type; the request carries only the task code and the
        // coordinates.
        if (isLocationProviderEnabled) {
            String url = URLBuilder.updateDriverLocationUrl(taskCode, lat, lng);
            if(url != null)
                new RequestTask(applicationContext, url, RequestTypes.UPDATE_DRIVER_LOCATION_REQUEST, null).execute();
        }
    }

    //type 3 : update location
    public static void updateDriverLocationWithMessage(String tripCode, String taskType, double lat, double lng){
        if (isLocationProviderEnabled) {
            // Here the task type is a String, and the request reuses the
            // UPDATE_DRIVER_LOCATION_REQUEST type from the second method.
            String url = URLBuilder.updateDriverLocationWithMessageUrl(tripCode, taskType, lat, lng);
            if(url != null)
                new RequestTask(applicationContext, url, RequestTypes.UPDATE_DRIVER_LOCATION_REQUEST, null).execute();

        }
    }

    public static TimeoutBackupTaskingManager getTimeoutBackupTaskingManager() {
        // Assigned at the end of onCreate, after the offline thread has been started; null before
        // that.
        return timeoutBackupTaskingManager;
    }
}
