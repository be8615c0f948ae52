package com.talratia.activities;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.base.async.task.result.ResultCallback;

import com.icsusa.android.shared.activities.BaseActivity;

import org.json.JSONArray;

/**
 * Polls the employee list for the shown store and passes each result to parseEmployees along with
 * the store id.
 */
class EmployeeListCallback extends BaseActivity.PollingTask<JSONArray> {
    final CheckInWaitActivity activity;

    EmployeeListCallback(CheckInWaitActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public long getDelay(long requestedDelay) {
        // On -1 with employees already loaded, this waits out the rest of 30 seconds since their last
        // update. Updated 20 s ago gives 10000 ms; older data gives zero or less. Any other value
        // is returned unchanged.
        return requestedDelay == -1 && activity.store.hasEmployees() ?
                Math.min( 30*DateUtils.SECOND_IN_MILLIS,
                        30*DateUtils.SECOND_IN_MILLIS -
                                (SystemClock.uptimeMillis() - activity.store.getEmployeesUpdatedAt())) :
                requestedDelay;
    }

    @Override
    protected void request(final ResultCallback<JSONArray, Long> callback) {
        activity.apiClient.fetchEmployees(
                activity.store.getStoreId(), callback);
    }

    @Override
    protected void onResult(JSONArray result, long storeId, Runnable failureAction) {
        activity.parseEmployees(result, storeId, failureAction);
    }
}
