/*
 * A selectable location built from server JSON, whose displayed name prefers a localized product
 * label over the raw name. Options sort primary first and then by name. equals and hashCode use
 * only the id and the name, so two options that differ only in primary are equal yet compare as
 * unequal.
 */
package com.talratia.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import common.base.lib.app.data.Updatable;

public class LocationOption implements Comparable<LocationOption>, Updatable<LocationOption> {
    private final long locationId;
    private final String name;
    private final boolean primary;

    public static LocationOption fromJson(JSONObject json) throws JSONException {

        Boolean primary =  json.getBoolean("primary");
        String rawName = json.getString("name");
        String productName = readProductName(json);

        // Falls back to the raw name when readProductName finds no usable label.
        final String name = productName != null ? productName : rawName;

        // The id is read from the object at the nested path objectId.idSnapshot.
        return new LocationOption(AppUtils.getNestedObject(json, "objectId.idSnapshot").getLong("id"), name, primary);
    }

    private static String readProductName(JSONObject json) {
        // productInfo is expected to be a string holding JSON; an absent value or JSON null gives
        // null.
        final Object productInfo = json.opt("productInfo");
        if (productInfo != null && productInfo != JSONObject.NULL) {
            JSONObject productObject;
            try {
                productObject = new JSONObject((String) productInfo);
            } catch (JSONException e) {
                // productInfo is not a JSON object
                return null;
            }
            // The localized value of key l for the default locale is used unless it is JSON null.
            Object l = AppUtils.optLocalized(Locale.getDefault(), productObject, "l");
            if (l != JSONObject.NULL) {
                return (String) l;
            }
        }
        return null;
    }

    @Override
    public boolean copyFrom(LocationOption other) {
        return false;
    }

    public LocationOption(long locationId, String name, boolean primary) {
        this.locationId = locationId;
        this.name = name;
        this.primary = primary;
    }

    @Override
    public int compareTo(LocationOption other) {
        // Comparison should be firstly by default and secondly by name

        int primComparison = -Boolean.compare(primary, other.primary);
        // Negating Boolean.compare puts primary options first: primary true against false gives 1,
        // negated to -1, so the primary option sorts earlier. Ties are ordered by String
        // comparison of the names.
        if (primComparison == 0) {
            return name.compareTo(other.name);
        } else {
            return primComparison;
        }
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return locationId;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof LocationOption))
            return false;
        LocationOption other = (LocationOption) obj;
        if (locationId != other.locationId)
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
        result = prime * result + (int) (locationId ^ (locationId >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());

        return result;
    }
}
