/*
 * Receives push messages and turns data payloads that have both a title and a subtitle into
 * notifications. The latest FCM token is kept in a static field. The notification channel is
 * created on the first message and only on Android O or later. Ready-for-you messages and messages
 * with a url are always shown; others are dropped while the app is in the foreground. Tapping a
 * notification opens its url in a viewer, or opens LocatorActivity.
 */
package com.talratia.activities;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talratia.purehealth.R;

import java.util.Random;

public class NciFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static and set both by fetchToken and by onNewToken. It stays null until one of them has
     * run.
     */
    public static String fcmToken;
    /**
     * Per service instance, so the channel is created at most once for each instance.
     */
    private boolean channelCreated;

    private void createNotificationChannel() {
        // Channels exist only from Android O, so older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String channelId = getString(R.string.default_notification_channel_id);
        String description = getString(R.string.default_notification_channel_name);
        // High importance lets the channel show heads-up notifications.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, description, importance);
        notificationChannel.setShowBadge(true);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static void fetchToken() {
        // Runs asynchronously; the field changes only on success, so a failure keeps the previous
        // token.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                 fcmToken = instanceIdResult.getToken();
            }
        });
    }

    private int randomNotificationId() {
        // nextInt returns 0 to MAX_VALUE-2, so adding 1 gives 1 to MAX_VALUE-1 and never 0.
        return new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        // The process state is read only on API 16 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.getMyMemoryState(appProcessInfo);
        }
        int status = appProcessInfo.importance;
        // Visible counts as foreground here, not only the top activity.
        return status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static boolean canShowNotifications(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = context.getString(R.string.default_notification_channel_id);

            // From O on, notifications are blocked when the manager or channel id is missing or
            // when the app's notifications are switched off.
            if (notificationManager == null || channelId == null) {
                return false;
            }

            if (!notificationManager.areNotificationsEnabled()) {
                // Check notification blocker setting
                return false;
            }

            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // A channel that has not been created yet counts as allowed; an existing channel
            // blocks only at IMPORTANCE_NONE.
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;

        } else {
            // Check notification blocker setting
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (!channelCreated) {
            channelCreated = true;
            createNotificationChannel();
        }

        if (!canShowNotifications(this)) {
            return;
        }
        if (remoteMessage.getData() == null) {
            return;
        }
        String remoteTitle = remoteMessage.getData().get("title");
        String remoteText = remoteMessage.getData().get("subtitle");
        String remoteURL = remoteMessage.getData().get("url");
        // Both title and subtitle must be non-empty; the url is optional.
        if (remoteTitle == null || remoteTitle.isEmpty() || remoteText == null || remoteText.isEmpty()) {
            // don't post an empty notification
            return;
        }

        // Both sides are lowercased, so the ready text matches in any case within the title or the
        // subtitle.
        String readyText = getResources().getString(R.string.Were_Ready_For_You).toLowerCase();

        boolean serverIsReadyNotification =
                remoteMessage.getData().get("title").toLowerCase().contains(readyText) ||
                        remoteMessage.getData().get("subtitle").toLowerCase().contains(readyText);

        boolean showViaBrowser = remoteURL != null;

        // Ready and url messages go on even in the foreground; routine wait updates stop here when
        // the app is in the foreground.
        if(serverIsReadyNotification || showViaBrowser) {
            // always show this message
        } else if (isAppInForeground()) {
            // don't show notifications when in the app for normal wait time
            return;
        }

        String channelId = getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(remoteTitle)
                        .setContentText(remoteText)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .setAutoCancel(true);


        Intent intent;
        if (remoteURL != null) {
            // A url payload opens in whatever app handles the link, started as a new task.
            intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(remoteURL));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Without a url, the tap opens LocatorActivity, reusing it when it is already on top.
            intent = new Intent(this, LocatorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Each notification gets its own request code, so one-shot intents are not shared.
        int notificationId = randomNotificationId();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The same random id is used for notify, so a new notification normally sits beside older
        // ones rather than replacing them.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        NciFirebaseMessagingService.fcmToken = token;
    }
}
