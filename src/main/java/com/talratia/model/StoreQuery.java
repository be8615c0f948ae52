package com.talratia.model;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.NCIApp;

import org.json.JSONArray;

import common.base.lib.app.data.Result;

/**
 * A fetch result tagged with the fetch mode and location it was made for, plus a continuation
 * value.
 */
public class StoreQuery extends Result<JSONArray, Object> {
    public final NCIApp.FetchMode category;
    public final LatLng location;

    private StoreQuery(Result<JSONArray, ?> other, NCIApp.FetchMode category, Object cont, LatLng loc) {
        super(other.getError(), other.getErrorDetail(), cont);
        this.category = category;
        this.location = loc;
    }

    private StoreQuery(JSONArray brands, NCIApp.FetchMode category, Object cont, LatLng loc) {
        super(brands, cont);
        this.category = category;
        this.location = loc;
    }

    /**
     * An error result keeps only the error and its detail. Otherwise the value is kept. The
     * continuation, mode and location are always carried over.
     */
    public static StoreQuery create(Result<JSONArray, ?> other, Object continuation, NCIApp.FetchMode category, LatLng loc) {
        return other.isError() ? new StoreQuery(other, category, continuation, loc) : new StoreQuery(other.getValue(), category, continuation, loc);
    }
}
