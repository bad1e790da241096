/*
 * Receives Firebase Cloud Messaging messages and turns those that have a notification part into a
 * system notification. Tapping it opens MessagesActivity for the chat named by the message's "id"
 * data field. getIntent builds that intent and is also used by MainActivity when it is launched
 * with an "id" extra. From API 26 the notification goes to the "notification" channel that
 * MainActivity creates; older versions use the compat builder. Both post with id 0, so a new
 * notification replaces the previous one.
 */
package com.oblero.mobilefibre.messenger;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    /**
     * Extra key under which the chat id reaches MessagesActivity.
     */
    private static final String EXTRA_KEY = "messages.chat_key";

    public static Intent getIntent(Context context, String chatId) {
        Intent intent = new Intent(context, MessagesActivity.class);
        intent.putExtra(EXTRA_KEY, chatId);
        // NEW_TASK lets the intent be started from a non-activity context, such as this service's
        // PendingIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // A data-only message has no notification part to show.
        if (remoteMessage.getNotification() == null) {
            // Data-only messages are logged and dropped here; nothing is shown for them.
            return;
        }
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        sendNotification(remoteMessage);
        super.onMessageReceived(remoteMessage);
    }

    /**
     * Create and show a simple notification containing the received Firebase notification.
     * @param remoteMessage the received message
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        Log.d(TAG, "sendNotification: " + remoteMessage.getData().toString());


        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
        // carrying the latest extras, and ONE_SHOT lets it fire once. A message without an "id"
        // data field puts null in the extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, getIntent(getApplicationContext(), remoteMessage.getData().get("id")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification.Builder with a channel id exists only from API 26; older versions use
        // NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.notify(/*notification id*/0, builder(notification.getTitle(), notification.getBody(), defaultSoundUri, pendingIntent).build());
        } else {
            notificationManager.notify(/*notification id*/0, builderOldApi(notification.getTitle(), notification.getBody(), defaultSoundUri, pendingIntent).build());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    Notification.Builder builder(String title, String body, Uri uri, PendingIntent pendingIntent) {

        // The channel id must match the channel MainActivity registers; otherwise API 26+ doesn't
        // show the notification.
        return new Notification.Builder(this,"notification")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notifications))
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pendingIntent);
    }

    /**
     * Unlike the API 26 builder, this one doesn't set auto-cancel, so the notification stays after
     * it is tapped.
     */
    NotificationCompat.Builder builderOldApi(String title, String body, Uri uri, PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notifications)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notifications))
                .setSound(uri)
                .setContentIntent(pendingIntent);

    }
}
