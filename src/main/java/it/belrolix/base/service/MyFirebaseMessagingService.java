/*
 * Handles Firebase Cloud Messaging callbacks. An incoming message with a notification part is
 * handed to the Zendesk chat push provider and also shown as a local notification on a channel
 * named after the app. A new registration token is only logged. Messages without a notification
 * part, or that arrive while the chat SDK returns no push provider, get only the base-class
 * handling, and nothing is shown.
 */
package it.belrolix.base.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.hextech.stellantis.app.R;

import java.util.Map;

import app.logging.Logger;

import zendesk.chat.Chat;
import zendesk.chat.PushNotificationsProvider;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Starts at 0 for the process, whichever service instance shows the push, and goes up by one
     * per notification, so one notification does not replace the last.
     */
    private static int notificationId;
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        PushNotificationsProvider pushNotificationsProvider = Chat.INSTANCE.providers().pushNotificationsProvider();
        // Both checks guard the calls below: the provider is read from the chat SDK at each
        // message, and getNotification() returns null for data-only messages.
        if (pushNotificationsProvider != null && remoteMessage.getNotification() != null) {
            Map<String, String> data = remoteMessage.getData();
            // Pass the push payload data to the chat SDK
            pushNotificationsProvider.processPushNotification(data);
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Creating the channel before notify matters on Android 8 and later, where a
            // notification posted to a channel that does not exist is not shown. Creating it again
            // with the same id on later messages does not add a second channel.
            notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.notify(notificationId++, notificationBuilder.build());
        }
    }


    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Logger.log(token);
    }
}
