/*
 * Polling task that keeps the store's location options fresh for a CheckInWaitActivity, reading
 * the activity's store and apiClient fields and handing each reply to the activity for parsing.
 * Its delay depends on how recently the store's locations were last updated.
 */
package com.talratia.activities;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.base.async.task.result.ResultCallback;

import com.icsusa.android.shared.activities.BaseActivity;

import org.json.JSONArray;

/**
 * Polls location options for the shown store and passes each result to parseLocationOptions along
 * with the store id.
 */
class AppointmentTimesCallback extends BaseActivity.PollingTask<JSONArray> {
    /**
     * The owning activity. The store, apiClient and parseLocationOptions members of this activity
     * are all the task touches.
     */
    final CheckInWaitActivity activity;

    AppointmentTimesCallback(CheckInWaitActivity activity) {
        // PollingTask is an inner class of BaseActivity, so the qualified super call makes this
        // activity the task's enclosing instance.
        activity.super();
        this.activity = activity;
    }

    @Override
    public long getDelay(long requestedDelay) {
        // On -1 with locations already loaded, the delay is the rest of 30 seconds since the last
        // update: updated 12 s ago gives 18000 ms, and data older than 30 s gives zero or less.
        // Math.min caps the delay at 30000 if the stamp is ahead of the clock. Without locations,
        // or for any other value, the requested delay is returned unchanged.
        return requestedDelay == -1 && activity.store.hasLocations() ?
                Math.min( 30*DateUtils.SECOND_IN_MILLIS,
                        30*DateUtils.SECOND_IN_MILLIS -
                                (SystemClock.uptimeMillis() - activity.store.getLocationsUpdatedAt())) :
                requestedDelay;
    }

    @Override
    protected void request(final ResultCallback<JSONArray, Long> callback) {
        // The store id is read when the request is made. applyLocationOptions later keeps the
        // options only if the id still matches the current store.
        activity.apiClient.fetchLocationOptions(
                activity.store.getStoreId(), callback);
    }

    @Override
    protected void onResult(JSONArray result, long storeId, Runnable failureAction) {
        activity.parseLocationOptions(result, storeId, failureAction);
    }
}
