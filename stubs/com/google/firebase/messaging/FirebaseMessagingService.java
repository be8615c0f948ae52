// Stand-in for Firebase Cloud Messaging (firebase-messaging), a push service: the service base
// class whose subclass receives push messages and new registration tokens.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase, nothing here ever calls these two callbacks.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each push message; subclasses override it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the registration token changes; subclasses override it. */
    public void onNewToken(String token) {
    }
}
