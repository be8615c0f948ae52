/*
 * Lets the guest choose which employee to ask for before picking services. The list is "next
 * available" followed by the store's employees. While the screen is resumed, the list is rebuilt
 * whenever the store reports a change. Continuing does not send a check-in; it opens service
 * selection.
 */
package com.talratia.activities;

import android.content.Intent;

import com.talratia.model.Customer;
import com.talratia.purehealth.R;

import common.base.lib.app.data.ChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Step 2 for stores that let the guest choose an employee: the next available one or one of the
 * store's employees. The choice goes to the app as the employee request; services come next.
 */
public class SelectEmployee extends CheckInListActivity<Customer> {
    /** The employee poller updates the store; the list follows it. */
    private final ChangeListener employeesListener = () -> onEmployeesChanged();

    @Override
    protected ListConfig createListConfig() {
        return SELECT_LIST;
    }

    @Override
    protected void prepareListViews() {
    }

    @Override
    protected List<Customer> loadItems() {
        // The capacity leaves room for the extra first entry.
        List<Customer> employees = new ArrayList<Customer>(store.getEmployees().size() + 1);
        employees.add(Customer.NEXT_AVAILABLE);
        employees.addAll(store.getEmployees());
        return employees;
    }

    @Override
    protected Set<Customer> loadSelectedItems() {
        Set<Customer> selection = new SingleChoice<Customer>();
        // With no saved request, nothing starts selected.
        if (getApp().getEmployeeRequest() != null) {
            selection.add(getApp().getEmployeeRequest());
        }
        return selection;
    }

    @Override
    protected void saveSelection(Set<Customer> selectedItems) {
        getApp().setEmployeeRequest(selectedItems.isEmpty() ? null : selectedItems.iterator().next());
    }

    private void onEmployeesChanged() {
        // items is refilled in place rather than replaced, and then the selection is matched to
        // the new list.
        items.clear();
        items.addAll(loadItems());
        syncSelection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        store.addEmployeesListener(employeesListener);
        // Changes made while paused were not heard, so the list is rebuilt on every resume.
        onEmployeesChanged();
    }

    @Override
    protected void onPause() {
        store.removeEmployeesListener(employeesListener);
        super.onPause();
    }

    @Override
    protected void attemptCheckIn() {
        // Opens the service step with request code 1, then redraws this list.
        startActivityForResult(new Intent(this, SelectService.class), 1);
        refreshViews();
    }

    @Override
    protected String getLogTag() {
        return "SelectEmployee";
    }

    @Override
    protected int getCurrentStep() {
        // Always step 2; SelectService counts itself as step 3 when this step exists.
        return 2;
    }

    @Override
    protected String getStepTitle() {
        String label = getBranding().getEmployeeSelectLabel();
        return label != null ? label : getString(R.string.select_employee_title);
    }
}
