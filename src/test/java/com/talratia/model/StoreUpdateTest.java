/*
 * Tests for change notification on Store and Customer: what copyFrom returns and whom it tells,
 * and list setters that fire only on a real change. One counting listener, count, is registered
 * for every kind of store change, so fired totals all of them across a test method.
 */
package com.talratia.model;

import static org.junit.Assert.*;

import android.support.v4.util.LongSparseArray;

import com.talratia.HttpRunner;

import common.base.lib.app.data.ChangeListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpRunner.class)
public class StoreUpdateTest {
    private int fired;
    private final ChangeListener count = () -> fired++;

    /**
     * A customer with an id, a name and one product id; equal arguments give customers in equal
     * state.
     */
    private static Customer cust(long id, long product) {
        Customer c = new Customer(id, "Ann", "Lee" + id);
        c.setProductIds(Arrays.asList(product));
        return c;
    }

    /**
     * Wait estimates keyed by id 5.
     */
    private static LongSparseArray<Integer> estimates(int value) {
        LongSparseArray<Integer> a = new LongSparseArray<>();
        a.put(5, value);
        return a;
    }

    // copyFrom reports and tells listeners only a new wait, or a new next appointment when appointment-based; the rest copies silently
    @Test
    public void storeCopyFrom() {
        Store s = new Store(), p = new Store();
        s.addStoreChangedListener(count);
        p.setName("New");
        p.setStreet2("Suite 2");
        // Name and street2 are copied, but copyFrom returns false and fires nothing.
        assertFalse(s.copyFrom(p));
        assertEquals("New", s.getName());
        assertEquals("Suite 2", s.getStreet2());
        p.setCurrentEstimatedWaitTime(12);
        assertTrue(s.copyFrom(p));
        p.setAppointmentBased(true);
        p.setNextAppointmentTime(new Date(1000));
        // Turning on appointment-based with a new next time counts as a change; copying the same
        // values again does not.
        assertTrue(s.copyFrom(p));
        assertFalse(s.copyFrom(p));
        p.setAppointmentBased(false);
        p.setNextAppointmentTime(null);
        // Once the store is not appointment-based, a null next time leaves the old date of 1000 ms
        // in place.
        assertFalse(s.copyFrom(p));
        assertEquals(new Date(1000), s.getNextAppointmentTime());
        // Only the two copies that returned true told the listener.
        assertEquals(2, fired);
    }

    // employees, locations and wait estimates tell their listeners only of a change; a kept customer takes the new state in place and tells its own listeners of any change
    @Test
    public void listsFireOnlyOnChange() {
        Store s = new Store();
        s.addEmployeesListener(count);
        s.addLocationsListener(count);
        s.addWaitEstimatesListener(count);
        Customer a = cust(1, 10);
        int[] own = {0};
        a.addListener(() -> own[0]++);
        // The first set fires once; the second list holds new but equal customers and fires
        // nothing.
        s.setEmployees(Arrays.asList(a, cust(2, 10)));
        s.setEmployees(Arrays.asList(cust(1, 10), cust(2, 10)));
        assertEquals(1, fired);
        Customer a2 = cust(1, 11);
        a2.setActive(true);
        // a2 has id 1 with a new product and active on, so the store keeps a and updates it in
        // place, telling a's own listener once.
        s.setEmployees(Arrays.asList(a2, cust(2, 10)));
        assertSame(a, s.getEmployees().get(0));
        assertEquals(Arrays.asList(11L), a.getProductIds());
        assertEquals(1, own[0]);
        // This list turns active off again, another change for a. With the reorder that follows,
        // these three calls each fired the store's listener, bringing fired to 4.
        s.setEmployees(Arrays.asList(cust(1, 11), cust(2, 10)));
        assertEquals(2, own[0]);
        s.setEmployees(Arrays.asList(cust(2, 10), a));
        assertEquals(4, fired);

        s.setLocations(Arrays.asList(new LocationOption(1, "Visit", true)));
        // Changing only the location's flag counts as a change, and so does emptying the list.
        s.setLocations(Arrays.asList(new LocationOption(1, "Visit", false)));
        assertEquals(5, fired);
        s.setLocations(Collections.<LocationOption>emptyList());
        assertEquals(6, fired);

        s.setWaitEstimates(estimates(2));
        // A second array with equal content fires nothing.
        s.setWaitEstimates(estimates(2));
        assertEquals(7, fired);
        s.setWaitEstimates(estimates(3));
        assertEquals(8, fired);
        assertEquals(3, s.getWaitEstimate(5));
        // An id without an estimate gives -1.
        assertEquals(-1, s.getWaitEstimate(9));
    }
}
