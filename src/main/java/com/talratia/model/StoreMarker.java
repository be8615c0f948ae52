/*
 * Immutable description of one store's map marker: position, marker status kind, appointment flag,
 * name, subtitle, branding config, ETA text and an offset direction. Value equality over the
 * display fields makes two markers built from the same data compare and hash alike.
 */
package com.talratia.model;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.StoreMapFragment;

/**
 * Marker data for one store. equals and hashCode cover every field except offsetDirection, so
 * markers that differ only in their offset are equal.
 */
public class StoreMarker {
    public final LatLng position;
    public final StoreMapFragment.MarkerStatus kind;
    public final boolean appointmentBased;
    public final String name;
    public final String subtitle;
    public final LocationConfig branding;
    public final String eta;
    public final int offsetDirection;

    public StoreMarker(LatLng position, StoreMapFragment.MarkerStatus kind, boolean appointmentBased, String name,
                       String subtitle, LocationConfig branding, String eta, int offsetDirection) {
        this.position = position;
        this.kind = kind;
        this.appointmentBased = appointmentBased;
        this.name = name;
        this.subtitle = subtitle;
        this.branding = branding;
        this.eta = eta;
        this.offsetDirection = offsetDirection;
    }

    /**
     * Fields that may be null are compared null-safely; kind is an enum and is compared by
     * identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof StoreMarker))
            return false;
        StoreMarker other = (StoreMarker) obj;
        if (appointmentBased != other.appointmentBased)
            return false;
        if (subtitle == null) {
            if (other.subtitle != null)
                return false;
        } else if (!subtitle.equals(other.subtitle))
            return false;
        // branding is compared by reference, so two distinct LocationConfig objects with the same
        // content make markers unequal.
        if (this.branding != other.branding)
            return false;
        if (position == null) {
            if (other.position != null)
                return false;
        } else if (!position.equals(other.position))
            return false;
        if (kind != other.kind)
            return false;
        if (eta == null) {
            if (other.eta != null)
                return false;
        } else if (!eta.equals(other.eta))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the 31-multiplier scheme; 1231 and 1237 are the values Boolean.hashCode gives for
        // true and false.
        result = prime * result + (appointmentBased ? 1231 : 1237);
        result = prime * result + ((subtitle == null) ? 0 : subtitle.hashCode());
        // branding and kind are dereferenced without null checks, so hashCode requires both to be
        // non-null, unlike the fields around them.
        result = prime * result + branding.hashCode();
        result = prime * result + ((position == null) ? 0 : position.hashCode());
        // The ordinal is fixed for each enum constant, which matches the identity comparison of
        // kind in equals.
        result = prime * result + kind.ordinal();
        result = prime * result + ((eta == null) ? 0 : eta.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }
}
