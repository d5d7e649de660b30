/*
 * Feeds MyFirebaseMessagingService two pushes built from one Bundle. The first carries only a data
 * key and must post nothing. The second adds the gcm.n notification keys, and its title and body
 * must appear on the posted notification, under a channel that exists.
 */
package it.belrolix.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void aNotificationPushIsShownADataOnlyOneIsNot() {
        // create() runs the service's onCreate. Messages are then handed to onMessageReceived
        // directly, not through Firebase.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Bundle push = new Bundle();
        push.putString("message", "Agent: hi");
        service.onMessageReceived(new RemoteMessage(push));
        // The shadow NotificationManager records every posted notification, so zero means the
        // data-only push showed nothing.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // The same Bundle still holds "message". gcm.n.e=1 marks it as a notification push whose
        // title and body come from gcm.n.title and gcm.n.body.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Support");
        push.putString("gcm.n.body", "Agent replied");
        service.onMessageReceived(new RemoteMessage(push));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Support", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Agent replied", shown.extras.getString(Notification.EXTRA_TEXT));
        // getNotificationChannel gives null for an id never created, so this checks the service
        // registered its channel.
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
    }
}
