// Stand-in for Google Play services location (play-services-location), a device service:
// the geofencing client. It keeps the registered geofences, with the PendingIntent each one
// fires, in a process-wide registry (getRegisteredGeofences, getPendingIntent) and answers with
// real play-services Tasks. An arrival is delivered by sending that PendingIntent with the
// extras GeofencingEvent reads.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing here watches the device's location: unlike Play services, a geofence never fires on its
 * own, only when its stored PendingIntent is sent.
 */
public class GeofencingClient {

    /** The status code of an add refused for want of the location permission. */
    public static final int GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION = 1004;

    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> pendingIntents = new HashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    /**
     * A geofence with a request id already registered replaces the old one, with the new
     * PendingIntent.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(
                    GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION, "ACCESS_FINE_LOCATION not granted")));
        }
        synchronized (geofences) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                pendingIntents.put(geofence.getRequestId(), pendingIntent);
            }
        }
        // The task is already complete here, where Play services completes it later.
        return Tasks.forResult(null);
    }

    /** Ids that are not registered are ignored. */
    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (geofences) {
            for (String id : requestIds) {
                geofences.remove(id);
                pendingIntents.remove(id);
            }
        }
        return Tasks.forResult(null);
    }

    /** The geofences registered now, by request id. */
    public static Map<String, Geofence> getRegisteredGeofences() {
        synchronized (geofences) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(geofences));
        }
    }

    /** The PendingIntent a registered geofence fires, or null when none is registered. */
    public static PendingIntent getPendingIntent(String requestId) {
        synchronized (geofences) {
            return pendingIntents.get(requestId);
        }
    }
}
