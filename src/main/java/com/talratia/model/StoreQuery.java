/*
 * The result of a store fetch, which also records the fetch mode and the location used. create
 * copies from another Result either the error and its detail or the JSON array value, and attaches
 * the given continuation, mode and location.
 */
package com.talratia.model;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.NCIApp;

import org.json.JSONArray;

import common.base.lib.app.data.Result;

public class StoreQuery extends Result<JSONArray, Object> {
    public final NCIApp.FetchMode fetchMode;
    public final LatLng location;

    private StoreQuery(Result<JSONArray, ?> other, NCIApp.FetchMode fetchMode, Object cont, LatLng loc) {
        // Only the error and its detail are carried over on this path.
        super(other.getError(), other.getErrorDetail(), cont);
        this.fetchMode = fetchMode;
        this.location = loc;
    }

    private StoreQuery(JSONArray stores, NCIApp.FetchMode fetchMode, Object cont, LatLng loc) {
        super(stores, cont);
        this.fetchMode = fetchMode;
        this.location = loc;
    }

    public static StoreQuery create(Result<JSONArray, ?> other, Object continuation, NCIApp.FetchMode fetchMode, LatLng loc) {
        return other.isError() ? new StoreQuery(other, fetchMode, continuation, loc) : new StoreQuery(other.getValue(), fetchMode, continuation, loc);
    }
}
