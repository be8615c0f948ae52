// Stand-in for Google Play services location (play-services-location), a device service:
// a circular geofence and its builder.
package com.google.android.gms.location;

import android.os.SystemClock;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    /** The time, in SystemClock.elapsedRealtime() milliseconds, at which the geofence expires. */
    long getExpirationTime();

    final class Builder {
        private String requestId;
        private boolean regionSet;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private boolean expirationSet;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            this.expirationSet = true;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (!expirationSet) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            final String id = requestId;
            final double lat = latitude;
            final double lng = longitude;
            final float r = radius;
            final int types = transitionTypes;
            final long expiresAt = expirationDuration < 0
                    ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expirationDuration;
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

                @Override
                public float getRadius() {
                    return r;
                }

                @Override
                public int getTransitionTypes() {
                    return types;
                }

                @Override
                public long getExpirationTime() {
                    return expiresAt;
                }

                @Override
                public String toString() {
                    return "Geofence[" + id + " " + lat + "," + lng + " r=" + r + " types=" + types + "]";
                }
            };
        }
    }
}
