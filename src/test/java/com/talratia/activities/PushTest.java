/*
 * Exercises NciFirebaseMessagingService by calling onMessageReceived directly with hand-built data
 * maps. send returns the running total of posted notifications, so an unchanged total means the
 * message was dropped. opened fires a notification's content intent and returns the activity it
 * starts. The tests cover title and text, opening a url, foreground suppression, the
 * case-insensitive ready text, the locator target, channel and app-wide blocking, and the device
 * token in the check-in body. The static token is cleared after each test.
 */
package com.talratia.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;
import com.talratia.HttpRunner;
import com.talratia.NCIApp;
import com.talratia.model.Customer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpRunner.class)
public class PushTest {
    NCIApp app = (NCIApp) RuntimeEnvironment.getApplication();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The service is created through Robolectric so messages can be fed to it without a messaging
     * backend.
     */
    NciFirebaseMessagingService service = Robolectric.buildService(NciFirebaseMessagingService.class).create().get();

    @After
    public void reset() {
        NciFirebaseMessagingService.fcmToken = null;
    }

    /**
     * Arguments alternate key, value, key, value; an odd count runs past the array end and throws.
     */
    int send(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf(manager).size();
    }

    Intent opened(int index) throws Exception {
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Firing the PendingIntent starts the activity through the app, so the started intent is
        // read from the app's shadow.
        all.get(index).contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test // a message becomes a notification with its texts that opens its url; plain ones are suppressed in the foreground, empty ones dropped; the token goes into the check-in body
    public void messageBecomesNotificationAndTokenIsSent() throws Exception {
        assertEquals(1, send("title", "Lakeview Lab", "subtitle", "Your results are ready", "url", "https://example.org/r"));
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Lakeview Lab", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your results are ready", n.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = opened(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/r", intent.getDataString());
        // A plain message without a url, in the foreground, is suppressed and leaves the total at
        // 1.
        assertEquals(1, send("title", "Downtown", "subtitle", "About 20 minutes"));
        // An empty subtitle drops the message, so the total stays at 1.
        assertEquals(1, send("title", "Downtown", "subtitle", ""));
        app.initialize(null);
        app.setEmployeeRequest(Customer.NEXT_AVAILABLE);
        service.onNewToken("token-1");
        // With true the body carries the token from onNewToken; with false the key is still
        // present, set to JSONObject.NULL.
        assertEquals("token-1", app.buildRequestJson(true).get("androidDeviceToken"));
        assertEquals(JSONObject.NULL, app.buildRequestJson(false).get("androidDeviceToken"));
    }

    @Test // ready messages always show; plain ones show in the background and each opens the locator; none without a title or while notifications are off
    public void notificationRules() throws Exception {
        // Without a title nothing is shown, even for the ready text.
        assertEquals(0, send("subtitle", "We're ready for you"));
        // The ready text is matched regardless of case and with trailing words, and showing it
        // creates the checkin_updates channel.
        assertEquals(1, send("title", "Downtown", "subtitle", "WE'RE READY FOR YOU now"));
        assertNotNull(manager.getNotificationChannel("checkin_updates"));
        // Listing this process as cached makes the app look backgrounded, so plain messages are
        // shown from here on.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        assertEquals(2, send("title", "Downtown", "subtitle", "About 20 minutes"));
        // Identical messages are not merged: each adds its own notification.
        assertEquals(3, send("title", "Downtown", "subtitle", "About 20 minutes"));
        assertEquals(LocatorActivity.class.getName(), opened(2).getComponent().getClassName());
        assertEquals(LocatorActivity.class.getName(), opened(1).getComponent().getClassName());
        NotificationChannel channel = manager.getNotificationChannel("checkin_updates");
        // With the channel's importance at none, even a ready message is not posted and the total
        // stays at 3.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        assertEquals(3, send("title", "Downtown", "subtitle", "We're ready for you"));
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        // Turning notifications off for the whole app blocks ready messages as well.
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals(3, send("title", "Downtown", "subtitle", "We're ready for you"));
    }
}
