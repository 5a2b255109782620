/*
 * Walks through the settings screen and the Bluetooth card reader chosen there, using shadow
 * Bluetooth devices and the shared helpers from the card reader tests. settings() opens the screen
 * from the trips list and waits until it is the current fragment. readerOn() switches the reader
 * on, which asks for Bluetooth to be enabled, and feeds back the answer. Several tests rerun the
 * application's onCreate to check what the stored settings bring back.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.waitFor;
import static com.meltabex.mydaynewv.CardReaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager.BluetoothState;
import com.meltabex.mydaynewv.fragments.SettingsFragment;
import com.tallato.MyWay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

/** The settings screen and the Bluetooth card reader chosen there. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // The card reader tests' shared preparation runs before each test.
        prepare();
    }

    static View settings(MainActivity main) {
        tripsShown(main);
        main.findViewById(R.id.setting_btn).performClick();
        // The fragment switch does not happen at once, so the wait comes before the view is read.
        waitFor(() -> MainActivity.currentFargment instanceof SettingsFragment);
        return MainActivity.currentFargment.getView();
    }

    /** Switches the reader on with Bluetooth off, which asks to switch Bluetooth on, and answers. */
    static void readerOn(MainActivity main, int answer) {
        click(R.id.on_card_reder);
        // Taking the request from the for-result list confirms that it was started for a result,
        // which the answer below needs.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        // The same start also stands in the list of all starts, where a later launch looks.
        assertSame(ask, shadowOf(main).getNextStartedActivity());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // RESULT_OK lets the reader go on, and RESULT_CANCELED leaves it off.
        shadowOf(main).receiveResult(ask, answer, null);
    }

    static boolean checked(View screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    BluetoothDevice paired(String address, String name) {
        // getRemoteDevice gives a device for the address, and the shadow marks it bonded and gives
        // it a name.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    @Test
    public void bluetoothReaderChosenReadsCardsUntilDisconnected() throws Exception {
        // One bonded device is known before the scan, so the list later shows it plus the device
        // found, which makes two rows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired("00:11:22:33:44:01", "Headset")));
        MainActivity main = launchMain();
        // A reader that an earlier test left reading its own socket would keep this one unread.
        BluetoothManager.getInstance(main, main.bluetoothAdapter).stopReading();
        settings(main);
        readerOn(main, Activity.RESULT_OK);
        click(R.id.scan_bt_ll);
        ListView devices = MainActivity.currentFargment.getView().findViewById(R.id.devices_list);
        // The found broadcast carries a second bonded device, which the scanner adds to the list.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired("00:11:22:33:44:02", "Reader")));
        AppRun.settle(50);
        assertEquals(2, devices.getAdapter().getCount());
        // Row 1 is the found reader, not the bonded headset in row 0.
        devices.performItemClick(null, 1, 0);
        // The connection counts as done once the state is connected and the settings fragment is
        // back in front.
        waitFor(() -> MyDayApplication.getBluetoothState() == BluetoothState.STATE_CONNECTED && MainActivity.currentFargment instanceof SettingsFragment);
        assertTrue(MyDayApplication.getSettings().isConnectedToCardReder());
        main.onBackPressed();
        startTrip(main, true);
        // A card line is written to the connected socket's input stream while the trip screen is
        // up, and it must give an OK result with the short beep.
        shadowOf(MyDayApplication.getCurrentSoket()).getInputStreamFeeder().write("0000000000234567\r\n".getBytes());
        assertResult("OK - Avi Cohen", OK, R.raw.short_beep, "0000000000234567", "02");
        main.onBackPressed();
        AppRun.settle(50);
        main.onBackPressed();
        settings(main);
        // Scanning while connected is refused with a toast.
        click(R.id.scan_bt_ll);
        assertEquals(app.getString(R.string.cant_scann_is_connected), AppRun.lastToast());
        click(R.id.disconnect_card_reder);
        // Disconnecting clears both the state and the stored socket, and the stored reader flag
        // turns off.
        waitFor(() -> MyDayApplication.getBluetoothState() == BluetoothState.STATE_DICONNECTED && MyDayApplication.getCurrentSoket() == null);
        assertFalse(MyDayApplication.getSettings().isConnectedToCardReder());
    }

    @Test
    public void scannerLeftWithBackHearsNoMoreDevices() throws Exception {
        MainActivity main = launchMain();
        settings(main);
        readerOn(main, Activity.RESULT_OK);
        click(R.id.scan_bt_ll);
        main.onBackPressed();
        AppRun.settle(50);
        // Leaving the scanner with Back must unregister the device-found receiver.
        assertFalse(shadowOf(main.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }

    @Test
    public void togglesKeepTheirValuesAcrossRestart() throws Exception {
        MainActivity main = launchMain();
        View screen = settings(main);
        // The version and ad text are filled in when the screen is set up. The ad image loads
        // later, so the test waits until its drawable class changes.
        assertEquals("Version: 1.0", ((TextView) screen.findViewById(R.id.versionTv)).getText().toString());
        assertEquals("Drive safe", ((TextView) screen.findViewById(R.id.ads_text)).getText().toString());
        ImageView ad = screen.findViewById(R.id.ads_image);
        waitFor(() -> ad.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        readerOn(main, Activity.RESULT_OK);
        click(R.id.on_ringing_notifications);
        // A new start of the app reads the stored settings.
        ((MyDayApplication) app).onCreate();
        // Both toggles must come back checked on the screen of a newly launched main activity.
        screen = settings(launchMain());
        assertTrue(checked(screen, R.id.on_card_reder_cb) && checked(screen, R.id.on_ringing_notifications_cb));
    }

    @Test
    public void hiddenDevicesKeepTheirValueAcrossRestart() {
        // The hidden-device address must still be there after onCreate runs again.
        MyDayApplication.getSettings().setHiddenDevices("00:11:22:33:44:01");
        MyDayApplication.getSettings().setNotificationsRingingOn(true);
        ((MyDayApplication) app).onCreate();
        assertEquals("00:11:22:33:44:01", MyDayApplication.getSettings().getHiddenDevices());
    }

    @Test
    public void readerStaysOffWhenBluetoothIsRefused() throws Exception {
        MainActivity main = launchMain();
        settings(main);
        // Refusing Bluetooth leaves the reader toggle unchecked, and scanning then shows the
        // reader-off toast.
        readerOn(main, Activity.RESULT_CANCELED);
        main.onBackPressed();
        View screen = settings(main);
        assertFalse(checked(screen, R.id.on_card_reder_cb));
        click(R.id.scan_bt_ll);
        assertEquals(app.getString(R.string.card_reder_is_off), AppRun.lastToast());
    }
}
