/*
 * Polling task that fetches the check-in status (current wait and next appointment) for the
 * activity's store and passes each reply to parseCheckInStatus. It stamps the time of each result
 * it receives and uses that stamp to space polls about 30 seconds apart.
 */
package com.talratia.activities;

import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.base.async.task.result.ResultCallback;

import com.icsusa.android.shared.activities.BaseActivity;

import org.json.JSONObject;

/**
 * Unlike the other polling tasks, its delay for -1 does not depend on whether the store already
 * holds data.
 */
class CheckInStatusCallback extends BaseActivity.PollingTask<JSONObject> {
    /**
     * Uptime in ms when the last result arrived, despite the name. It is 0 until the first result.
     */
    long requestStartTime;
    final CheckInWaitActivity activity;

    CheckInStatusCallback(CheckInWaitActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public long getDelay(long requestedDelay) {
        // On -1, the delay is the rest of 30 s since the last result: 8 s ago gives 22000 ms.
        // Before any result the stamp is 0, so the elapsed uptime is large and the delay comes out
        // negative. Any other value is logged and returned unchanged.
        if (requestedDelay == -1) {
            return Math.min(30 * DateUtils.SECOND_IN_MILLIS,
                    30 * DateUtils.SECOND_IN_MILLIS - (SystemClock.uptimeMillis() - requestStartTime));

        } else {
            Log.v("ServerService", "minDelay: " + requestedDelay);
            return requestedDelay;
        }
    }

    @Override
    protected void request(final ResultCallback<JSONObject, Long> callback) {
        // The store id is read at request time. applyCheckInStatus copies the result into the
        // store only if this id still matches the current store.
        activity.apiClient.fetchCheckInStatus(activity.store.getStoreId(), callback);
    }

    @Override
    protected void onResult(final JSONObject result,
                      final long storeId,
                      final Runnable failureAction) {
        // Stamped before parsing, so a reply that fails to parse still restarts the 30 s window.
        requestStartTime = SystemClock.uptimeMillis();

        activity.parseCheckInStatus(result, storeId, failureAction);
    }
}
