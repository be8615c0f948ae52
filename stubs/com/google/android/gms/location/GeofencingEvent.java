// Stand-in for Google Play services location (play-services-location), a device service:
// the geofence event read from the intent that a registered geofence's PendingIntent delivers.
// The intent carries the transition (EXTRA_TRANSITION, e.g. Geofence.GEOFENCE_TRANSITION_ENTER)
// or an error code (EXTRA_ERROR_CODE).
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "transition";
    public static final String EXTRA_ERROR_CODE = "error_code";

    private final int errorCode;
    private final int transition;

    private GeofencingEvent(int errorCode, int transition) {
        this.errorCode = errorCode;
        this.transition = transition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        // Only these two extras are read, so the event has no triggering geofences or location,
        // unlike Play services.
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    /** The transition, or -1 when the intent carries none. */
    public int getGeofenceTransition() {
        return transition;
    }
}
