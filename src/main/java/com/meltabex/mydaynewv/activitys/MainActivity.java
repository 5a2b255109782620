/*
 * Main screen that runs the app's session. onCreate wires the day buttons, starts location
 * tracking, sets up the NFC and USB readers and NFCPlugService, shows the trips list on a fresh
 * start, and may open the card screen from the launch intent. Each fragment change comes in
 * through onFragmentChanged and is kept in the static currentFargment, which the day buttons,
 * incoming NFC data and refreshApplication use to decide what to do. onResume and onPause switch
 * NFC foreground dispatch and the "on" flags, and onDestroy clears the static references only when
 * they still point to this instance. The Bluetooth callbacks copy the card reader's connection
 * state into MyDayApplication and the settings.
 */
package com.meltabex.mydaynewv.activitys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cyvatia.mydaynewv.nfc.NFCPlugService;
import com.cyvatia.mydaynewv.nfc.NfcControler;
import com.meltabex.mydaynewv.bluetooth.BluetoothConnectThread;
import com.meltabex.mydaynewv.bluetooth.BluetoothDiscoveryRciver;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.fragments.CardRederFragment;
import com.meltabex.mydaynewv.fragments.FragmentListener;
import com.meltabex.mydaynewv.fragments.TripsListFragment;
import com.meltabex.mydaynewv.location.job_dispatcher.JobDispatcherManager;
import com.meltabex.mydaynewv.location.timer.BootReceiver;
import com.meltabex.mydaynewv.network.LocationTransmitterThread;
import com.meltabex.mydaynewv.usb.UsbControler;
import com.meltabex.mydaynewv.utilitys.DialogBuilder;
import com.meltabex.mydaynewv.utilitys.ToastUtil;
import com.tallato.MyWay.R;

/**
 * The main screen: hosts the fragments in R.id.container with the trips list as its first screen,
 * shows the current fragment's title and the offline banner, and holds the card readers and the
 * position tracking while it lives.
 */
public class MainActivity extends FragmentActivity implements FragmentListener, BluetoothConnectThread.ConnectionListener,
        BluetoothDiscoveryRciver.RciverListener, NfcControler.OnNFCDataReceived {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so a
     * newer MainActivity created before the old one is destroyed keeps its reference.
     */
    public static MainActivity mainActivity;
    /**
     * Set only by onFragmentChanged, and null after onDestroy; the day buttons, onNFCDataReceived
     * and refreshApplication act on it by its type.
     */
    public static Fragment currentFargment;
    // Null while no MainActivity lives.
    public static Boolean isMainActivityAlive;
    /**
     * True between onResume and onPause, and mirrored into MyDayApplication.MainActivityIsOn.
     */
    public static boolean MainActivityIsOn;
    // Set by SettingsFragment before it asks to switch Bluetooth on.
    public static boolean IS_FROM_SETTINGS_PAGE;

    public boolean isOn;
    public BluetoothAdapter bluetoothAdapter;
    public View offLineMode;
    private TextView title;
    private View previousDay, nextDay;
    /**
     * Null means not registered: setConListener registers it once, and onDestroy unregisters it
     * and sets it back to null.
     */
    private ConnecationStateReciever conReciever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivity = this;
        isMainActivityAlive = true;
        title = (TextView) findViewById(R.id.title);
        offLineMode = findViewById(R.id.off_line_mode);
        previousDay = findViewById(R.id.previous_day);
        nextDay = findViewById(R.id.next_day);
        // One listener serves both buttons and tells them apart by view identity; it does nothing
        // unless the trips list is showing.
        View.OnClickListener dayButtons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFargment instanceof TripsListFragment) {
                    TripsListFragment trips = (TripsListFragment) currentFargment;
                    if (v == previousDay)
                        trips.getPrevioseDayData();
                    else
                        trips.getNextDayData();
                    // The title is then rebuilt from the application calendar.
                    title.setText(trips.getTimeAsString(MyDayApplication.getApplicationCalandar()));
                }
            }
        };
        previousDay.setOnClickListener(dayButtons);
        nextDay.setOnClickListener(dayButtons);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        startTracking();
        NfcControler.init(this);
        NfcControler.openNFCSettingsIfNeeded();
        UsbControler.init(this);
        // Permission is requested only when needed, and the receiver only logs whether it was
        // granted.
        if (UsbControler.isNeedPermision()) {
            UsbControler.askUsbPermision(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e("usblibrarylog", "permission granted ? " + intent.getBooleanExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false));
                }
            });
        }
        // The service hands tag UIDs back through intents with the "ExtraUID" extra, which
        // onNewIntent passes to openCardReaderForTag.
        NFCPlugService.start(this);

        // After a recreation the FragmentManager restores the earlier fragments itself, so the
        // trips list is put in only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, TripsListFragment.newInstance()).commit();
        }
        // The launch intent may already carry a tag UID.
        openCardReaderForTag(getIntent());
    }

    private void startTracking() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled when either the GPS or the network provider is on.
        MyDayApplication.setLocationProviderEnebled(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        MyDayApplication.myLocationManager.startLocationService(this);
        // A failure here is only printed, so the timer alarm and the transmitter thread below
        // still start.
        try {
            JobDispatcherManager.getInstance().initialize(this);
            JobDispatcherManager.getInstance().startLocationCallsJobDis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new BootReceiver().registerTimerAlarm(this);
        LocationTransmitterThread transmitterThread = LocationTransmitterThread.getInstance(getApplicationContext());
        // The transmitter is a shared instance that may still be running from an earlier activity,
        // and a running Thread can't be started again.
        if (!transmitterThread.isAlive()) {
            transmitterThread.start();
        }
    }

    /**
     * A tag UID handed over by NFCPlugService opens the card screen for the active trip.
     */
    private void openCardReaderForTag(Intent intent) {
        String uid = intent.getStringExtra("ExtraUID");
        // Without a UID, or without an active trip, nothing is opened.
        if (uid != null && MyDayApplication.getActiveTripsManager().isHasActiveTrip()) {
            CardRederFragment reader = CardRederFragment.newInstance(MyDayApplication.getActiveTripsManager().getCurrentActiveTripCode(), uid);
            reader.finishOnDone(CardRederFragment.FINISH_TYPE_FRAGMENT);
            // Added to the back stack, so Back returns to the fragment shown before.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, reader).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tags delivered by foreground dispatch go to NfcControler, which calls back
        // onNFCDataReceived; other intents may carry an "ExtraUID" from the service.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            NfcControler.handleIntent(intent, true, this);
        } else {
            openCardReaderForTag(intent);
        }
    }

    /**
     * A phone NFC tag goes to the card screen on display, or opens one for the active trip.
     */
    @Override
    public void onNFCDataReceived(int length, String data) {
        // A card screen already on display gets the data directly. Otherwise the data is wrapped
        // as "ExtraUID"; with no active trip a toast is shown and openCardReaderForTag then opens
        // nothing.
        if (currentFargment instanceof CardRederFragment) {
            ((CardRederFragment) currentFargment).onNFCDataReceived(length, data);
        } else {
            Intent intent = new Intent();
            intent.putExtra("ExtraUID", data);
            if (!MyDayApplication.getActiveTripsManager().isHasActiveTrip()) {
                ToastUtil.toster(getString(R.string.no_active_drive), true);
            }
            openCardReaderForTag(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOn = true;
        // Chained assignment, so the activity's flag and the application's flag always change
        // together.
        MainActivityIsOn = MyDayApplication.MainActivityIsOn = true;
        // Android allows foreground dispatch only while the activity is resumed, so it is enabled
        // here and turned off in onPause.
        if (NfcControler.isDeviceSupportNFC) {
            NfcControler.setupForegroundDispatch(this, NfcControler.mNfcAdapter);
        }
    }

    @Override
    protected void onPause() {
        // Dispatch must be turned off before super.onPause returns, which is why this runs first.
        if (NfcControler.isDeviceSupportNFC) {
            NfcControler.stopForegroundDispatch(this, NfcControler.mNfcAdapter);
        }
        isOn = false;
        MainActivityIsOn = MyDayApplication.MainActivityIsOn = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (conReciever != null) {
            unregisterReceiver(conReciever);
            conReciever = null;
        }
        // Clears the static state only when no newer MainActivity has already replaced this one.
        if (mainActivity == this) {
            mainActivity = null;
            isMainActivityAlive = null;
            currentFargment = null;
            // The dialogs of the next MainActivity are built on it.
            DialogBuilder.removeBuilder();
        }
        super.onDestroy();
    }

    /**
     * Registers the connectivity receiver once for this activity.
     */
    public void setConListener() {
        // Calling this again is a no-op, so the receiver is never registered twice.
        if (conReciever == null) {
            conReciever = new ConnecationStateReciever();
            registerReceiver(conReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Reloads the trips list of the shown day.
     */
    public void refreshApplication() {
        // Callers may be on any thread; the fragment work below must run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFargment instanceof TripsListFragment) {
                    ((TripsListFragment) currentFargment).sendGetTripsListRequest(MyDayApplication.getApplicationCalandar());
                } else {
                    // It uses commitAllowingStateLoss because this can run after the activity has
                    // saved its state, where a plain commit would throw IllegalStateException.
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, TripsListFragment.newInstance()).commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onFragmentChanged(Fragment currentFragment, Fragment newFragment, String text) {
        currentFargment = newFragment;
        title.setText(text);
        // The day buttons show only on the trips list; INVISIBLE keeps their space in the layout.
        int dayButtons = newFragment instanceof TripsListFragment ? View.VISIBLE : View.INVISIBLE;
        previousDay.setVisibility(dayButtons);
        nextDay.setVisibility(dayButtons);
    }

    @Override
    public void onRemoveFragment(Fragment fragmentToRemove) {
        getSupportFragmentManager().beginTransaction().remove(fragmentToRemove).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Bluetooth request made from the settings page is handled here, and the flag is
        // reset so that other results are not treated as that request.
        if (IS_FROM_SETTINGS_PAGE) {
            IS_FROM_SETTINGS_PAGE = false;
            // Bluetooth stayed off: the card reader can't be on.
            if (resultCode != RESULT_OK) {
                MyDayApplication.getSettings().setCardRederOn(false);
            }
        }
    }

    // =========================== Bluetooth card reader ===========================

    @Override
    public void onConnectionEstablish(BluetoothSocket soket) {
        // The socket, state and settings flag are updated together; onConnectionClosed undoes all
        // three.
        MyDayApplication.setCurrentSoket(soket);
        MyDayApplication.setBluetoothState(BluetoothManager.BluetoothState.STATE_CONNECTED);
        MyDayApplication.getSettings().setConnectedToCardReder(true);
    }

    @Override
    public void onConnectionError(Exception e) {
        // Errors and failed connects are treated as a close, so the state never stays connected.
        onConnectionClosed();
    }

    @Override
    public void onConnectionFeiled(Exception e) {
        onConnectionClosed();
    }

    @Override
    public void onConnectionClosed() {
        MyDayApplication.setCurrentSoket(null);
        MyDayApplication.setBluetoothState(BluetoothManager.BluetoothState.STATE_DICONNECTED);
        MyDayApplication.getSettings().setConnectedToCardReder(false);
    }

    /**
     * Discovery events need no action in this activity.
     */
    @Override
    public void onDiveceFound(boolean isPaird, BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onStopDiscovery() {
    }

    @Override
    public void onDisconnected() {
        // A dropped ACL link from the discovery receiver is treated as a close as well.
        onConnectionClosed();
    }
}
