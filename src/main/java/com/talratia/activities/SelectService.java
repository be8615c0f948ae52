/*
 * Lets the guest pick services for the check-in. The list is the store's own service list, so a
 * store update only needs the selection matched again. On continue the choice is saved.
 * Appointment stores then look up free times with the requested employee and the chosen service
 * ids; other stores send the check-in through the base class.
 */
package com.talratia.activities;

import com.talratia.model.LocationOption;
import com.talratia.purehealth.R;

import common.base.lib.app.data.ChangeListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The step where the guest picks the store's services: one, or several when the branding allows
 * it. The choice goes to the app as the products; appointment stores then fetch the free times.
 */
public class SelectService extends CheckInListActivity<LocationOption> {
    /** The services poller updates the store; the list (the store's own) follows it. */
    private final ChangeListener servicesListener = () -> syncSelection();

    @Override
    protected ListConfig createListConfig() {
        return SELECT_LIST;
    }

    @Override
    protected void prepareListViews() {
    }

    @Override
    protected List<LocationOption> loadItems() {
        return store.getLocations();
    }

    @Override
    protected Set<LocationOption> loadSelectedItems() {
        // A HashSet allows several services; otherwise a SingleChoice set is used. Either one
        // starts with the application's saved products.
        Set<LocationOption> selection = getBranding().overrides.serviceMultiSelect
                ? new HashSet<LocationOption>()
                : new SingleChoice<LocationOption>();
        selection.addAll(getApp().getProducts());
        return selection;
    }

    @Override
    protected void saveSelection(Set<LocationOption> selectedItems) {
        getApp().setProducts(selectedItems);
    }

    @Override
    protected void onResume() {
        super.onResume();
        store.addLocationsListener(servicesListener);
        syncSelection();
    }

    @Override
    protected void onPause() {
        store.removeLocationsListener(servicesListener);
        super.onPause();
    }

    @Override
    protected void attemptCheckIn() {
        // The request is built from the app's products, so they are stored first.
        saveSelection(selectedItems);
        if (store.isAppointmentBased()) {
            // Ids are collected in the set's iteration order.
            List<Long> serviceIds = new ArrayList<Long>(selectedItems.size());
            for (LocationOption service : selectedItems) {
                serviceIds.add(service.getId());
            }
            // Appointment stores need an employee request in the application; its customer id is
            // sent together with the ids.
            fetchAppointmentTimes(getApp().getEmployeeRequest().getCustomerId(), serviceIds);
        } else {
            super.attemptCheckIn();
        }
    }

    @Override
    protected String getLogTag() {
        return "SelectService";
    }

    @Override
    protected int getCurrentStep() {
        // For example, at a store with employee choice the employee screen is step 2 and this one
        // is step 3.
        return store.isChooseEmployee() ? 3 : 2;
    }

    @Override
    protected String getStepTitle() {
        String label = getBranding().getServiceSelectLabel();
        return label != null ? label : getString(R.string.select_service_title);
    }
}
