/*
 * Shows an incoming notification as a screen with a title, text and an optional company badge, and
 * reacts to the "type" extra. onCreate reads the extras, may send keep-alive types on to
 * AlertActivity or SplashActivity, and otherwise fills in the text and starts sounds. Task
 * notifications can also start a repeating ring that gets louder, driven by a Timer and a
 * SoundPool. The confirm button stops the ring and, for tasks, decides whether to close, refresh
 * MainActivity or relaunch the app. onDestroy cancels the timer before releasing both players.
 */
package com.meltabex.mydaynewv.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.alert.AlertActivity;
import com.meltabex.mydaynewv.fragments.CardRederFragment;
import com.meltabex.mydaynewv.multilogin.Account;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationsActivity extends Activity implements View.OnClickListener {
    /**
     * Values of the "type" extra read in onCreate; onCreate and onClick branch on them, and any
     * other value is handled like a plain message with a short sound.
     */
    public static final int TYPE_TASK = 1;
    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_MESSAGE_15_MINUTES = 3;
    public static final int TYPE_MESSAGE_AWAKE = 4;

    private TextView title;
    private TextView content;
    private Button confirm;
    private int type;
    /**
     * Static, so log() measures time from the previous call by any instance; it starts at 0, so
     * the first entry shows milliseconds since the epoch.
     */
    private static long mLogTime;

    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private Timer monitoringTimer;
    /**
     * The ring repeats every 5000 ms with no delay before the first tick, and each played tick
     * raises the volume by 0.1.
     */
    private static final long TIME_WAITING_BETWEEN_CHECKING = 5000;
    private static final int TIME_WAITING_FOR_FIRST_CHECKING = 0;
    private static final float GAP_SOUND = 0.1f;
    private boolean loaded = false; // Whether the sound is loaded
    private float currentVolume; // The current (or start) volume
    private float maxVolume; // The maximum volume we want to go up to
    private int soundID; // A ID to the sound in the soundpool
    private SoundPool soundPool; // The soundpool used by the timer task
    /**
     * Value of the "company" extra, which checkCompany compares with account client codes.
     */
    private String company;
    private LinearLayout companyLinear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // init data
        title = (TextView) findViewById(R.id.title);
        content = (TextView) findViewById(R.id.content);
        confirm = (Button) findViewById(R.id.confirm_btn);
        companyLinear = (LinearLayout) findViewById(R.id.companyLinear);

        // This activity listens only to the confirm button, so onClick does not inspect the view
        // argument.
        confirm.setOnClickListener(this);
        //get data
        Bundle exteras;
        // A missing intent or missing extras closes the screen without showing anything; the else
        // branches keep the rest of onCreate from running on null data.
        if (getIntent() == null) {
            Log.d("notifications", "finish. intent is null");
            finish();
        } else {
            exteras = getIntent().getExtras();
            if (exteras == null) {
                Log.d("notifications", "finish. exteras is null");
                finish();
            } else {
                // getInt returns 0 when "type" is absent; 0 matches no constant, so the
                // notification is handled as a plain message.
                type = exteras.getInt("type");
                checkCompany(exteras);
                //check app status (true when no main screen is showing)
                boolean noScreenShowing = !MainActivity.MainActivityIsOn && !SplashActivity.SplashActivityIsOn && !LoginActivity.LoginActivityIsOn;
                log("type|noScreenShowing: " + type + "|" + noScreenShowing);

                // Defaults to true, so if reading the remote config throws, keep-alive handling
                // stays on; only a value other than "1" turns it off.
                boolean sendKeepAliveMessagesToServer = true;
                try {
                    sendKeepAliveMessagesToServer = MyDayApplication.remoteStringConfig.sendKeepAlive.equals("1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With keep-alive on, a 15-minute message never reaches the display code: it opens
                // AlertActivity when no main screen is up, or else just closes. With keep-alive
                // off it falls through and is shown like a plain message.
                if (type == TYPE_MESSAGE_15_MINUTES) {
                    if (sendKeepAliveMessagesToServer) {
                        if (noScreenShowing) {
                            Intent i = new Intent(NotificationsActivity.this, AlertActivity.class);
                            startActivity(i);
                            finish();
                            return;
                        } else {
                            finish();
                            return;
                        }
                    }
                } else if (type == TYPE_MESSAGE_AWAKE) {
                    log("TYPE_MESSAGE_AWAKE");
                    // alertManager.awake is set before SplashActivity starts with CLEAR_TOP, so
                    // the flag is already set when the splash flow begins.
                    if (sendKeepAliveMessagesToServer) {
                        Intent i = new Intent(NotificationsActivity.this, SplashActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MyDayApplication.alertManager.awake = true;
                        startActivity(i);
                        finish();
                    } else {
                        finish();
                    }
                }
                // If the encoding is rejected, the catch leaves the title and text views with
                // their layout defaults.
                try {
                    String messageTitle = new String(exteras.getString("title").getBytes(), "UTF-8");
                    String messageContetn = new String(exteras.getString("text").getBytes(), "UTF-8");
                    title.setText(messageTitle);
                    content.setText(messageContetn);
                } catch (UnsupportedEncodingException e) {
                }


                // Example: a task with ringing enabled plays the one-shot sound and also starts
                // the repeating ring; with ringing off, only the one-shot plays. Awake messages
                // play nothing, and every other type plays the one-shot.
                if (type == TYPE_TASK) {
                    if (MyDayApplication.getSettings().isNotificationsRingingOn()) {
                        playShortSound();
                        playRingSound();
                    } else {
                        playShortSound();
                    }
                } else {
                    if (type != TYPE_MESSAGE_AWAKE) {
                        playShortSound();
                    }
                }
            }
        }
    }

    /**
     * Shows the company frame for the first account whose clientCode equals the "company" extra; a
     * null or empty extra, or no matching account, hides the frame.
     */
    private void checkCompany(Bundle exteras) {
        company = exteras.getString("company");
        boolean handleCompanyFrame = false;
        if (company != null && !company.isEmpty()) {
            for (Account a : MyDayApplication.multipleLoginManager.getAccounts()) {
                if (a != null && a.clientCode != null && a.clientCode.equals(company)) {
                    companyLinear.setVisibility(View.VISIBLE);
                    handleCompany(a);
                    handleCompanyFrame = true;
                    break;
                }
            }

        }
        if (!handleCompanyFrame) {
            companyLinear.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the badge from the matched account; Picasso loads imageUrl asynchronously and shows
     * the launcher icon if loading fails.
     */
    private void handleCompany(Account account) {
        TextView companyTv = (TextView) findViewById(R.id.companyTv);
        CircleImageView companyCircleImageView = (CircleImageView) findViewById(R.id.companyCircleImageView);
        companyTv.setText(account.companyName);
        Picasso.with(this).load(account.imageUrl).error(R.drawable.ic_launcher).into(companyCircleImageView);
    }

    @Override
    public void onClick(View v) {
        // The ring is stopped first, so it ends whichever path follows.
        stopSound();
        // Only task notifications navigate; every other type simply closes.
        if (type == TYPE_TASK) {
            Log.d("---> xxx ", "TYPE_TASK");
            log("XXXXX - > MainActivityIsOn ? " + MyDayApplication.MainActivityIsOn);
            try {
                log("XXXXX - > currentFargment ? " + MainActivity.currentFargment);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                log("XXXXX - > equal ? " + MainActivity.currentFargment.getClass().getSimpleName().equals(CardRederFragment.class.getSimpleName()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If currentFargment is null, getClass throws here and the catch below relaunches the
            // app.
            try {
                // When the card reader fragment is already showing, the notification just closes.
                if (MainActivity.currentFargment.getClass().getSimpleName().equals(CardRederFragment.class.getSimpleName())) {
                    finish();
                    Log.d("---> xxx ", "if - 1");
                } else {
                    if (MainActivity.currentFargment != null) {
                        // When isMainActivityAlive is null, the app's launch intent is started
                        // with CLEAR_TOP before refreshApplication is called on the static
                        // mainActivity; any exception from that call also ends up in the catch
                        // below.
                        if (MainActivity.isMainActivityAlive == null) {
                            System.out.print("isMainActivityAlive: " + MainActivity.isMainActivityAlive);
                            Intent i = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                        MainActivity.mainActivity.refreshApplication();
                        finish();
                        Log.d("---> xxx ", "if - 2");
                    } else {
                        Log.d("---> xxx ", "else  - 3");
                        System.out.print("isMainActivityAlive: " + MainActivity.isMainActivityAlive);
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }
            } catch (Exception e) {
                // Any failure above falls back to relaunching the app from its launcher intent and
                // closing this screen.
                Log.d("---> xxx ", "Exception");
                e.printStackTrace();
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        } else {
            Log.d("---> xxx ", "just finish");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer first keeps its thread from calling play on the SoundPool after the
        // pool is released below.
        stopSound();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Does nothing when no ring was started; cancel stops future ticks and purge removes the
     * cancelled task from the timer's queue.
     */
    private void stopSound() {
        if (monitoringTimer != null) {
            monitoringTimer.cancel();
            monitoringTimer.purge();
        }
    }

    /**
     * Loading is asynchronous, so ticks that fire before onLoadComplete sets loaded play nothing,
     * and the first sound can come one or more ticks late.
     */
    public void playRingSound() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                loaded = true;

            }
        });
        soundID = soundPool.load(this, R.raw.long_beep, 1);
        // get the maximum volume of the music stream
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // start quietly and raise the volume on every repeat
        currentVolume = 0.3f;
        // The timer task reads soundPool, soundID, maxVolume and currentVolume, so all of them are
        // set before it starts.
        startWaitingForResponse();
    }

    /**
     * Each call creates a new MediaPlayer; onDestroy releases the one currently held in
     * mediaPlayer.
     */
    public void playShortSound() {
        mediaPlayer = MediaPlayer.create(this, R.raw.notifications);
        mediaPlayer.start();
    }

    private void startWaitingForResponse() {
        // The task runs on the Timer's own thread rather than the UI thread and reads loaded,
        // which the load listener sets.
        monitoringTimer = new Timer();
        monitoringTimer.scheduleAtFixedRate(new TimerTask() {

            public void run() {
                if (loaded) {
                    // Play the sound soundID, with volume currentVolume in both
                    // ears, with a priority of 1, 0 repeats (so plays just
                    // once) and with a playback rate of 1f (normal playback
                    // speed)
                    soundPool.play(soundID, currentVolume, currentVolume, 1, 0,
                            1f);
                    // Each played tick adds GAP_SOUND while currentVolume is below maxVolume, so
                    // the volume goes 0.3, 0.4, 0.5 and so on, one step every 5 seconds.
                    if (currentVolume < maxVolume) {
                        currentVolume = currentVolume + GAP_SOUND;
                    }
                }
            }
        }, TIME_WAITING_FOR_FIRST_CHECKING, TIME_WAITING_BETWEEN_CHECKING);
    }

    /**
     * Prefixes the message with the milliseconds since the previous log() call, in braces, then
     * resets the reference time.
     */
    public static void log(String log) {
        Log.w("NOTIFICATION_LOG", " {" + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }
}
