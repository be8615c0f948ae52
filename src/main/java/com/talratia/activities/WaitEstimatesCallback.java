package com.talratia.activities;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.base.async.task.result.ResultCallback;

import com.icsusa.android.shared.activities.BaseActivity;

import org.json.JSONObject;

/**
 * Polls per-id wait estimates for the shown store and passes each result to parseWaitEstimates
 * along with the store id.
 */
class WaitEstimatesCallback extends BaseActivity.PollingTask<JSONObject> {
    final CheckInWaitActivity activity;

    WaitEstimatesCallback(CheckInWaitActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public long getDelay(long requestedDelay) {
        // On -1 with complete wait estimates, this waits out the rest of 30 seconds since their last
        // update. Updated 5 s ago gives 25000 ms; older data gives zero or less. Any other value
        // is returned unchanged.
        return requestedDelay == -1 && activity.store.hasCompleteWaitEstimates() ?
                Math.min( 30*DateUtils.SECOND_IN_MILLIS,
                        30*DateUtils.SECOND_IN_MILLIS -
                                (SystemClock.uptimeMillis() - activity.store.getWaitEstimatesUpdatedAt())) :
                requestedDelay;
    }

    @Override
    protected void request(final ResultCallback<JSONObject, Long> callback) {
        activity.apiClient.fetchWaitEstimates(
                activity.store.getStoreId(), callback);
    }

    @Override
    protected void onResult(JSONObject result, long storeId, Runnable failureAction) {
        activity.parseWaitEstimates(result, storeId, failureAction);
    }
}
