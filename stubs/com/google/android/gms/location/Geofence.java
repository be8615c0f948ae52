// Stand-in for Google Play services location (play-services-location), a device service:
// a circular geofence and its builder.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * The radius is ignored here, unlike Play services, whose geofence keeps it.
         */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        /**
         * This builds with nothing set, where Play services throws IllegalArgumentException.
         */
        public Geofence build() {
            final String id = requestId;
            final double lat = latitude;
            final double lng = longitude;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public double getLatitude() {
                    return lat;
                }

                @Override
                public double getLongitude() {
                    return lng;
                }
            };
        }
    }
}
