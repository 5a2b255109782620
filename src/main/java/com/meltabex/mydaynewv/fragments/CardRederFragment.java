/*
 * Waits for a card code from a Bluetooth reader, a USB reader, NFC or a typed ID, and sends it to
 * the server to verify either a passenger on a trip or a driver. One of three newInstance
 * factories packs the arguments, onCreateView unpacks them, and onViewCreated starts the readers
 * and may at once replay a tag UID or byte buffer that was passed in. Each accepted code raises a
 * visible pending-request counter and closes the isCanSendVerifyCardCode gate, which
 * updateTasksCounter reopens after a passenger result, a failure or a dropped response. Passenger
 * results show a coloured toast with a sound. A positive driver result sends the selected driver
 * message and a location update, and the message is queued offline when the network is missing or
 * the send fails.
 */
package com.meltabex.mydaynewv.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.XMLparser.ParseMagneticCardRespons;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.bluetooth.BluetoothManager;
import com.meltabex.mydaynewv.bluetooth.BluetoothReadThread.ReadListener;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.OfflinTaskingThread;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;
import com.meltabex.mydaynewv.network.URLBuilder;
import com.meltabex.mydaynewv.objects.DriveMessage;
import com.meltabex.mydaynewv.objects.HistoryMassage;
import com.meltabex.mydaynewv.objects.MagnticCardResult;
import com.meltabex.mydaynewv.objects.Task;
import com.meltabex.mydaynewv.usb.UsbControler;
import com.meltabex.mydaynewv.usb.UsbControler.OnUsbDataReceived;
import com.meltabex.mydaynewv.utilitys.DialogBuilder;
import com.meltabex.mydaynewv.utilitys.DialogBuilder.DialogContent;
import com.meltabex.mydaynewv.utilitys.DialogBuilder.dialogListener;
import com.meltabex.mydaynewv.utilitys.ToastUtil;
import com.cyvatia.mydaynewv.nfc.NfcControler;
import com.cyvatia.mydaynewv.nfc.NfcControler.OnNFCDataReceived;

public class CardRederFragment extends Fragment implements ReadListener, dialogListener, OnClickListener, OnUsbDataReceived, OnNFCDataReceived {

    /**
     * Values for finishType; showResultToast uses them once finishOnDone has been called.
     */
    public static final int FINISH_TYPE_ACTIVITY = 0;
    public static final int FINISH_TYPE_FRAGMENT = 1;
    public static final String TAG = "CardReaderLog";
    public static final String EXTRA_MODE_TYPE = "ModeType";
    public static final String EXTRA_TRIP_CODE = "TripCode";
    public static final String EXTRA_SELCTED_MESSAGE = "SelectedMassage";
    public static final String EXTRA_IS_CARD_READER_CONNECTED = "IsCardReaderConnected";
    public static final String EXTRA_TAG_UID = "TagUID";
    public static final String EXTRA_OPEN_TO_TAG_UID = "OpentToSendTagUID";
    /**
     * Mode values choose the verify URL, the request type and which result handler runs.
     */
    public static final int CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS = 1;
    public static final int CARD_REDER_MODE_TYPE_VERIFY_DRIVER = 2;
    public static final String FARGMENT_NAME = "CardRederFragment";
    /**
     * Confirmation method codes passed to URLBuilder with a passenger card code, one per input
     * source.
     */
    public static final String CONFIRMATION_METHOD_NFC = "01";
    public static final String CONFIRMATION_METHOD_RFID_CARD = "02";
    public static final String CONFIRMATION_METHOD_LIST = "03";
    public static final String CONFIRMATION_METHOD_NENUAL_TYPING = "04";
    /**
     * Private argument keys, filled only by the second newInstance factory.
     */
    private static final String EXTRA_BYTES_COUNT = "EXTRA_BYTES_COUNT";
    private static final String EXTRA_BYTES_ARRAY = "EXTRA_BYTES_ARRAY";
    private static final String FINAL_CARD_CODE = "finalCardCode";
    /**
     * Collects Bluetooth text chunks until at least 16 characters exist, then is replaced by a new
     * builder.
     */
    StringBuilder stringBuilder = new StringBuilder();
    /**
     * Always this fragment; getReceiverListener hands it out as the Bluetooth ReadListener.
     */
    private ReadListener readListener = this;
    private Button addPassByID;
    private TextView requestCounter;
    private TextView waitMassage;
    private DriveMessage selectedMessage;
    private String tripCode;
    private int modeType;
    private boolean isCardReaderConnected;
    private BluetoothManager bluetoothManager;
    /**
     * Number of verification requests sent and not yet settled, shown in requestCounter;
     * updateTasksCounter never takes it below zero.
     */
    private int counter;
    /**
     * Send gate: reader callbacks send a code only while true, so at most one reader-driven
     * request is in flight at a time.
     */
    private boolean isCanSendVerifyCardCode;
    /**
     * True from onViewCreated or onResume until onPause; results and Bluetooth data that arrive
     * while false are dropped.
     */
    private boolean isOn;
    private DialogContent dialogContent;
    private FragmentListener fragmentListener;
    /**
     * Stops the manual-ID button from opening a second dialog while one is open.
     */
    private boolean isDiaglogShowing;
    private int finishType;
    /**
     * Set only through finishOnDone; read after a passenger result in showResultToast.
     */
    private boolean finisOnDone;
    private RequestTask sendDriverMessageTask;
    private String tagUID;
    /**
     * True only for the tag UID factory; makes onViewCreated replay tagUID as NFC input.
     */
    private boolean openToSendTagUID;
    /**
     * Buffer and length from the second factory; a positive byteCount is replayed as Bluetooth
     * data on view creation.
     */
    private byte[] byteArray;
    private int byteCount;

    /**
     * Factory for a normal reader session: empty tag UID and no NFC replay.
     */
    public static CardRederFragment newInstance(int modeTyp, String tripCode, DriveMessage selectedMassage, boolean isCardReaderConnected) {
        CardRederFragment instence = new CardRederFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_MODE_TYPE, modeTyp);
        arguments.putString(EXTRA_TRIP_CODE, tripCode);
        arguments.putSerializable(EXTRA_SELCTED_MESSAGE, selectedMassage);
        arguments.putBoolean(EXTRA_IS_CARD_READER_CONNECTED, isCardReaderConnected);
        arguments.putString(EXTRA_TAG_UID, "");
        arguments.putBoolean(EXTRA_OPEN_TO_TAG_UID, false);
        instence.setArguments(arguments);
        return instence;
    }
    /**
     * Factory that also carries a byte buffer and an already parsed card code; when finalCardCode
     * is not null, onDataRecived appends it instead of parsing the bytes.
     */
    public static CardRederFragment newInstance(int modeTyp, String tripCode, DriveMessage selectedMassage, boolean isCardReaderConnected, int byteCount,
            byte[] byteArray, String finalCardCode) {
        CardRederFragment instence = new CardRederFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_MODE_TYPE, modeTyp);
        arguments.putInt(EXTRA_BYTES_COUNT, byteCount);
        arguments.putByteArray(EXTRA_BYTES_ARRAY, byteArray);
        arguments.putString(EXTRA_TRIP_CODE, tripCode);
        arguments.putSerializable(EXTRA_SELCTED_MESSAGE, selectedMassage);
        arguments.putBoolean(EXTRA_IS_CARD_READER_CONNECTED, isCardReaderConnected);
        arguments.putString(EXTRA_TAG_UID, "");
        arguments.putString(FINAL_CARD_CODE,finalCardCode);
        arguments.putBoolean(EXTRA_OPEN_TO_TAG_UID, false);
        instence.setArguments(arguments);
        return instence;
    }

    /**
     * Factory for passenger verification of an NFC tag that was already read; the reader is marked
     * disconnected, so onViewCreated takes the disconnected branch before replaying the tag.
     */
    public static CardRederFragment newInstance(String tripCode, String tagUID) {
        CardRederFragment instence = new CardRederFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_MODE_TYPE, CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS);
        arguments.putString(EXTRA_TRIP_CODE, tripCode);
        arguments.putSerializable(EXTRA_SELCTED_MESSAGE, null);
        arguments.putBoolean(EXTRA_IS_CARD_READER_CONNECTED, false);
        arguments.putString(EXTRA_TAG_UID, tagUID);
        arguments.putBoolean(EXTRA_OPEN_TO_TAG_UID, true);
        instence.setArguments(arguments);
        return instence;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads all arguments; keys missing from a factory's Bundle come back as null for the byte
        // array and 0 for the count, so only the second factory leads to a replay.
        View view = inflater.inflate(R.layout.fragment_card_reder, container, false);
        tripCode = getArguments().getString(EXTRA_TRIP_CODE);
        modeType = getArguments().getInt(EXTRA_MODE_TYPE);
        selectedMessage = (DriveMessage) getArguments().getSerializable(EXTRA_SELCTED_MESSAGE);
        isCardReaderConnected = getArguments().getBoolean(EXTRA_IS_CARD_READER_CONNECTED);
        tagUID = getArguments().getString(EXTRA_TAG_UID);
        byteArray = getArguments().getByteArray(EXTRA_BYTES_ARRAY);
        byteCount = getArguments().getInt(EXTRA_BYTES_COUNT);

        openToSendTagUID = getArguments().getBoolean(EXTRA_OPEN_TO_TAG_UID);
        // The gate starts open so that the first card code is sent.
        isCanSendVerifyCardCode = true;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before any replay below, since onDataRecived and the result handlers ignore input
        // while isOn is false.
        isOn = true;
        requestCounter = (TextView) view.findViewById(R.id.request_counter);
        requestCounter.setText("" + counter);
        waitMassage = (TextView) view.findViewById(R.id.wait_message);
        addPassByID = (Button) view.findViewById(R.id.ask_for_passenger_id_btn);
        addPassByID.setOnClickListener(this);
        // The manual-ID button is shown only when the driver profile allows adding passengers by
        // hand; onClick checks the same flag again.
        addPassByID.setVisibility(MyDayApplication.getCurrentDriverProfile().isCanAddPassngerssMenualy() ? View.VISIBLE : View.GONE);
        // Bluetooth reading runs on the application's current socket with this fragment as
        // listener; without a reader the disconnected dialog or the ID dialog appears.
        if (isCardReaderConnected) {
            bluetoothManager = BluetoothManager.getInstance(getActivity(), BluetoothAdapter.getDefaultAdapter());
            bluetoothManager.startReadingData(MyDayApplication.getCurrentSoket(), this);
        } else {
            showCardReaderDisconnectedDialog();
        }
        // USB is used only when isNewApi is set. The controller is initialised if it is not alive,
        // connected if needed, and read is registered only once the connection succeeds.
        if (MyDayApplication.isNewApi) {
            if (UsbControler.isAlive()) {
                if (UsbControler.isConnect()) {
                    UsbControler.read(this);
                } else {
                    UsbControler.connect();
                    if (UsbControler.isConnect())
                        UsbControler.read(this);
                }
            } else {
                UsbControler.init(getActivity());
                if (UsbControler.isAlive()) {
                    UsbControler.connect();
                    if (UsbControler.isConnect())
                        UsbControler.read(this);
                }
            }
        }
        // The host activity must implement FragmentListener, or this cast throws
        // ClassCastException.
        fragmentListener = (FragmentListener) getActivity();
        // Mode decides the title passed to the activity and the waiting text.
        if (modeType == CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS) {
            fragmentListener.onFragmentChanged(MainActivity.currentFargment, CardRederFragment.this, getString(R.string.Card_reder_title));
            waitMassage.setText(getString(R.string.vait_for_passengers));
        } else if (modeType == CARD_REDER_MODE_TYPE_VERIFY_DRIVER) {
            fragmentListener.onFragmentChanged(MainActivity.currentFargment, CardRederFragment.this, getString(R.string.verify_driver_title));
            waitMassage.setText(getString(R.string.wait_for_driver));
        }
        // Replays the stored tag through the NFC path, which also turns on NFC mode and sends the
        // UID at once.
        if (openToSendTagUID && tagUID != null) {
            onNFCDataReceived(tagUID.length(), tagUID);
        }
        System.out.println("byteCount > "+byteCount);
        // byteCount is above zero only for the second factory, so a read handed over from
        // elsewhere is processed without waiting for the reader.
        if (byteCount >0){
            onDataRecived(byteCount, byteArray);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isOn = true;
    }

    @Override
    public void onPause() {
        isOn = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops USB reading whenever the fragment is destroyed, whether or not USB was used.
        UsbControler.stopReading();
    }

    @Override
    public void onClick(View v) {
        if (!isDiaglogShowing && MyDayApplication.getCurrentDriverProfile().isCanAddPassngerssMenualy()) {
            askForPassengerID();
        }
    }

    /**
     * Must be called before a passenger result arrives; showResultToast then finishes the activity
     * or leaves the fragment according to type.
     */
    public void finishOnDone(int type) {
        finisOnDone = true;
        finishType = type;
    }

    /**
     * Does nothing in NFC mode. Otherwise it shows an information dialog when the settings say the
     * card reader is on, USB is alive, or manual entry is not allowed; only when none holds does
     * it open the passenger ID dialog.
     */
    private void showCardReaderDisconnectedDialog() {
        if (!NfcControler.isOnNFCMode) {
            if (MyDayApplication.getSettings().isCardRederOn() || UsbControler.isAlive() ||

                    !MyDayApplication.getCurrentDriverProfile().isCanAddPassngerssMenualy()) {
                DialogBuilder builder = DialogBuilder.getInstance(getActivity(), null);
                // All buttons of this dialog are no-ops; it only informs.
                builder.setDialogListener(new dialogListener() {

                    @Override
                    public void onPositiveButtonPressed(DialogInterface dialog, int which) {

                    }

                    @Override
                    public void onNegativeButtonPressed(DialogInterface dialog, int which) {

                    }

                    @Override
                    public void onItemPressed(DialogInterface dialog, int which) {

                    }
                });
                String discription = getString(R.string.card_reader_has_not_connected);
                // Without manual entry rights the text is chosen so that it does not offer typing
                // an ID.
                if (!MyDayApplication.getCurrentDriverProfile().isCanAddPassngerssMenualy()) {
                    discription = getString(R.string.card_reader_has_not_connected_no_id);
                }
                DialogContent dialogContent = builder.createDialog(getString(R.string.card_reder_is_off),
                        discription, true, false,
                        true, null, null, null);
                dialogContent.builder.create().show();
            } else {
                askForPassengerID();
            }
        }
    }

    private void askForPassengerID() {
        // The fragment is the dialog listener, so onPositiveButtonPressed reads the typed value
        // from the passenger_id_et view kept in dialogContent.
        DialogBuilder builder = DialogBuilder.getInstance(getActivity(), null);
        builder.setDialogListener(this);
        View view = getActivity().getLayoutInflater().inflate(R.layout.passenger_id_dialog, null);
        dialogContent = builder.createDialog(null, getString(R.string.passenger_id), false, false,
                true, null, view, null);
        dialogContent.builder.create().show();
        isDiaglogShowing = true;
    }

    /**
     * Builds the URL and request type from modeType, sends the request if there is network access,
     * and sends the parsed reply to the matching handler. closeFragment is true only for typed
     * IDs.
     */
    private void sendVerifyCardRequest(String cardCode, String confirmationMethod, final boolean closeFragment) {
        String verifyUrl = "";
        int requestType = 0;
        if (modeType == CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS) {
            verifyUrl = URLBuilder.getVerifyPassengerCardUrl(tripCode, cardCode, confirmationMethod, null);
            requestType = RequestTypes.VERIFY_PASSENGER_CARD;
        } else if (modeType == CARD_REDER_MODE_TYPE_VERIFY_DRIVER) {
            verifyUrl = URLBuilder.getVerifyDriverUrl(cardCode);
            requestType = RequestTypes.VERIFY_DRIVER_REQUEST;
        }
        // A null URL from URLBuilder, or no network, reopens the gate through updateTasksCounter
        // and shows a toast instead of sending.
        if (verifyUrl != null) {
            if (MyDayApplication.networkAccess(getActivity())) {
                Log.e(TAG, "******************verify card reader code request " + counter + "********************");
                // Reader callbacks have already closed the gate; this also closes it for the
                // typed-ID path, which does not touch it.
                isCanSendVerifyCardCode = false;
                RequestTask task = new RequestTask(getActivity(), verifyUrl, requestType, new NetworkCallback() {

                    @Override
                    public void onResponseError(Context context) {
                        Log.e(TAG, "on response error");
                        updateTasksCounter();
                    }

                    @Override
                    public void onRequestError(Context context, Exception e) {
                        Log.e(TAG, "on request error");
                        updateTasksCounter();
                    }

                    @Override
                    public void onDataRecived(Context context, String responseBody) {
                        Log.e(TAG, "on data received" + responseBody);

                        // The reply body is parsed into a MagnticCardResult before the isOn check,
                        // so it is parsed even when it is then dropped.
                        ParseMagneticCardRespons parser = new ParseMagneticCardRespons(responseBody);
                        final MagnticCardResult result = parser.parse();
                        // Results that come back while the fragment is paused are dropped, and
                        // the send gate reopens for the next card.
                        if (isOn) {
                            if (modeType == CARD_REDER_MODE_TYPE_VERIFY_PASSENGERS) {
                                preformVerifyPassengersResult(result, closeFragment);
                            } else {
                                preformVerifyDriverResult(result);
                            }
                        } else {
                            updateTasksCounter();
                        }
                    }
                });
                task.execute();
            } else {
                updateTasksCounter();
                ToastUtil.toster(getString(R.string.network_not_avalable), false);
            }
        } else {
            updateTasksCounter();
            ToastUtil.toster(getString(R.string.uncorrect_detailse), false);
        }
    }

    private void preformVerifyDriverResult(MagnticCardResult result) {
        // The selected message is written to the outgoing history before the result is checked, so
        // it is recorded even when the driver may not continue.
        MyDayApplication.getStorageMassagesManager().addOutgoingMassage(new HistoryMassage(selectedMessage.getMessageDescription()));

        // When allowed, the message is sent and the driver location is reported with the same
        // message code.
        if (result.isCanSendMessage()) {
            sendDriverMessageTask(selectedMessage.getMessageCode());
            updateDriverLocation(selectedMessage.getMessageCode());

        } else {
            ToastUtil.toster(getString(R.string.no_driver_may_continue), false);
        }
    }

    /**
     * Posts the result display to the UI thread and checks isOn again there; an exception, such as
     * getActivity returning null after detaching, is swallowed and nothing is shown.
     */
    private void preformVerifyPassengersResult(final MagnticCardResult result, final boolean closeFragment) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOn)
                        showResultToast(result, closeFragment);
                }
            });
        } catch (Exception e) {

        }
    }

    private void showResultToast(MagnticCardResult result, boolean closeFragment) {
        View layout = getActivity().getLayoutInflater().inflate(
                R.layout.custom_card_reder_result_toast, null);
        LinearLayout resultBG = (LinearLayout) layout.findViewById(R.id.alert_bg);
        ImageView resultIcon = (ImageView) layout.findViewById(R.id.result_icon);
        TextView textResult = (TextView) layout.findViewById(R.id.text_result);
        // Colours come from the parsed result. A non-empty text A with name B shows "A - B"; a
        // null or empty text shows the refusal string with the decline icon.
        resultBG.setBackgroundColor(result.getBackColor());
        textResult.setTextColor(result.getTextColor());
        if (result.getText() != null && !result.getText().isEmpty()) {
            textResult.setText(result.getText() + " - " + result.getName());
        } else {
            textResult.setText(getString(R.string.No_passenger_may_up));
            resultIcon.setImageResource(R.drawable.decline);
        }
        Toast toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        // The beep type is used directly as a MediaPlayer resource id.
        playSound(result.getBeepType());
        // Only typed-ID requests close this fragment here.
        if (closeFragment) {
            try {
                getActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reopens the gate and lowers the counter before any finish handling.
        updateTasksCounter();
        System.out.println("finisOnDone "+finisOnDone+"|"+finishType);
        System.out.println("finisOnDone + " +byteCount);
        // For FINISH_TYPE_FRAGMENT, a replayed-bytes session whose client code matches the regex
        // "5" (exactly the string "5") goes to the trips list; every other case pops the back
        // stack.
        if (finisOnDone) {
            if (finishType == FINISH_TYPE_ACTIVITY) {
                MainActivity.currentFargment = null;
                getActivity().finish();
            } else if (finishType == FINISH_TYPE_FRAGMENT) {
                if(byteCount > 0  && MyDayApplication.appPreferences.getClinteCode().matches("5")){
                    getFragmentManager().beginTransaction().replace(R.id.container, TripsListFragment.newInstance()).addToBackStack(null).commit();

                }else{
                    getFragmentManager().popBackStack();
                }
            }
        }
        Log.e("request send", "******************show result toast " + counter + "********************");
        Log.e(TAG, "/////////////////////////////////////////END//////////////////////////////////////////////");
    }

    /**
     * Opens the gate again and lowers the counter only when it is positive. A typed ID never
     * raises the counter, so after one reader request settles (1 to 0) a later typed-ID reply
     * leaves it at 0.
     */
    private void updateTasksCounter() {
        isCanSendVerifyCardCode = true;
        if (counter > 0) {
            counter--;
            // The label is updated on the UI thread, and only while the fragment is attached.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        requestCounter.setText(String.valueOf(counter));
                    }
                });
        }
    }

    private void sendDriverMessageTask(String massageID) {
        // The URL combines the driver's external code with the selected message's code, date and
        // time.
        String urlString = URLBuilder.getSendDriverMassagedUrl(MyDayApplication.getCurrentDriverProfile().getExternalCode(),
                massageID, selectedMessage.getMessageDate(), selectedMessage.getMessageTime());
        if (urlString != null) {
            if (MyDayApplication.networkAccess(getActivity())) {
                // The offline task below reuses this request type so it can be replayed later.
                sendDriverMessageTask = new RequestTask(getActivity(), urlString, RequestTypes.SEND_DRIVER_MESSAGE,
                        new NetworkCallback() {

                            @Override
                            public void onResponseError(Context context) {
                                // Follows onRequestError for the same failure, handled there.
                            }

                            @Override
                            public void onRequestError(Context context, Exception e) {
                                // A failed send is queued for later, as with no network, and the
                                // screen closes.
                                ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.off_line_message), false);
                                OfflinTaskingThread.getInstance(context).addTask(new Task(urlString, RequestTypes.SEND_DRIVER_MESSAGE));
                                // The screen is popped only while the fragment is resumed; the
                                // queued task is added either way.
                                if (isOn) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }

                            @Override
                            public void onDataRecived(Context context, String responseBody) {


                                ToastUtil.toster(MyDayApplication.applicationContext.getResources().getString(R.string.message_sent), false);
                                try {
                                    // On success a confirmation toast is shown and the fragment
                                    // leaves the back stack.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                sendDriverMessageTask.execute();
            } else {
                // Without network the same URL is queued as an offline task and the screen closes
                // as if it had been sent.
                ToastUtil.toster(getString(R.string.off_line_message), false);
                Task offlineTask = new Task(urlString, RequestTypes.SEND_DRIVER_MESSAGE);
                OfflinTaskingThread.getInstance(getActivity()).addTask(offlineTask);
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ToastUtil.toster(getString(R.string.uncorrect_detailse), false);
        }
    }

    private void updateDriverLocation(String messegeType) {
        // The location is reported only when a provider is enabled and a current location exists;
        // otherwise nothing is sent.
        if (MyDayApplication.isLocationProviderEnebled()) {
            Location currentlocation = MyDayApplication.getCurrentLocation();
            if (currentlocation != null)
                MyDayApplication.updateDriverLocationWithMessage(MyDayApplication.getCurrentDriverProfile().getExternalCode(),
                        "" + messegeType, currentlocation.getLatitude(), currentlocation.getLongitude());
        }
    }

    public void playSound(int resId) {
        // The player releases itself in its completion listener, so each call makes a new player
        // that frees itself after playback.
        MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), resId);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    @Override
    public void onStartReading() {

    }

    /**
     * USB input is used only when it holds at least 16 characters after trimming, and only its
     * first 16 characters form the card code.
     */
    @Override
    public void onUsbDataReceived(int length, String s) {

        // For example, "  0123456789ABCDEF99\r\n" trims to 18 characters and gives the code
        // "0123456789ABCDEF".
        if (s.trim().length() >= 16) {

            String finalCardCode = s.trim().substring(0,16);
            Log.d(TAG, "FINAL PARSE STRING RESULT " + finalCardCode);
            // Codes that arrive while the gate is closed are dropped, not queued.
            if (isCanSendVerifyCardCode) {
                counter++;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestCounter.setText(String.valueOf(counter));
                    }
                });
                isCanSendVerifyCardCode = false;
                sendVerifyCardRequest(finalCardCode, CONFIRMATION_METHOD_RFID_CARD, false);
                Log.e("request send", stringBuilder.toString());
            }
        }
    }

    /**
     * Turns on NFC mode, which later stops showCardReaderDisconnectedDialog from showing. Any
     * non-negative length passes, and the whole string is sent as it is, without trimming or a
     * 16-character cut.
     */
    @Override
    public void onNFCDataReceived(int length, String s) {

        Log.d(TAG, "FINAL PARSE STRING RESULT " + s);
        NfcControler.isOnNFCMode = true;
        if (length >= 0) {
            if (isCanSendVerifyCardCode) {
                counter++;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestCounter.setText(String.valueOf(counter));
                    }
                });
                isCanSendVerifyCardCode = false;
                sendVerifyCardRequest(s, CONFIRMATION_METHOD_NFC, false);
                Log.e("request send", stringBuilder.toString());
            }
        }
    }

    /**
     * Handles Bluetooth chunks only while isOn is true; the first bytesCount bytes are decoded
     * with the platform default charset.
     */
    @Override
    public void onDataRecived(int bytesCount, byte[] data) {
        if (isOn) {
            String sData = new String(data, 0, bytesCount);
            Log.d(TAG, "on data received. data received = " + sData);
            // When the second factory gave a card code, that code is appended on every call and
            // the bytes are not parsed; otherwise only the letters and digits of the chunk are
            // kept.
            String cache = getArguments().getString(FINAL_CARD_CODE);
            if (cache!=null){
                stringBuilder.append(cache);
            }else{
                stringBuilder.append(parseStringResult(sData.trim()));
            }
            Log.d(TAG, "on data received. data received =+ " + stringBuilder);
            // Chunks add up until 16 characters exist. For example, "01234567" then "89ABCDEF12"
            // gives the buffer "0123456789ABCDEF12", and "0123456789ABCDEF" is sent.
            if (stringBuilder.toString().length() >= 16) {
                String finalCardCode = stringBuilder.toString().substring(0,16);
                Log.d(TAG, "FINAL PARSE STRING RESULT " + finalCardCode);
                if (isCanSendVerifyCardCode) {
                    counter++;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestCounter.setText(String.valueOf(counter));
                        }
                    });
                    isCanSendVerifyCardCode = false;
                    sendVerifyCardRequest(finalCardCode, CONFIRMATION_METHOD_RFID_CARD, false);
                    Log.e("request send", stringBuilder.toString());
                }
                // The buffer is cleared even when the gate was closed, so both a code read during
                // a pending request and any characters past the sixteenth are discarded.
                stringBuilder = new StringBuilder();
            }
        }
    }

    @Override
    public void onStopReading() {

    }

    @Override
    public void onCancelReading() {

    }

    @Override
    public void onReadingError(Exception e) {
        // A reading error is only logged; the reader session is not restarted here.
        Log.e("mydaylog", "stop reading error");

    }

    @Override
    public void onPositiveButtonPressed(DialogInterface dialog, int which) {
        isDiaglogShowing = false;
        EditText idEditText = (EditText) dialogContent.view.findViewById(R.id.passenger_id_et);
        if (idEditText.getText().toString().equals("")) {
            ToastUtil.toster(getString(R.string.uncorrect_detailse), false);
        } else {
            sendVerifyCardRequest(idEditText.getText().toString(), CONFIRMATION_METHOD_NENUAL_TYPING, true);
        }
    }

    /**
     * Keeps only ASCII letters A to Z and a to z and the digits 0 to 9, so "#AB-12 cd\r" becomes
     * "AB12cd"; an empty input gives an empty string.
     */
    public static String parseStringResult(String s) {

        Log.i(TAG, "PARSE STRING RESULT RES " + s);
        String str = "";

        Log.i(TAG, "PARSE STRING RESULT BEF " + str);

        for (int i = 0; i < s.length(); i++) {
            if ((s.charAt(i) >= 65 && s.charAt(i) <= 90) ||
                    (s.charAt(i) >= 97 && s.charAt(i) <= 122) ||
                    (s.charAt(i) >= 48 && s.charAt(i) <= 57)) {
                str = str + s.charAt(i);
            }
        }

        Log.i(TAG, "PARSE STRING RESULT AFT " + str);
        return str;
    }

    @Override
    public void onNegativeButtonPressed(DialogInterface dialog, int which) {
        // Clearing the flag lets the manual-ID button open the dialog again.
        isDiaglogShowing = false;
    }

    @Override
    public void onItemPressed(DialogInterface dialog, int which) {

    }

    /**
     * Gives other code this fragment as the Bluetooth ReadListener.
     */
    public ReadListener getReceiverListener() {
        return readListener;
    }
}
