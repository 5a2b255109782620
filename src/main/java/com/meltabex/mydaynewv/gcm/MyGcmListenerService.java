package com.meltabex.mydaynewv.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.activitys.NotificationsActivity;
import com.meltabex.mydaynewv.location.LocationUpdateService;
import com.meltabex.mydaynewv.objects.HistoryMassage;

/**
 * Receives GCM pushes. Every push restarts the location service, then any non-null bundle is
 * passed to NotificationsActivity.
 */
public class MyGcmListenerService extends GcmListenerService {

    public static final String TAG = "pushNotificationTag";
    public static final String TYPE = "type";
    public static final String COMPANY = "company";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs. For Set of keys use bundle.keySet().
     */

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        super.onMessageReceived(from, bundle);

        try {
            // The service is stopped first so each push gives a fresh start. A failure here is
            // logged so that the start below still runs.
            getApplicationContext().stopService(new Intent(getApplicationContext(), LocationUpdateService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        getApplicationContext().startService(new Intent(getApplicationContext(), LocationUpdateService.class));

        Log.d(TAG, "onMessageReceived: data:" + bundle);
        if (bundle != null) {
            handelNotification(bundle);
        } else {
            Log.i(TAG, "no extras");
        }

    }


    private void handelNotification(Bundle bundle) {
        StringBuilder msgText = new StringBuilder();

        // Only the "message" key feeds the body. With no such key the body is an empty string.
        for (String key : bundle.keySet()) {
            if (key.equals("message")) {
                String msg = null;
                try {
                    msg = new String(bundle.get(key).toString().getBytes(), "UTF-8");
                } catch (Exception e) {
                }
                msgText.append(msg);
            }
        }


        final String body = msgText.toString();
        // "type" is compared with "4" and parsed below. A push with no numeric type is shown as a
        // message of type 0.
        String typeStr = bundle.getString("type");
        String company = bundle.getString("company");
        boolean send_keep_alive = false;
        try {
            // Keep-alive is enabled only when the config value is exactly "1". Any exception, such
            // as a missing config, leaves it false.
            send_keep_alive = MyDayApplication.remoteStringConfig.sendKeepAlive.equals("1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("notifications", "typeStr " + typeStr + "|" + send_keep_alive);

        //don't send keep alive messages unless "SendKeepAlive" config is set to one

        if (!"4".equals(typeStr) || send_keep_alive) {
            int type = 0;
            try {
                type = Integer.parseInt(typeStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            notifyMsg("New Message", body, type, company);
        }
    }

    /**
     * The company extra is always set, as "" when null or empty.
     */
    private void notifyMsg(String title, String text, int type, String company) {
        final String TAG = "notifications";
        Log.d(TAG, "notifymsg");
        Log.d(TAG, "text:" + text + "||title:" + title + "||type:" + type);
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putString(TEXT, text);
        bundle.putInt(TYPE, type);
        if (company != null && !company.isEmpty())
            bundle.putString(COMPANY, company);
        else {
            bundle.putString(COMPANY, "");
        }
        Intent s = new Intent(MyDayApplication.applicationContext, NotificationsActivity.class);
        // Required when starting an activity from a service context rather than from an Activity.
        s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        s.putExtras(bundle);
        startActivity(s);
        Log.d(TAG, "start activity");
        // incoming messages are stored in the message history
        if (type == NotificationsActivity.TYPE_MESSAGE) {
            // Only TYPE_MESSAGE messages are written to history, and they are marked as sent.
            HistoryMassage incomingMsg = new HistoryMassage(text);
            incomingMsg.setMessageSent(true);
            MyDayApplication.getStorageMassagesManager().addIncomingMessage(incomingMsg);
        }
    }

}
