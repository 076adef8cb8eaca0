/*
 * Receives Firebase Cloud Messaging pushes and turns those with a notification payload into a
 * local notification. When a targetUrl data entry is present, tapping the notification opens that
 * URL. Messages without a notification payload are only logged. onNewToken only logs after calling
 * the base method.
 */
package android.taxi.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.taxi.R;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final String TAG = "FirebaseMessaging";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "onMessageReceived");

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null) {
            Log.d(TAG, "Title: " + notification.getTitle() + "," +
                    " body: " + notification.getBody());
        }

        Map<String, String> data = remoteMessage.getData();

        // Both parts are required. getData may return an empty map, in which case targetUrl is
        // null and the notification has no tap action.
        if (notification != null && data != null) {
            for (String key : data.keySet()) {
                Log.d(TAG, "Key: " + key + ", value: " + data.get(key));
            }
            sendNotification(notification.getTitle(), notification.getBody(), data.get("targetUrl"));
        }
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        Log.d(TAG, "onNewToken");
    }

    private void sendNotification(String messageTitle, String messageBody, String targetUrl) {
        // Without a URL, a bare ACTION_VIEW intent is still built, but setContentIntent below
        // receives null in that case.
        Intent targetIntent = targetUrl != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
                : new Intent(Intent.ACTION_VIEW);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23, so it is added only there. FLAG_ONE_SHOT lets the
        // pending intent fire only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, targetIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, targetIntent,
                    PendingIntent.FLAG_ONE_SHOT);
        }

        String channelId = "some_lame_channel_id";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(targetUrl != null ? pendingIntent : null);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. Creating a channel whose id already exists does
        // not add a second one, so running this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channelId,
                            "Channel human readable title",
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With a fixed id of 2, each new notification replaces the previous one if it is still
        // showing.
        notificationManager.notify(2, notificationBuilder.build());
    }
}
