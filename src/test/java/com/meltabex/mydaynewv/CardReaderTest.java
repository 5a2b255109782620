/*
 * Checks that a passenger card reaches the server's card check and that its result is shown, for
 * each input: a typed ID number, a USB serial reader, the phone's NFC, a headset-jack reader and a
 * Bluetooth link. prepare resets the app's statics and captures every sound the media player is
 * asked to play. startTrip opens and starts the first trip, and the reader tests then feed
 * simulated input to the matching Robolectric shadow. assertResult checks the toast, the colour,
 * the beep, the request counter and the request the server recorded. JackReader synthesises the
 * FSK audio the headset reader sends, first a probe tone and then one reply frame.
 */
package com.meltabex.mydaynewv;

import static com.meltabex.mydaynewv.AppRun.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.*;
import android.media.AudioRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.*;

import com.cyvatia.mydaynewv.nfc.NFCPlugService;
import com.cyvatia.mydaynewv.nfc.NfcControler;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.fragments.CardRederFragment;
import com.meltabex.mydaynewv.usb.UsbControler;
import com.tallato.MyWay.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import server.CompanyServer;

/** A passenger's card from each reader goes to the server's check and its result shows. */
@RunWith(AppTestRunner.class)
public class CardReaderTest {

    /**
     * Filled by the media info provider with the source of the latest sound the app asked to play,
     * and compared in assertResult.
     */
    static volatile DataSource beep;
    /**
     * The background colour of an accepted card's result toast.
     */
    static final int OK = Color.rgb(0, 160, 0);
    /**
     * Seven bytes, the UID length that JackReader copies into its reply frame.
     */
    static final byte[] DANA_TAG = {4, -86, -69, -52, -35, 17, 34};
    static Context app;

    @Before
    public void setUp() {
        // Runs before every test because the app's static reader state survives from one test to
        // the next.
        prepare();
    }

    static void prepare() {
        app = RuntimeEnvironment.getApplication();
        // The provider runs for every media source the app prepares, so beep always holds the most
        // recent one; MediaInfo gives each one a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            beep = source;
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // The app's statics outlive a test: no reader connected, no NFC tag seen.
        NfcControler.isOnNFCMode = false;
        MyDayApplication.setCurrentSoket(null);
        MyDayApplication.setBluetoothState(BluetoothManager.BluetoothState.STATE_DICONNECTED);
    }

    static MainActivity launchMain() throws Exception {
        return AppRun.next(AppRun.launch(AppRun.SIM), MainActivity.class);
    }

    static ListView tripsShown(MainActivity main) {
        // The SIM's driver has three trips; waiting for all three keeps the row positions stable
        // before a click.
        waitFor(() -> main.findViewById(R.id.trip_list) != null && ((ListView) main.findViewById(R.id.trip_list)).getCount() == 3);
        return main.findViewById(R.id.trip_list);
    }

    /** From the trips list opens trip 7001 (confirmed), where cards wait for the start; starts it. */
    static void startTrip(MainActivity main, boolean openCards) {
        // Position 0 is the trip that the cards tests use.
        tripsShown(main).performItemClick(null, 0, 0);
        AppRun.settle(50);
        Fragment trip = MainActivity.currentFargment;
        // Before the trip is confirmed, the cards button only shows a toast saying passengers
        // cannot be added, which is checked here.
        click(R.id.checks_pass_cards_btn);
        assertEquals(app.getString(R.string.can_not_add_passengers_message), AppRun.lastToast());
        click(R.id.confirm_btn);
        // Confirming replaces the fragment; waiting for a new fragment with a view ensures the
        // next click finds its buttons.
        waitFor(() -> MainActivity.currentFargment != trip && MainActivity.currentFargment.getView() != null);
        if (openCards)
            click(R.id.checks_pass_cards_btn);
    }

    static void click(int id) {
        // Clicks within whichever fragment is current, then lets the looper run 50 ms so any
        // dialog or toast appears.
        MainActivity.currentFargment.getView().findViewById(id).performClick();
        AppRun.settle(50);
    }

    /** The result toast's text and colour, its beep, the screen's counter and the server's record. */
    static void assertResult(String text, int color, int sound, String card, String method) {
        Toast[] toast = new Toast[1];
        // Polls until a toast with a custom view shows the expected text, because the server's
        // answer arrives on another thread.
        waitFor(() -> (toast[0] = ShadowToast.getLatestToast()) != null && toast[0].getView() != null
                && text.equals(((TextView) toast[0].getView().findViewById(R.id.text_result)).getText().toString()));
        assertEquals(color, ((ColorDrawable) toast[0].getView().findViewById(R.id.alert_bg).getBackground()).getColor());
        // The beep is compared as the resource URI of the raw sound the app played.
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound), beep);
        if (MainActivity.currentFargment instanceof CardRederFragment)
            assertEquals("0", ((TextView) MainActivity.currentFargment.getView().findViewById(R.id.request_counter)).getText().toString());
        // The trip number, the card and the method code all appear in the request path the server
        // recorded.
        assertTrue(CompanyServer.recorded().contains("GET /c5/ws_smartphone_magnetic_passenger/7001/" + card + "/" + method));
    }

    @Test
    public void typedId() throws Exception {
        startTrip(launchMain(), true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.passenger_id_et)).setText("300000002");
        // The positive button sends the typed number to the check with method code 04.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertResult("OK - Avi Cohen", OK, R.raw.short_beep, "300000002", "04");
    }

    /** An empty number in an answer counts as none: the profile, messages and card reply read on. */
    @Test
    public void emptyNumbersInTheAnswers() throws Exception {
        Path data = Files.createTempFile("data", ".json");
        // Empties the three numeric fields in a copy of the server's data; replaceFirst changes
        // only the first verify_driver entry.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/server/data.json")), "UTF-8")
                .replace("\"reject_mission\": \"1\"", "\"reject_mission\": \"\"").replaceFirst("\"verify_driver\": \"0\"", "\"verify_driver\": \"\"")
                .replace("\"Beep_Type\": \"2\"", "\"Beep_Type\": \"\"").getBytes("UTF-8"));
        // The property points the server at the edited copy for the length of this test.
        System.setProperty("myway.server.data", data.toString());
        try {
            MainActivity main = launchMain();
            // The profile still reads fully, phone number included, when a number in it is empty.
            assertEquals("0501234567", MyDayApplication.getCurrentDriverProfile().getMobile_phone());
            main.findViewById(R.id.message_btn).performClick();
            // All three messages must appear even when a field in them is empty.
            waitFor(() -> main.findViewById(R.id.Message_list) != null && ((ListView) main.findViewById(R.id.Message_list)).getCount() == 3);
            main.onBackPressed();
            // Runs the typed-ID check against the same edited answers, so a card reply with an
            // empty beep type is tested too.
            typedId();
        } finally {
            // System properties are JVM-wide, so the property is cleared and the copy deleted
            // before the server is reset, even on failure.
            System.clearProperty("myway.server.data");
            Files.delete(data);
            CompanyServer.reset();
        }
    }

    /** A USB device with one IN endpoint of this type: 2 bulk (the serial reader), 3 interrupt. */
    static UsbDevice usbDevice(int endpointType) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", 10, 0, 0);
        // Endpoint address 0x81 has the USB direction bit set, so it is IN endpoint 1; its type
        // comes from the argument.
        serial.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, endpointType, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0, 50);
        config.setInterfaces(new UsbInterface[] {serial});
        // The device is built with one configuration holding the single interface above.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 2, 0, 0, "", "reader", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(IUsbSerialReader.Stub.asInterface(new Binder()));
    }

    /**
     * Every read is padded with zero bytes to 1000; String.trim drops those along with the CR LF,
     * because it removes every char up to U+0020.
     */
    static void usbReaderReads(String... reads) throws Exception {
        UsbDevice reader = usbDevice(2);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The device is attached before launch so MainActivity finds it when it starts.
        shadowOf(usb).addOrUpdateUsbDevice(reader, false);
        MainActivity main = launchMain();
        // MainActivity asked for the permission; the driver grants it.
        usb.grantPermission(reader);
        startTrip(main, true);
        // Data written before the read thread is running would not be read as a card, so this
        // waits until the port is open and reading.
        waitFor(() -> UsbControler.isConnect() && UsbControler.isReading);
        // Each read fills the 1000-byte buffer.
        for (String read : reads)
            shadowOf(UsbControler.connection).writeIncomingData(Arrays.copyOf((read + "\r\n").getBytes(), 1000));
    }

    @Test
    public void usbReader() throws Exception {
        // Method code 02 marks a card read by the USB reader.
        usbReaderReads("0000000000345678");
        assertResult("OK - Noa Mizrahi", OK, R.raw.short_beep, "0000000000345678", "02");
    }

    @Test
    public void bluetoothReaderThatEndsTheLinkIsNoLongerRead() throws Exception {
        MainActivity main = launchMain();
        // Stops any read thread left from an earlier test, so that readThread below belongs to
        // this socket.
        BluetoothManager.getInstance(main, null).stopReading();
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").createRfcommSocketToServiceRecord(BluetoothManager.CONNECTION_UUID);
        main.onConnectionEstablish(socket);
        startTrip(main, true);
        Thread reader = ReflectionHelpers.getField(BluetoothManager.getInstance(main, null), "readThread");
        // Closing the feeder ends the socket's input stream, and the read thread must then end on
        // its own.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> !reader.isAlive());
    }

    @Test
    public void cardsAreCheckedAgainAfterAResultCameWhileTheScreenWasPaused() throws Exception {
        // With no reads given, this only connects the reader and starts the trip.
        usbReaderReads();
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        // A card read while the screen is paused is still sent to the server, and the counter
        // still goes back to "0" when the answer comes.
        phone.callActivityOnPause(MainActivity.mainActivity);
        shadowOf(UsbControler.connection).writeIncomingData(Arrays.copyOf("0000000000345678\r\n".getBytes(), 1000));
        TextView counter = MainActivity.currentFargment.getView().findViewById(R.id.request_counter);
        waitFor(() -> CompanyServer.recorded().toString().contains("/0000000000345678/02") && counter.getText().toString().equals("0"));
        // After resuming, a new card must be checked and shown as usual, so the answer that
        // arrived during the pause does not block later cards.
        phone.callActivityOnResume(MainActivity.mainActivity);
        shadowOf(UsbControler.connection).writeIncomingData(Arrays.copyOf("0000000000234567\r\n".getBytes(), 1000));
        assertResult("OK - Avi Cohen", OK, R.raw.short_beep, "0000000000234567", "02");
    }

    @Test
    public void usbDeviceThatIsNoReaderIsNotTakenAsConnected() throws Exception {
        // Endpoint type 3 is interrupt, not bulk, so this device must not be opened as the serial
        // reader.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice(3), true);
        startTrip(launchMain(), true);
        assertFalse(UsbControler.isConnect() || UsbControler.isReading);
    }

    @Test
    public void phoneNfc() throws Exception {
        // Without the NFC system feature, the app would not set up foreground dispatch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity main = launchMain();
        startTrip(main, true);
        // A mock tag with ISO-DEP technology and this ID, as the NFC stack would hand it over.
        Tag tag = Tag.createMockTag(DANA_TAG, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
        Intent found = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, DANA_TAG);
        // The tag comes through the foreground dispatch MainActivity set up.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).getIntent().send(main, 0, found);
        // onNewIntent is protected, so it is called through reflection with the recorded intent.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, shadowOf(main).getNextStartedActivity()));
        assertResult("OK - Dana Levi", OK, R.raw.short_beep, "04AABBCCDD1122", "01");
    }

    /** The headset-jack reader as heard: a tone answers the probe, a reply frame a tag's read. */
    static class JackReader implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Set by a test once the probe has been answered; the next read after the current tone
         * ends turns it into a reply frame.
         */
        static volatile byte[] tag;
        /**
         * Two zero bytes give 16 bits at the lower tone, the sound that answers the probe.
         */
        short[] play = fsk(0, 0);
        int at;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            // A frame is built only after the current sound has been played out, so it never cuts
            // into the probe tone.
            if (at == play.length && tag != null) {
                // Preamble, start byte, 24 bytes (UID first, status 0, end byte 3), one more.
                int[] frame = new int[28];
                // Filling the frame with 0xFF at both ends and a 0x3C start byte matches the
                // layout noted above; the seven UID bytes come after it.
                frame[0] = frame[1] = frame[27] = 0xFF;
                frame[2] = 0x3C;
                frame[26] = 0x03;
                for (int i = 0; i < 7; i++)
                    frame[3 + i] = tag[i] & 0xFF;
                play = fsk(frame);
                at = 0;
                tag = null;
            }
            // Once nothing is left to play, each call waits 20 ms and returns silence, which keeps
            // the record thread from spinning.
            if (at == play.length)
                LockSupport.parkNanos(20000000);
            for (int i = 0; i < size; i++)
                buffer[offset + i] = at < play.length ? play[at++] : 0;
            // Always reports the full size read, padding with zeros, as a blocking read would.
            return size;
        }

        /** LSB first: a 0 bit is three cycles at 1800 Hz, a 1 bit six at 3600 Hz, at 44.1 kHz. */
        static short[] fsk(int... bytes) {
            // Each bit takes 2π·cycles/(2π·600·cycles/44100) = 73.5 steps, that is 74 samples, so
            // 75 per bit is enough, and the array is trimmed to k afterwards.
            short[] out = new short[bytes.length * 8 * 75];
            int k = 0;
            for (int b : bytes)
                for (int bit = 0; bit < 8; bit++) {
                    int cycles = (b >> bit & 1) == 0 ? 3 : 6;
                    // Both tones last 1/600 s per bit, so the bit rate is the same for 0 and 1;
                    // for example 3 cycles in 1/600 s gives 1800 Hz.
                    for (double n = 0; n < 2 * Math.PI * cycles; n += 2 * Math.PI * 600 * cycles / 44100)
                        out[k++] = (short) (20000 * Math.sin(n));
                }
            return Arrays.copyOf(out, k);
        }
    }

    @Test
    public void headsetReaderOpensCardScreenOfActiveTrip() throws Exception {
        MainActivity main = launchMain();
        startTrip(main, false);
        Intent service;
        // Skips the other started services until the headset service's start intent is found.
        while (!"android.net.conn.NFC_SERVICE".equals((service = shadowOf(main).getNextStartedService()).getAction()))
            ;
        // Clears the static left by an earlier test before the service is created here.
        NFCPlugService.nfcPlugManager = null;
        Robolectric.buildService(NFCPlugService.class, service).create();
        Map<AudioRecord, JackReader> readers = new ConcurrentHashMap<>();
        // One JackReader per AudioRecord, so each record keeps its own play position.
        ShadowAudioRecord.setSourceProvider(record -> readers.computeIfAbsent(record, r -> new JackReader()));
        // A headset plug with state 1 stands for plugging in, and the app then asks whether a
        // reader is attached.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppRun.settle(50);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tag is set after the question is confirmed, so the reader first answers the probe
        // and then sends the frame.
        JackReader.tag = DANA_TAG;
        assertResult("OK - Dana Levi", OK, R.raw.short_beep, "04AABBCCDD1122", "01");
        // Unplugs the reader so the service stops listening before the next test.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppRun.settle(50);
    }

    @Test
    public void headsetReaderIsHeardAfterItsServiceStartsAgain() throws Exception {
        launchMain();
        // The first service is created and destroyed; the second one must still receive the plug
        // broadcast.
        Robolectric.buildService(NFCPlugService.class).create().destroy();
        ServiceController<NFCPlugService> again = Robolectric.buildService(NFCPlugService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppRun.settle(50);
        // The headset question appears only if the restarted service heard the plug.
        assertEquals(app.getString(R.string.headset_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        again.destroy();
    }

    @Test
    public void partOfCardIsLeftAloneAndUnknownCardRefused() throws Exception {
        // The 8-character read is not a full card and is not checked, so the refused full card is
        // the result shown.
        usbReaderReads("00000345", "0000000000999999");
        // An unknown card gives the refusal text on a red toast with the long beep.
        assertResult(app.getString(R.string.No_passenger_may_up), Color.rgb(200, 0, 0), R.raw.long_beep, "0000000000999999", "02");
    }
}
