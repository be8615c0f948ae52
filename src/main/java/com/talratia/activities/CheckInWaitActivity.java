/*
 * Shared base for the check-in step screens. While resumed, it polls location options, check-in
 * status and, for employee-choosing stores, employees and wait estimates. Each parse method builds
 * model objects and posts an apply step with runOnUiThread; that step stores the data if the store
 * id still matches and reschedules the poll. A store change listener redraws the wait or
 * appointment value, and the step label and button text come from getCurrentStep and getStepCount.
 * Check-in PUTs a request; its reply updates and saves the guest, then opens the confirmation
 * screen. Both the appointment picker and the confirmation screen are started with request code 1.
 */
package com.talratia.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import android.support.v4.util.LongSparseArray;

import common.base.lib.app.data.ChangeListener;
import common.base.lib.app.data.Result;

import com.talratia.model.AppUtils;
import com.talratia.model.Branding;
import com.talratia.model.Customer;
import com.talratia.model.LocationOption;
import com.talratia.model.Store;
import com.talratia.purehealth.R;
import com.talratia.services.ApiException;
import com.talratia.services.CheckInService;
import com.talratia.views.CheckInDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for the check-in steps that coordinates retrieval and display
 * of store-related information such as wait times and employee lists.
 */
public abstract class CheckInWaitActivity extends BaseActivity {
    /**
     * Request code passed with the background location request. onRequestPermissionsResult does
     * not check it.
     */
    public static int locationRequestCode = 3;

    /**
     * Created in onCreate. It is package-private so the polling task classes can call through it.
     */
    CheckInService apiClient;

    /**
     * The dialog for the request in flight, replaced by startCheckIn and fetchAppointmentTimes.
     * Its cancel listener aborts that request.
     */
    protected ProgressDialog progressDialog;

    protected Button checkInButton;
    private TextView estimatedWaitLabel;
    private TextView estimatedWaitValue;
    private TextView storeNameView;
    protected TextView stepLabel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = getApp().createService();
    }

    protected abstract String getLogTag();

    protected abstract boolean canCheckIn(boolean isLeavingScreen);

    /**
     * Examples: choosing an employee at an appointment store gives 3 + 1 = 4 steps. A walk-in
     * store with two locations and no employee choice gives 2. An appointment store with one
     * location gives 2.
     */
    protected int getStepCount() {
        boolean chooseEmployee = store.isChooseEmployee();
        int steps = 1;
        if (chooseEmployee) {
            steps = 3;
        } else if (store.getLocations().size() > 1) {
            steps = 2;
        }
        // Appointment-based stores need an extra step for picking a time
        return store.isAppointmentBased() ? steps + 1 : steps;
    }

    protected abstract int getCurrentStep();

    protected abstract String getStepTitle();

    /**
     * Request code 1 is used for both SelectAppointment and CheckInConfirmation. An OK result from
     * either is passed back up and this screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    /**
     * setContentView must have run before this, because it binds the views used here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Branding branding = getBranding();

        int textColor = branding.overrides.primaryOrCheckIn;
        storeNameView.setTextColor(textColor);
        estimatedWaitValue.setTextColor(textColor);
        // setBackgroundTintList exists only from Lollipop, so older devices tint through a colour
        // filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkInButton.setBackgroundTintList(AppUtils.makeColorStateList(textColor));
        } else {
            checkInButton.getBackground().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        }
        estimatedWaitLabel.setText(branding.applyOverride(getString(store.isAppointmentBased() ?
                R.string.Appointment_time : R.string.Estimated_wait_time) + ":"));

        // The listener is added, then fired once, so the wait value shows the current store data
        // before any poll returns.
        store.addStoreChangedListener(waitUpdateListener);
        waitUpdateListener.onChanged();
        // Location options and check-in status are always polled. Employees are polled only when
        // the store lets guests choose one, and wait estimates only for such stores that are not
        // appointment-based.
        appointmentTimesCallback.schedule(-1);
        checkInStatusCallback.schedule(-1);
        if (store.isChooseEmployee()) {
            employeesCallback.schedule(-1);
            if (!store.isAppointmentBased()) {
                waitEstimatesCallback.schedule(-1);
            }
        }
        storeNameView.setText(store.getName());

        updateStepLabel();
    }

    @Override
    protected void onPause() {
        // All four tasks are cancelled, including ones onResume did not schedule.
        appointmentTimesCallback.cancel();
        employeesCallback.cancel();
        waitEstimatesCallback.cancel();
        checkInStatusCallback.cancel();
        store.removeStoreChangedListener(waitUpdateListener);

        super.onPause();
    }

    /**
     * A dialog that is showing is dismissed, which does not fire its cancel listener, so the
     * request is not aborted. The field is cleared only in that branch.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            } else {
                progressDialog.cancel();
            }
        }
    }

    /**
     * Binds the header, wait and button views each time a layout is set, and applies the branding
     * title if one exists.
     */
    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        storeNameView = (TextView) findViewById(R.id.step_storename);
        stepLabel = (TextView) findViewById(R.id.step_label);

        estimatedWaitLabel = (TextView) findViewById(R.id.wait_estwaittime);
        estimatedWaitValue = (TextView) findViewById(R.id.wait_estwaitmin);

        checkInButton = (Button) findViewById(R.id.checkin_button);

        String title = getBranding().getNciTitle();
        if (title != null) {
            setTitle(title);
        }
    }

    /**
     * Only a granted state is written to the guest and saved. The background location request
     * follows either way.
     */
    public void handleLocationPermission(boolean enabled) {
        if (enabled) {
            getApp().getGuest().setLocationEnabled(enabled);
            getApp().saveGuestState();
        }
        requestBackgroundLocation();
    }

    private void requestBackgroundLocation() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, locationRequestCode);
    }

    /**
     * Check-in starts whatever the permission result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        startCheckIn();
    }

    /**
     * Re-evaluates the button when connectivity changes, since it needs both online state and
     * canCheckIn.
     */
    @Override
    public void setOnline(final boolean enable) {
        super.setOnline(enable);
        updateCheckInButton();
    }

    @Override
    public void goNext(View v) {
        openStoreInfo(v);
    }

    @Override
    public void onPoweredByClick(View v) {
        startActivity(new Intent(this, LicensePreview.class));
    }

    private void openStoreInfo(final View view) {
        Intent intent = new Intent(this, StoreInfo.class);
        startActivity(intent);
    }

    /**
     * A single-step flow at step 1 shows only the step title. Otherwise the title follows the
     * formatted "step d of d" string, for example step 2 of 3.
     */
    protected void updateStepLabel() {
        final int currentStep = getCurrentStep();
        final int stepCount = getStepCount();
        String label;
        if (currentStep == stepCount && currentStep == 1) {
            label = getStepTitle();
        } else {
            label = getString(R.string.step_d_of_d, currentStep, stepCount) +
                    " - " + getStepTitle();
        }
        stepLabel.setText(label);
    }

    protected void refreshViews() {
        updateCheckInButton();
        updateButtonText();
    }

    protected void updateCheckInButton() {
        // Used by refreshViews and setOnline. It is also what re-enables the button after
        // startCheckIn or fetchAppointmentTimes disables it.
        checkInButton.setEnabled(isOnline() && isCheckInEnabled());
    }

    /**
     * Passes false. checkMeIn passes true when the user actually presses the button.
     */
    protected final boolean isCheckInEnabled() {
        return canCheckIn(false);
    }

    /**
     * One instance serves both addStoreChangedListener and removeStoreChangedListener, so the
     * removal matches the earlier add.
     */
    private final ChangeListener waitUpdateListener = () -> updateWaitDisplay();

    private void updateWaitDisplay() {
        refreshWaitDisplay();
    }

    /**
     * Appointment stores show the next appointment time. Others show the store-wide wait.
     */
    protected void refreshWaitDisplay() {
        if (store.isAppointmentBased()) {
            showAppointmentTime(store.getNextAppointmentTime());
        } else {
            showWaitMinutes(store.getCurrentEstimatedWaitTime());
        }
    }

    protected void showAppointmentTime(final Date appointmentTime) {
        String appointmentText;
        if (appointmentTime != null) {
            appointmentText = AppUtils.formatTime(appointmentTime);
        } else {
            // With no appointment time, a store wait of -2 shows Closed and anything else shows
            // Not Available.
            appointmentText = getString(store.getCurrentEstimatedWaitTime() == -2 ?
                    R.string.Closed : R.string.Not_Available);
        }
        estimatedWaitValue.setText(getBranding().applyOverride(appointmentText));
    }

    protected void showWaitMinutes(final int estimatedWaitMinutes) {
        String timeText;
        // -2 means closed and any other negative means not available. For 0 and up, the argument is
        // shown, capped like getWaitTimeDisplay.
        if (estimatedWaitMinutes == -2) {
            timeText = getString(R.string.Closed);
        } else if (estimatedWaitMinutes >= 0) {
            // Values above the display cap show the cap with a plus: a cap of 60 and a wait of 75
            // give "60+" and the Min string, while 45 gives "45".
            timeText = (estimatedWaitMinutes > store.getMaxWaitTimeForDisplay() ?
                    store.getMaxWaitTimeForDisplay() + "+" : String.valueOf(estimatedWaitMinutes)) +
                    " " + getString(R.string.Min);
        } else {
            timeText = getString(R.string.Not_Available);
        }

        estimatedWaitValue.setText(getBranding().applyOverride(timeText));
    }

    /**
     * For walk-in stores, the wait shown is the estimate stored under the chosen employee's
     * customer id.
     */
    protected void showEmployeeWait(final Customer selectedEmployee) {
        if (store.isAppointmentBased()) {
            showAppointmentTime(store.getNextAppointmentTime());
        } else {
            showWaitMinutes(store.getWaitEstimate(selectedEmployee.getCustomerId()));
        }
    }

    /**
     * Examples: step 1 of 3 shows Continue, step 1 of 1 shows Check In, and step 3 of 3 shows
     * Finish. A non-null branding string is used in place of each resource.
     */
    protected void updateButtonText() {
        final int currentStep = getCurrentStep();
        final int stepCount = getStepCount();
        String buttonText;
        if (currentStep < stepCount) {
            buttonText = stringOrResource(getBranding().getCheckinContinue(),
                    R.string.Continue_Check_In);
        } else if (stepCount == 1) {
            buttonText = stringOrResource(getBranding().getCheckin(), R.string.Check_In);
        } else {
            buttonText = stringOrResource(getBranding().getCheckinFinish(),
                    R.string.Finish_Check_In);
        }

        checkInButton.setText(getBranding().applyOverride(buttonText));
    }

    private String stringOrResource(String str, int id) {
        if (str != null) {
            return str;
        }
        return getString(id);
    }

    /**
     * Aborts the PUT and refreshes, so the button disabled by startCheckIn turns back on.
     */
    private void cancelCheckInRequest(final HttpPut req, final DialogInterface dialog) {
        req.abort();
        refreshViews();
    }

    protected void showCheckInDialog() {
        AlertDialog dialog = new CheckInDialog(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final double width = metrics.widthPixels;
        final double height = metrics.heightPixels;
        final double LAYOUT_SCALE = 0.95;

        // The window is sized after show(). A 1080x1920 screen gives a 1026x1824 dialog.
        dialog.show();
        dialog.getWindow().setLayout((int) (width * LAYOUT_SCALE), (int) (height * LAYOUT_SCALE));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Geofence flags are cleared before either path. The dialog path is taken when
     * needsBackgroundLocation returns true.
     */
    protected void attemptCheckIn() {
        getApp().clearGeofenceFlags();
        if (getApp().needsBackgroundLocation(this,
                store.isInviteEnabled())) {
            showCheckInDialog();
        } else {
            startCheckIn();
        }
    }

    /**
     * The button stays disabled until a response or a cancel leads to refreshViews.
     */
    protected void startCheckIn() {
        progressDialog = ProgressDialog.show(this,
                getString(R.string.Checking_In),
                getString(R.string.Please_wait_for_confirmation));
        final HttpPut req = apiClient.checkIn(store.getStoreId(),
                getApp().buildRequestJson(NciFirebaseMessagingService.canShowNotifications(this)),
                response -> onStatusResponse(response));
        // Cancelling the progress dialog aborts the PUT.
        progressDialog.setOnCancelListener(dialog -> cancelCheckInRequest(req, dialog));
        checkInButton.setEnabled(false);
    }

    protected final BaseActivity.PollingTask<JSONArray> appointmentTimesCallback = new AppointmentTimesCallback(this);

    /**
     * Same pattern as startCheckIn: a progress dialog, a POST whose cancel aborts it, and the
     * button disabled until handleAppointmentResponse refreshes.
     */
    protected void fetchAppointmentTimes(long employeeId, final List<Long> productIds) {
        progressDialog = ProgressDialog.show(CheckInWaitActivity.this,
                getString(R.string.Please_Wait),
                getString(R.string.Fetching_appointment_times));
        final HttpPost req = apiClient.fetchAppointmentTimes(store.getStoreId(), employeeId,
                productIds, response -> onAppointmentTimesFetched(response));
        progressDialog.setOnCancelListener(dialog -> cancelAppointmentFetch(req, dialog));
        checkInButton.setEnabled(false);
    }

    private void onAppointmentTimesFetched(final Result<JSONArray, Object> response) {
        handleAppointmentResponse(response);
    }

    private void cancelAppointmentFetch(final HttpPost req, final DialogInterface dialog) {
        req.abort();
        refreshViews();
    }

    /**
     * The progress dialog is dismissed first on every path. Every failure shows a message and
     * posts refreshRunnable so the button comes back.
     */
    protected void handleAppointmentResponse(
            final Result<JSONArray, Object> response) {
        dismissProgressOnUi();
        if (!response.isError()) {
            final JSONArray rawAppointments = response.getValue();
            final ArrayList<String> rawAppointmentTimes = new ArrayList<String>(rawAppointments.length());
            try {
                // A JSONException on any entry abandons the whole list instead of showing only
                // part of it.
                for (int i = 0; i < rawAppointments.length(); ++i) {
                    rawAppointmentTimes.add(rawAppointments.getString(i));
                }
            } catch (final JSONException e) {
                if (Log.isLoggable(getLogTag(), Log.WARN)) {
                    Log.w(getLogTag(), e);
                }

                showMessage(getString(R.string.Your_request_could_not_be_completed_));
                runOnUiThread(refreshRunnable);

                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAppointmentList(rawAppointmentTimes);
                }
            });
        } else {
            final Throwable error = response.getError();
            BaseActivity.logError(error, response.getErrorDetail(), response.getContinuation());
            // An ApiException's own message is shown. Any other error gets the generic message.
            if (error instanceof ApiException) {
                showMessage(error.getMessage());
            } else {
                showMessage(getString(R.string.Your_request_could_not_be_completed_));
            }

            runOnUiThread(refreshRunnable);
        }
    }

    /**
     * An empty list only shows a message. Otherwise the picker opens with code 1, so choosing a
     * time finishes this screen through onActivityResult.
     */
    protected void showAppointmentList(final ArrayList<String> rawAppointmentTimes) {
        if (rawAppointmentTimes.isEmpty()) {
            showMessage(getString(R.string.No_appointments_available));
        } else {
            Intent selectAppointmentIntent = new Intent(this, SelectAppointment.class);
            selectAppointmentIntent.putStringArrayListExtra("rawAppointmentTimes", rawAppointmentTimes);
            startActivityForResult(selectAppointmentIntent, 1);
        }

        // Runs in both branches to re-enable the button that fetchAppointmentTimes disabled.
        refreshViews();
    }

    protected final BaseActivity.PollingTask<JSONArray> employeesCallback = new EmployeeListCallback(this);

    /**
     * One bad entry drops the whole list. Then failureAction is posted to the UI thread and the
     * poll is not rescheduled here.
     */
    protected void parseEmployees(final JSONArray rawEmployees,
                                  final long storeId, final Runnable failureAction) {
        try {
            final int count = rawEmployees.length();
            final List<Customer> users = new ArrayList<Customer>(count);
            for (int i = 0; i < count; ++i) {
                users.add(Customer.fromJson(rawEmployees.getJSONObject(i)));
            }
            runOnUiThread(() -> onEmployeesReady(users, storeId));
        } catch (JSONException ex) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), ex);
            }
            runOnUiThread(failureAction);
        }
    }

    private void onEmployeesReady(final List<Customer> employees, final long storeId) {
        applyEmployees(employees, storeId);
    }

    /**
     * Results for a store id other than the current store are dropped, but the poll is still
     * rescheduled with -1.
     */
    protected void applyEmployees(List<Customer> employees, long storeId) {
        if (storeId == store.getStoreId()) {
            store.setEmployees(employees);
        }
        employeesCallback.schedule(-1);
        refreshViews();
    }

    protected void parseLocationOptions(final JSONArray rawOptions,
                                        final long storeId,
                                        final Runnable failureAction) {
        try {
            final int count = rawOptions.length();
            final List<LocationOption> options = new ArrayList<LocationOption>(count);
            for (int i = 0; i < count; ++i) {
                options.add(LocationOption.fromJson(rawOptions.getJSONObject(i)));
            }

            runOnUiThread(() -> onLocationOptionsReady(options, storeId));
        } catch (JSONException ex) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), ex);
            }
            runOnUiThread(failureAction);
        }
    }

    private void onLocationOptionsReady(final List<LocationOption> options, final long storeId) {
        applyLocationOptions(options, storeId);
    }

    /**
     * Same guard as applyEmployees. The task rescheduled here is the one that fetches location
     * options.
     */
    protected void applyLocationOptions(List<LocationOption> options, long storeId) {
        if (storeId == store.getStoreId()) {
            store.setLocations(options);
        }
        appointmentTimesCallback.schedule(-1);
        refreshViews();
    }

    protected final BaseActivity.PollingTask<JSONObject> waitEstimatesCallback = new WaitEstimatesCallback(this);

    /**
     * On failure, failureAction runs on the calling thread here, while parseEmployees and
     * parseLocationOptions post it with runOnUiThread.
     */
    protected void parseWaitEstimates(JSONObject waitEstimatesJson,
                                      final long storeId,
                                      final Runnable failureAction) {
        Exception failure = null;
        // Keys are read as long ids and values as ints. A bad key or value drops the whole batch,
        // logs a warning and retries the poll.
        try {
            LongSparseArray<Integer> estimates = new LongSparseArray<Integer>(waitEstimatesJson.length());
            for (Iterator<String> it = waitEstimatesJson.keys(); it.hasNext(); ) {
                final String key = it.next();
                final int value = waitEstimatesJson.getInt(key);
                // For example, {"101": 12} stores 12 under id 101. A key such as "abc" throws
                // NumberFormatException, which drops the batch.
                estimates.put(Long.parseLong(key), value);
            }

            runOnUiThread(() -> onWaitEstimatesReady(estimates, storeId));
        } catch (JSONException | NumberFormatException exception) {
            failure = exception;
        }
        if (failure != null) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), failure);
            }
            failureAction.run();
        }
    }

    private void onWaitEstimatesReady(final LongSparseArray<Integer> result, final long storeId) {
        applyWaitEstimates(result, storeId);
    }

    /**
     * Stored only for the current store id, then the poll is rescheduled and the views refreshed.
     */
    protected void applyWaitEstimates(LongSparseArray<Integer> estimates,
                                      final long storeId) {
        if (storeId == store.getStoreId()) {
            store.setWaitEstimates(estimates);
        }
        waitEstimatesCallback.schedule(-1);
        refreshViews();
    }

    protected final BaseActivity.PollingTask<JSONObject> checkInStatusCallback =
            new CheckInStatusCallback(this);

    /**
     * The status is parsed into a copy of the store, so the live store changes only in
     * applyCheckInStatus on the UI thread. A missing "wait" throws and runs failureAction; a
     * missing "appt" does not throw.
     */
    protected void parseCheckInStatus(JSONObject res,
                                      final long storeId,
                                      final Runnable failureAction) {
        JSONException failure = null;
        try {
            Store newStore = new Store();
            newStore.copyFrom(store);
            newStore.setCurrentEstimatedWaitTime(res.getInt("wait"));

            final Date appointmentTime = AppUtils.parseDateTime(
                    res.optString("appt"));
            newStore.setNextAppointmentTime(appointmentTime);

            runOnUiThread(() -> onCheckInStatusReady(newStore, storeId));
        } catch (final JSONException e) {
            failure = e;
        }

        if (failure != null) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), failure);
            }
            failureAction.run();
        }
    }

    private void onCheckInStatusReady(final Store result, final long storeId) {
        applyCheckInStatus(result, storeId);
    }

    /**
     * Unlike the other apply methods this one does not call refreshViews. The redraw is left to
     * any store change listener.
     */
    protected void applyCheckInStatus(Store s, long storeId) {
        if (storeId == store.getStoreId()) {
            store.copyFrom(s);
        }
        checkInStatusCallback.schedule(-1);
    }

    /**
     * Kept as a field, so failure paths can post it to the UI thread without building a new
     * Runnable.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshViews();
        }
    };

    private void onStatusResponse(
            final Result<JSONObject, Long> response) {
        handleStatusResponse(response);
    }

    /**
     * The store id comes from the response continuation. "objectId.idSnapshot.id" and
     * "estimatedWaitMinutes" are required, while "appointmentTime" and "requestedEmployee" are
     * optional. Every failure shows a message and posts refreshRunnable.
     */
    protected void handleStatusResponse(
            final Result<JSONObject, Long> response) {
        dismissProgressOnUi();
        if (!response.isError()) {
            final long storeId = response.getContinuation();
            final long requestToken;
            try {
                final JSONObject res = response.getValue();
                final JSONObject objectId = AppUtils.getNestedObject(res, "objectId.idSnapshot");
                requestToken = objectId.getLong("id");
                final int estimatedWaitMinutes = res.getInt("estimatedWaitMinutes");
                final Date appointmentTime =
                        AppUtils.parseDateTime(res.optString("appointmentTime"));
                // A missing employee object leaves the name null instead of throwing.
                JSONObject requestedEmployee = res.optJSONObject("requestedEmployee");
                final String requestedEmployeeName = requestedEmployee != null ?
                        Customer.fromJson(requestedEmployee).getFullName() : null;

                runOnUiThread(() -> goToConfirmation(
                        storeId, requestToken, estimatedWaitMinutes, appointmentTime, requestedEmployeeName));
            } catch (final JSONException e) {
                if (Log.isLoggable(getLogTag(), Log.WARN)) {
                    Log.w(getLogTag(), e);
                }

                showMessage(getString(R.string.Your_request_could_not_be_completed_));
                runOnUiThread(refreshRunnable);
            }
        } else {
            final Throwable error = response.getError();
            BaseActivity.logError(error, response.getErrorDetail(), response.getContinuation());
            if (error instanceof ApiException) {
                final String message = error.getMessage();
                showMessage(message);
            } else {
                showMessage(getString(R.string.Your_request_could_not_be_completed_));
            }
            runOnUiThread(refreshRunnable);
        }
    }

    private void goToConfirmation(final long storeId, final long requestToken,
                                  final int estimatedWaitMinutes,
                                  final Date appointmentTime,
                                  final String requestedEmployeeName) {
        openCheckInConfirmation(storeId, requestToken,
                estimatedWaitMinutes, appointmentTime, requestedEmployeeName);
    }

    protected void openCheckInConfirmation(final long storeId,
                                           final long requestToken,
                                           final int estimatedWaitMinutes,
                                           final Date appointmentTime,
                                           final String requestedEmployeeName) {
        // The guest is updated first, so saveGuestState below persists these values together with
        // the visit type.
        getApp().getGuest().update(storeId, requestToken,
                estimatedWaitMinutes,
                appointmentTime,
                requestedEmployeeName);

        // The store and geofence are set only if the response belongs to the store still shown.
        if (store.getStoreId() == storeId) {
            getApp().setStore(store);
            getApp().ensureGeofence(apiClient, store);
        }

        // The visit type and check-in time are stored only when a non-empty visit type is set.
        if (getApp().currentVisitType != null && !getApp().currentVisitType.isEmpty()) {
            getApp().getGuest().setFilterType(getApp().currentVisitType);
            getApp().getGuest().setCheckInTime(System.currentTimeMillis());
        }
        getApp().saveGuestState();
        // Read-then-write increment of the app's check-in counter.
        getApp().setNumCheckIns(getApp().getNumCheckIns() + 1);

        final Intent nextIntent = new Intent(this, CheckInConfirmation.class);
        startActivityForResult(nextIntent, 1);
        // The confirmation intent is returned with RESULT_OK to whoever started this screen, and
        // then this screen finishes.
        setResult(RESULT_OK, nextIntent);
        finish();
    }

    /**
     * Response handlers call this first, and the dialog is touched only inside the posted
     * Runnable.
     */
    protected void dismissProgressOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Hides the keyboard, then asks canCheckIn with isLeavingScreen true. Check-in starts only if
     * that allows it.
     */
    public void checkMeIn(final View view) {
        dismissKeyboard(view);
        if (canCheckIn(true)) {
            attemptCheckIn();
        }
    }
}
