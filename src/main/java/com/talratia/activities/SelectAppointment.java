/*
 * Lets the guest pick one appointment time for the check-in. The items come from the intent's list
 * of server time strings, and the current choice is the one equal to the application's appointment
 * time. Saving stores the first selected time, or null. Sending the check-in saves the choice
 * first and then hands over to the base class.
 */
package com.talratia.activities;

import android.view.View;
import android.widget.TextView;

import com.talratia.model.AppUtils;
import com.talratia.model.ServerDate;
import com.talratia.purehealth.R;

import java.util.List;
import java.util.Set;

/**
 * The last step of appointment stores: one of the free times in the "rawAppointmentTimes" extra.
 * The chosen time goes to the app, then the check-in is sent.
 */
public class SelectAppointment extends CheckInListActivity<ServerDate> {

    @Override
    protected ListConfig createListConfig() {
        return SELECT_LIST;
    }

    @Override
    protected void prepareListViews() {
    }

    @Override
    protected List<ServerDate> loadItems() {
        return ServerDate.parseAll(getIntent().getStringArrayListExtra("rawAppointmentTimes"));
    }

    @Override
    protected Set<ServerDate> loadSelectedItems() {
        // Matching uses equals, so a stored time that is not in the list leaves nothing selected.
        Set<ServerDate> selection = new SingleChoice<ServerDate>();
        for (ServerDate time : items) {
            if (time.equals(getApp().getAppointmentTime())) {
                selection.add(time);
            }
        }
        return selection;
    }

    @Override
    protected void saveSelection(Set<ServerDate> selectedItems) {
        // An empty selection clears the application's appointment time.
        getApp().setAppointmentTime(selectedItems.isEmpty() ? null : selectedItems.iterator().next());
    }

    @Override
    protected void onItemBound(View listRowView, ServerDate time) {
        // A ServerDate prints in the server's format; the row shows the time of day.
        TextView text = (TextView) listRowView.findViewById(R.id.select_row_text);
        text.setText(AppUtils.formatTime(time));
    }

    @Override
    protected void attemptCheckIn() {
        // The request is built from the app's appointment time, so it is stored first.
        saveSelection(selectedItems);
        super.attemptCheckIn();
    }

    @Override
    protected String getLogTag() {
        return "SelectAppointment";
    }

    @Override
    protected int getCurrentStep() {
        // Returns the total step count, so this screen is always shown as the last step.
        return getStepCount();
    }

    @Override
    protected String getStepTitle() {
        String label = getBranding().getAppointmentSelectLabel();
        // The branding's label wins; the resource title is the fallback.
        return label != null ? label : getString(R.string.select_appointment_title);
    }
}
