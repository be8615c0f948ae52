package com.talratia.activities;

import android.os.SystemClock;

import com.base.async.task.result.ResultCallback;
import com.talratia.model.QueueEntry;
import com.talratia.services.ApiException;
import com.icsusa.android.shared.activities.BaseActivity;

import org.json.JSONObject;

/**
 * Polls the check-in status for CheckInConfirmation. It also closes that screen when the server
 * reports the check-in as gone.
 */
class CheckInConfirmationPoller extends BaseActivity.PollingTask<JSONObject> {
    final CheckInConfirmation outer;
    private long lastPollTime = 0;

    CheckInConfirmationPoller(CheckInConfirmation activity){
        // PollingTask is an inner class of BaseActivity, so it has to be built with the activity as its
        // enclosing instance.
        activity.super();
        outer = activity;
    }

    @Override
    protected void request(ResultCallback<JSONObject,Long> cb) {
        QueueEntry entry = outer.getApp().getGuest();
        outer.checkInService.requestStatus(entry.getInvoiceId(),
                entry.toMap(), cb);
    }

    @Override
    public long getDelay(long requestedDelay) {
        // The default is 30 s measured from the last result, capped at 30 s. If the last result
        // came 12 s ago, the delay is 18000 ms. The value is zero or negative once 30 s have
        // passed, and also before the first result, while lastPollTime is still 0.
        if (requestedDelay == -1) {
            // Aim for half a minute since the last poll result
            long delay = 30 * 1000 - (SystemClock.uptimeMillis() - lastPollTime);
            return Math.min(30 * 1000, delay);
        }
        else {
            return requestedDelay;
        }
    }

    private void completeCancelFor(long ticket) {
        QueueEntry entry = outer.getApp().getGuest();
        // Acts only when the stored ticket is the one that was polled, so a late 404 for an older
        // check-in cannot clear a newer one.
        if (entry.getInvoiceId() == ticket) {
            entry.reset();
            outer.getApp().saveGuestState();

            outer.setResult(2);
            outer.finish();
        }
    }

    @Override
    protected boolean handleError(Throwable ex, long ticket) {
        if (ex instanceof ApiException && ((ApiException)ex).getStatusCode() == 404) {
            // the requested record has been removed which means there's
            // no more checkin information. Close the confirmation screen.
            outer.runOnUiThread(() -> completeCancelFor(ticket));
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResult(JSONObject obj, long ticket, Runnable failureAction) {
        // The timestamp is taken before processing, so the next default delay counts from this
        // result.
        lastPollTime = SystemClock.uptimeMillis();
        outer.handlePollResponse(obj, ticket, failureAction);
    }
}
