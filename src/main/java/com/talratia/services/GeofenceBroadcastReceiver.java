/*
 * Reacts to geofence entry by telling the server the guest is nearby. onReceive drops errors and
 * non-entry transitions, takes the nearby URL from the application object and sets an in-progress
 * flag there so repeated events send only once. The HTTP call runs on its own thread, and its
 * outcome is applied on the main looper. Success updates the stored and loaded guest status and
 * resets the geofence and locator. Failure clears the flag so a later event can try again.
 */
package com.talratia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.talratia.NCIApp;
import com.talratia.model.QueueEntry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Told by location services when the guest enters the checked-in store's geofence. It calls the
 * stored nearby URL so the server marks the guest nearby, then clears the geofence and refreshes
 * the locator.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    /** At most 23 characters, as Log.isLoggable requires. */
    public static final String TAG = "GeofenceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Only ENTER counts; exit and dwell transitions are dropped here, and so are error events.
        if (event.hasError() || event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
            return;
        }
        // The cast requires the application class to be NCIApp.
        final NCIApp app = (NCIApp) context.getApplicationContext();
        final String nearbyUrl = app.getGeofenceNearbyUrl();
        // The URL is cleared with the flags once the geofence is done with.
        if (nearbyUrl == null || app.isGeofenceReceivedInProgress()) {
            return;
        }
        // The flag is set on the main thread before the network thread starts, so a second event
        // that arrives meanwhile returns early.
        app.setGeofenceReceivedInProgress(true);

        // onReceive runs on the main thread, where network calls are not allowed, so the call gets
        // its own thread.
        new Thread(() -> {
            final boolean sent = callUrl(nearbyUrl);
            // App state is changed back on the main thread, the same thread that set the flag.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (sent) {
                    // The status is stored as the enum's ordinal.
                    int nearby = QueueEntry.QueueStatus.NEARBY.ordinal();
                    app.setGuestStatus(nearby);
                    // The guest is not loaded when this runs before the app was started.
                    if (app.getGuest() != null) {
                        app.getGuest().setStatus(nearby);
                    }
                    app.resetGeofenceAndLocator();
                } else {
                    // Clearing the flag lets the next ENTER event call the URL again.
                    app.setGeofenceReceivedInProgress(false);
                }
            });
        }).start();
    }

    private static boolean callUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // getResponseCode sends the GET and waits for the answer. Only 2xx counts as sent,
                // and any other code is logged and reported as a failure.
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    Log.w(TAG, "nearby call answered " + code);
                }
                return code / 100 == 2;
            } finally {
                // disconnect runs on every path once the connection has been opened.
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "nearby call failed", e);
            return false;
        }
    }
}
