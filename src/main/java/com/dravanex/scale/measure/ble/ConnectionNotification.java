/*
 * Posts and removes one ongoing notification per device by following the local CONNECTION_STATE
 * broadcasts. setInfo stores the labels and registers the single static receiver with the
 * application context, doing so again only when that context changes. onReceive then posts a
 * notification tagged with the device MAC at state 2 and cancels it at state 0. The labels are
 * read when a notification is posted, so a later setInfo changes only notifications posted after
 * it.
 */
package com.dravanex.scale.measure.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Holds the title and app name set with {@code QNBleApi.setNotificationInfo} and shows the
 * notification of a running connection: one ongoing notification per connected device, posted
 * when the shared connection reports CONNECTION_STATE 2 and removed at 0, on one channel.
 */
public final class ConnectionNotification extends BroadcastReceiver {

    private static final String CHANNEL_ID = "qn_ble_connection";
    private static final ConnectionNotification RECEIVER = new ConnectionNotification();

    private static volatile String title = "";
    private static volatile String appName = "";
    /**
     * Guarded by the class lock in setInfo and compared by identity, so repeated calls for the
     * same application never register the receiver twice.
     */
    private static Context registeredWith;

    private ConnectionNotification() {
    }

    /** Sets the labels and, once per application, starts following the connection broadcasts. */
    public static synchronized void setInfo(Context context, String newTitle, String newAppName) {
        title = newTitle == null ? "" : newTitle;
        appName = newAppName == null ? "" : newAppName;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (registeredWith != app) {
            if (registeredWith != null) {
                LocalBroadcastManager.getInstance(registeredWith).unregisterReceiver(RECEIVER);
            }
            LocalBroadcastManager.getInstance(app).registerReceiver(RECEIVER,
                    new IntentFilter("com.dravanex.ble.BROADCAST_CONNECTION_STATE"));
            registeredWith = app;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // States 1 and 3, and a missing state (-1), are ignored, so the notification stays up
        // while disconnecting until state 0 arrives.
        if (mac == null || manager == null || (state != 0 && state != 2)) {
            return;
        }
        if (state == 0) {
            // Tag mac with id 1 matches the notify call below, so each device has its own
            // notification and cancelling removes only that device's one.
            manager.cancel(mac, 1);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = appName.isEmpty() ? "Bluetooth" : appName;
            // Creating a channel with an existing id again does not fail, so this runs on every
            // post; an empty appName names the channel "Bluetooth".
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title).setContentText(appName)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setOngoing(true);
        manager.notify(mac, 1, builder.build());
    }
}
