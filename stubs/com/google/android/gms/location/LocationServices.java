// Stand-in for Google Play services location (play-services-location), a device service:
// the entry point that hands out the geofencing client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
