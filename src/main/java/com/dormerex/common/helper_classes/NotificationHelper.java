/*
 * Creates heads-up notifications, each on its own channel. The foreground-scan and server-check
 * builders are returned for the caller to post, while the door-found and lock-not-closed alerts
 * are posted here with a tap action that opens an activity. Every method registers its channel
 * before building, so none relies on an earlier call. The server-check title comes from I18N, so
 * I18N must be initialized first.
 */
package com.dormerex.common.helper_classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.dormerex.common.R;
import com.dormerex.common.should_not_need_edit.I18N;

public class NotificationHelper {
    /**
     * Creates a channel to issue messages that beacon scanning has begun
     */
    public static NotificationCompat.Builder setBeaconScanNotification(Context context) {
        // The channel id ties the builder below to this channel; the name and description are what
        // the user sees in system settings.
        String CHANNEL_ID = "door_scan";
        String CHANNEL_NAME = "Allow scanning for devices";
        String CHANNEL_DESCRIPTION = "Notify users that we are beginning the background device scan";

        // Create the Notification Channel
        int importance = NotificationManager.IMPORTANCE_HIGH; // For heads up notifications
        // NotificationChannel requires Android 8.0 (API 26) or later.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
        channel.setDescription(CHANNEL_DESCRIPTION);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Re-registering an existing channel id updates that channel instead of adding another, so
        // calling this on every invocation keeps it registered without duplicates.
        notificationManager.createNotificationChannel(channel);

        // Returned unposted; the beacon setup passes the built notification to foreground-service
        // scanning under id 987.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.beacon_scan_start)
                        .setContentTitle("Scanning for doors")
                        .setContentText("Began door scanning")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);
    }

    /**
     * Notifies that a door is in range; unless just_open is set, the intent carries the door to open.
     */
    public static void sendItemFoundNotification
    (String title, String body, String name, int id, String door_id, Context context, boolean just_open, Intent intent) {
        // The door-found alerts get a channel separate from the scan notice, so users can silence
        // either one alone.
        String CHANNEL_ID = "door_found";
        String CHANNEL_NAME = "Notify when door is in range";
        String CHANNEL_DESCRIPTION = "Notify users if a door is discovered";

        // Create the Notification Channel
        int importance = NotificationManager.IMPORTANCE_HIGH; // For heads up notifications
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
        channel.setDescription(CHANNEL_DESCRIPTION);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        // request code is the notification id, so each notification keeps its own extras
        int requestCode = id;

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.beacon_found)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);

        // Changes the caller's Intent in place; with just_open set, the Intent is used exactly as
        // given.
        if (!just_open) {
            intent.setAction("OPEN_DOOR");
            intent.putExtra("door_id", door_id);
            intent.putExtra("door_name", name);
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so reposting an id points its tap at the new door. FLAG_IMMUTABLE stops
        // the receiving side from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        //send notification
        notificationManager.notify(id, builder.build());
    }

    /**
     * Posts a lock-not-closed alert whose tap launches the given Intent unchanged. The id serves
     * as both the notification id and the PendingIntent request code, so posting again with the
     * same id replaces the earlier alert.
     */
    public static void sendCloseErrorNotification(String title, String body, int id, Context context, Intent intent) {
        String CHANNEL_ID = "lock_not_closed";
        String CHANNEL_NAME = "Notify when lock is not closed";
        String CHANNEL_DESCRIPTION = "Notify users if a lock is not closed";

        // Create the Notification Channel
        int importance = NotificationManager.IMPORTANCE_HIGH; // For heads up notifications
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
        channel.setDescription(CHANNEL_DESCRIPTION);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_baseline_lock_open_24)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        //send notification
        notificationManager.notify(id, builder.build());
    }

    /**
     * Returns an unposted builder for foreground server-data collection.
     */
    public static NotificationCompat.Builder setPeriodicServerCheckNotification(Context context) {
        String CHANNEL_ID = "server_check";
        String CHANNEL_NAME = "Checking server data";
        String CHANNEL_DESCRIPTION = "Notify users that we are beginning the foreground server data collection";

        // Create the Notification Channel
        int importance = NotificationManager.IMPORTANCE_HIGH; // For heads up notifications
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
        channel.setDescription(CHANNEL_DESCRIPTION);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        // I18N._T throws a RuntimeException here if I18N.init has not run yet.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_baseline_downloading_24)
                .setContentTitle(I18N._T(R.string.get_server_data))
                .setContentText("Lock and Door data will be periodically uploaded from the server")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);
    }
}
