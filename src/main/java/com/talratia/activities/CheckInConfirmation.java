/*
 * Shows a guest's active check-in with either the appointment time or the estimated wait, and lets
 * the guest cancel it. While visible, a status poller started in onResume and stopped in onPause
 * sends each result to handlePollResponse, which applies the guest JSON and schedules the next
 * poll. A separate 30-second tick also refreshes the wait text. Cancelling goes from the confirm
 * dialog (onButton2) to cancelCheckIn, then the service callback, then handleCancelResult. That
 * opens the Cancelled screen when the server returns the same invoice id or a 404, and otherwise
 * shows an error. The done button finishes with RESULT_OK, while a cancel finishes with result
 * code 2.
 */
package com.talratia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import common.base.lib.app.data.Result;
import com.talratia.model.AppUtils;
import com.talratia.model.Branding;
import com.talratia.model.QueueEntry;
import com.talratia.model.Store;
import com.talratia.purehealth.R;
import com.talratia.services.ApiException;
import com.talratia.services.CheckInService;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInConfirmation extends BaseActivity
{
    /* Controls */

    private Button cancelButton;

    /* Data */

    private boolean cancelMode;
    /**
     * Holds the current store, set in onCreate. It decides appointment versus wait-time wording
     * and fills the templates.
     */
    private Store checkInData;
    /**
     * Package-private so that the poller can call requestStatus on it.
     */
    CheckInService checkInService;

    /* State */

    private AlertDialog progressDialog;

    /**
     * The poller is bound to this activity. It runs only between onResume and onPause.
     */
    private BaseActivity.PollingTask<JSONObject> pollCallback = new CheckInConfirmationPoller(this);

    /**
     * Yes goes on to send the cancel request.
     */
    private final DialogInterface.OnClickListener onYesListener
            = (d,w) -> onCancelConfirmed(d, w);
    /**
     * No and dismissing both re-enable the cancel button that onButton2 disabled.
     */
    private final DialogInterface.OnClickListener onNoListener
            = (d, w) -> onCancelDeclined(d, w);

    private final DialogInterface.OnCancelListener onDialogCancelListener
            = d -> onCancelDismissed(d);

    /* End of listeners */

    private void enableControls() {
        // Re-enables the controls once a cancel request has finished.
        setControlsEnabled(true);
    }

    /**
     * Runs when a poll result has updated the guest.
     */
    private void onWaitTimeRefresh() {
        updateWaitTime();
    }

    /**
     * Runs from the delayed 30-second tick that updateWaitTime schedules.
     */
    private void onWaitTimeTick() {
        updateWaitTime();
    }

    private void openStoreInfo() {
        Intent intent = new Intent(this, StoreInfo.class);
        startActivity(intent);
    }

    private void updateWaitTime() {
        /* Appointments show the appointment time, other check-ins the
        * estimated wait in minutes */
        QueueEntry entry = getApp().getGuest();
        String info = null;

        // An inactive entry leaves info null, so "Not Available" is shown.
        if (entry.isActive()) {
            if (checkInData.isAppointmentBased()) {
                info = AppUtils.formatTime(entry.getAppointmentTime());
            } else {
                // The estimated wait is shown as minutes. A negative value means no estimate, which
                // falls through to "Not Available".
                int waitTime = entry.getEstimatedWait();
                if (waitTime >= 0) {
                    // For example, an estimated wait of 12 shows as "12" followed by the Min
                    // string.
                    info = waitTime + " " + getString(R.string.Min);
                }
            }
        }

        if (info == null) {
            info = getString(R.string.Not_Available);
        }

        TextView waitText = (TextView)findViewById(R.id.wait_estwaitmin);
        // Branding overrides are applied to the final text, including the "Not Available"
        // fallback.
        waitText.setText(getAppState().applyOverride(info));

        // Each call schedules the next refresh 30000 ms later, but only while the entry is active;
        // an inactive entry ends the chain.
        if (entry.isActive()) {
            scheduleDelayed(() -> onWaitTimeTick(), 30000L);
        }
    }

    private void showCancelledScreenAsync() {
        // Posted to the UI thread because the work starts an activity and finishes this one.
        runOnUiThread(() -> showCancelledScreen());
    }

    /**
     * Clears and saves the guest state and resets the geofence and locator before leaving. It then
     * opens the Cancelled screen and finishes with result code 2, which sets it apart from the
     * RESULT_OK used by the done button.
     */
    private void showCancelledScreen() {
        // cancel checkin ..
        QueueEntry entry = getApp().getGuest();
        entry.reset();

        getApp().saveGuestState();
        getApp().resetGeofenceAndLocator();

        Intent intent = new Intent(this, Cancelled.class);
        startActivityForResult(intent, 1);
        this.setResult(2);
        this.finish();
    }

    private void onCancelConfirmed(DialogInterface dialog, int which) {
        cancelCheckIn();
    }

    private void onCancelDeclined(DialogInterface dialog, int which) {
        cancelButton.setEnabled(true);

    }

    private void onCancelDismissed(DialogInterface dialog) {
        cancelButton.setEnabled(true);
    }

    private void onCancelResult(Result<JSONObject,Long> result) {
        handleCancelResult(result);
    }

    /**
     * The cancel button and the other controls stay disabled until handleCancelResult runs. The
     * request identifies the check-in by getInvoiceId(), which is the same value the success check
     * compares against.
     */
    protected void cancelCheckIn() {
        cancelButton.setEnabled(false);
        setControlsEnabled(false);

        // The dialog's cancel listener re-enables the cancel button if the guest dismisses the
        // wait.
        progressDialog = ProgressDialog.show(this,
                getString(R.string.Cancelling_Check_In),
                getString(R.string.Please_wait_for_confirmation));
        progressDialog.setOnCancelListener(onDialogCancelListener);

        QueueEntry entry = getApp().getGuest();
        // The reply arrives through onCancelResult and goes on to handleCancelResult.
        checkInService.requestCancel(entry.getInvoiceId(), entry.toMap(),
                result -> onCancelResult(result));
    }

    protected void handleCancelResult(Result<JSONObject,Long> result) {
        // The dialog is dismissed and the controls restored before branching, so each outcome
        // leaves the screen usable.
        progressDialog.dismiss();
        restoreButton(cancelButton);
        runOnUiThread(() -> enableControls());

        if (result.isError()) {
            Throwable e = result.getError();
            BaseActivity.logError(e, result.getErrorDetail(), result.getContinuation());
            String message;

            if (e instanceof ApiException) {
                ApiException apiEx = (ApiException) e;
                // A 404 means the check-in no longer exists on the server, so it is treated as
                // already cancelled.
                if (apiEx.getStatusCode() == 404) {
                    showCancelledScreenAsync();
                    return;
                } else {
                    message = apiEx.getMessage();
                }
            } else {
                message = getString(R.string.Your_request_could_not_be_completed_);
            }

            showError(message);
        } else {
            try {
                // compare ticket from API with the old ticket
                JSONObject json = result.getValue();
                // Walks objectId, then idSnapshot. For example,
                // {"objectId":{"idSnapshot":{"id":42}}} with invoice id 42 opens the cancelled
                // screen. A missing key throws JSONException, which is logged and falls through to
                // the generic error.
                JSONObject objId = AppUtils.getNestedObject(json, "objectId.idSnapshot");
                if (objId.getLong("id") == getApp().getGuest().getInvoiceId()) {
                    showCancelledScreenAsync();
                    return;
                }
            } catch (JSONException ex) {
                if (Log.isLoggable("CheckInConfirmation", Log.WARN)) {
                    Log.w("CheckInConfirmation", ex);
                }
            }
            // Reached when the returned id differs from the guest's invoice id or the JSON could
            // not be read.
            showError(getString(R.string.Your_request_could_not_be_completed_));
        }
    }

    protected void handlePollResponse(
            JSONObject object,
            long ticket,
            Runnable failureAction)
    {
        // Returns the parse error instead of throwing it. On failure the failure action runs, but
        // the wait text is still refreshed and polling goes on.
        JSONException exception = getApp().applyGuestJson(object);
        if (exception != null) {
            if (Log.isLoggable("CheckInConfirmation", Log.WARN)) {
                Log.w("CheckInConfirmation", exception);
            }
            runOnUiThread(failureAction);
        }
        runOnUiThread(() -> onWaitTimeRefresh());

        // Schedule the next poll with the default delay.
        pollCallback.schedule(-1);
    }

    @Override
    public void goNext(View view) {
        openStoreInfo();
    }

    public void onButton1(View view) {
        // finish does not stop the startActivity call below, so the review prompt can still open
        // after this screen closes.
        setResult(RESULT_OK);
        finish();
        // The review prompt is offered only outside cancel mode, and only when the app says it
        // should be shown.
        if (!cancelMode &&
            getApp().shouldShowReviewPrompt()) {
            Intent intent = new Intent(getApplicationContext(), ReviewPrompt.class);
            startActivity(intent);
        }
    }

    public void onButton2(View view) {
        /* Keep the cancel button disabled while the dialog is open */
        cancelButton.setEnabled(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Appointment-based stores get the appointment version of the cancel question, filled from
        // the store.
        Spanned message = (checkInData.isAppointmentBased() ? getAppState().getCancelApptTemplate()
                : getAppState().getCancelTemplate()).toSpanned(checkInData);
        builder.setTitle(R.string.Cancel_Check_In);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.No, onNoListener);
        builder.setPositiveButton(R.string.Yes, onYesListener);
        builder.setOnCancelListener(onDialogCancelListener);
        builder.show();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkinconfirmation);

        checkInService = getApp().createService();

        setupButton(R.id.button1, R.string.donebtn_text);

        cancelButton = (Button)findViewById(R.id.button2);
        cancelButton.setText(R.string.cancelbtn_text);

        TextView template = (TextView) findViewById(R.id.confirmation_template);
        // The CancelMode extra defaults to false. When it is false, the cancel button is hidden
        // and the review prompt may be offered on done.
        cancelMode = getIntent().getBooleanExtra("CancelMode", false);

        getCheckInButton().setVisibility(View.GONE);
        getButtonBar().setVisibility(View.VISIBLE);

        checkInData = getApp().getStore();
        template.setMovementMethod(LinkMovementMethod.getInstance());

        template.setText((checkInData.isAppointmentBased()
                ? getAppState().getCheckedInApptTemplate() : getAppState().getCheckedInTemplate())
                .toSpanned(checkInData));

        if (!cancelMode) {
            cancelButton.setVisibility(View.GONE);
        }

        // Update the wait time right away
        updateWaitTime();

        String title = getAppState().getNciTitle();
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is not in the foreground; onResume schedules it again.
        pollCallback.cancel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Branding branding = getAppState();
        // update color scheme
        int baseColor = branding.overrides.primaryOrCheckIn;
        // One filter object tints both button backgrounds.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(baseColor, PorterDuff.Mode.MULTIPLY);

        cancelButton.setTextColor(AppUtils.makeColorStateList(baseColor));
        cancelButton.getBackground().setColorFilter(colorFilter);
        Button b1 = (Button) findViewById(R.id.button1);
        b1.getBackground().setColorFilter(colorFilter);

        TextView estTime = (TextView)findViewById(R.id.wait_estwaitmin);
        estTime.setTextColor(baseColor);

        TextView estTitle = (TextView) findViewById(R.id.confirmation_title);
        estTitle.setTextColor(baseColor);
        b1.setText(branding.applyOverride(b1.getText().toString()));
        cancelButton.setText(branding.applyOverride(cancelButton.getText().toString()));
        TextView estTimeLabel = (TextView) findViewById(R.id.wait_estwaittime);
        // The label matches the value shown by updateWaitTime: appointment time or estimated wait.
        String waitText = getString(checkInData.isAppointmentBased()
                ? R.string.Appointment_time : R.string.Estimated_wait_time);
        estTimeLabel.setText(branding.applyOverride(waitText + ":"));
        // Passing -1 asks the poller for its default delay, which aims at 30 s after the last poll
        // result and never exceeds 30 s.
        pollCallback.schedule(-1);
        updateWaitTime();
    }

}
