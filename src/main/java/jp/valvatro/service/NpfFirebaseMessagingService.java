/*
 * Turns each incoming Firebase data message into a system notification that opens
 * PushDialogActivity with the payload's message text, URL and numeric id. onMessageReceived reads
 * the three payload keys and builds the notification, using a channel on Android O and later or a
 * priority on older versions. It then replaces the content intent with the dialog intent before
 * posting. The notification manager is fetched on the first message and cached in a field for
 * later ones.
 */
package jp.valvatro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.valvatro.PushDialogActivity;
import jp.valvatro.R;
import jp.valvatro.WidgettaSplashActivity;

public class NpfFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FCM";
    private static final String MESSAGE = "message";
    private static final String URL = "url";
    private static final String ID = "id";

    private NotificationManager notifManager;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d(TAG, "__onMessageReceived__");

        String contentTitle = getString(R.string.app_name) + "からお知らせ";
        String channelId = getString(R.string.notification_channel_id);

        PendingIntent pendingIntent;

        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        Map<String, String> data = message.getData();
        if (data == null) {
            return;
        }

        // Map.get yields null for a missing key, so the text and URL can end up null rather than
        // keeping their empty-string defaults.
        String payloadMessage = "";
        try {
            payloadMessage = data.get(MESSAGE);
        } catch (Exception e) {
        }

        String payloadUrl = "";
        try {
            payloadUrl = data.get(URL);
        } catch (Exception e) {
        }

        String payloadId = "";
        try {
            payloadId = data.get(ID);
        } catch (Exception e) {
        }

        // A missing or non-numeric id makes Integer.valueOf throw, so the id stays 0. For example,
        // an id of "42" posts as notification 42, while every message without an id shares 0 and
        // replaces the one before it.
        int notificationId = 0;
        try {
            notificationId = Integer.valueOf(payloadId);
        } catch (Exception e) {
        }

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知チャネルの作成
            NotificationChannel mChannel = notifManager.getNotificationChannel(channelId);
            // The channel is created only when it is absent, so its name, description and
            // vibration settings come from the first message that creates it.
            if (mChannel == null) {
                mChannel = new NotificationChannel(channelId, contentTitle, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(contentTitle);
                mChannel.enableVibration(true);
                // Pattern values alternate off and on durations in milliseconds, starting with a
                // 100 ms delay.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifManager.createNotificationChannel(mChannel);
            }

            mBuilder = new NotificationCompat.Builder(this, channelId);

            Intent notificationIntent = new Intent(this, WidgettaSplashActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            mBuilder.setContentTitle(contentTitle)
                    .setSmallIcon(R.drawable.ic_push_notification)
                    .setContentText(payloadMessage)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(payloadMessage)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        } else {

            // Before O there are no channels, so the builder takes no channel id and importance is
            // set per notification with PRIORITY_HIGH.
            mBuilder = new NotificationCompat.Builder(this);

            Intent notificationIntent = new Intent(this, WidgettaSplashActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            mBuilder.setContentTitle(contentTitle)
                    .setSmallIcon(R.drawable.ic_push_notification)
                    .setContentText(payloadMessage)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(payloadMessage)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        Intent dialogIntent = new Intent(getApplicationContext(), PushDialogActivity.class);
        dialogIntent.putExtra(MESSAGE, payloadMessage);
        dialogIntent.putExtra(URL, payloadUrl);
        dialogIntent.putExtra(getString(R.string.boot_push_id), notificationId);
        // The notification id doubles as the request code, so each id gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT cancels any earlier intent with the same id so that the new extras
        // are used.
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, dialogIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // This replaces the splash-screen content intent set in either branch, so a tap opens
        // PushDialogActivity.
        mBuilder.setContentIntent(pendingIntent);

        Notification notifStack = mBuilder.build();
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        notifManager.notify(notificationId, notifStack);
    }
}
