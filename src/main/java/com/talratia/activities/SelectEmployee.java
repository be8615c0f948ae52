package com.talratia.activities;

import android.content.Intent;

import com.talratia.model.Customer;
import com.talratia.purehealth.R;

import common.base.lib.app.data.ChangeListener;

import java.util.ArrayList;
import java.util.HashSet;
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
        return new ListConfig() {
            public int getLayoutId() { return R.layout.select_list; }
            public int getListId() { return R.id.select_list; }
            public int getRowLayoutId() { return R.layout.select_list_row; }
            public int getCheckboxId() { return R.id.select_row_checkbox; }
            public int getHeaderId() { return R.id.select_row_text; }
        };
    }

    @Override
    protected void prepareListViews() {
    }

    @Override
    protected List<Customer> loadItems() {
        List<Customer> employees = new ArrayList<Customer>(store.getForms().size() + 1);
        employees.add(Customer.NEXT_AVAILABLE);
        employees.addAll(store.getForms());
        return employees;
    }

    @Override
    protected Set<Customer> loadSelectedItems() {
        Set<Customer> selection = new HashSet<Customer>() {
            @Override
            public boolean add(Customer employee) {
                // One employee at a time: a new tick replaces the previous one.
                clear();
                return super.add(employee);
            }
        };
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
        items.clear();
        items.addAll(loadItems());
        syncSelection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        store.addFormsListener(employeesListener);
        onEmployeesChanged();
    }

    @Override
    protected void onPause() {
        store.removeFormsListener(employeesListener);
        super.onPause();
    }

    @Override
    protected void attemptCheckIn() {
        startActivityForResult(new Intent(this, SelectService.class), 1);
        refreshViews();
    }

    @Override
    protected String getLogTag() {
        return "SelectEmployee";
    }

    @Override
    protected int getCurrentStep() {
        return 2;
    }

    @Override
    protected String getStepTitle() {
        String label = getBranding().getEmployeeSelectLabel();
        return label != null ? label : getString(R.string.select_employee_title);
    }
}
