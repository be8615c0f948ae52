// Stand-in for Google Play services location (play-services-location), a device service:
// the geofences to add.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences = new ArrayList<>();

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static final class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        /**
         * The trigger is ignored in this stub, unlike Play services, which keeps it.
         */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            request.geofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            return request;
        }
    }
}
