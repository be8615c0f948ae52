/*
 * A test of QueueEntry's active state, its map form, and what reset clears and keeps.
 */
package com.talratia.model;

import static org.junit.Assert.*;

import com.talratia.HttpRunner;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpRunner.class)
public class QueueEntryTest {
    // active needs a store and a ticket; update keeps the employee name; reset clears the check-in but keeps locationEnabled and attributes
    @Test
    public void resetAndActivity() {
        QueueEntry q = new QueueEntry();
        assertFalse(q.isActive());
        // Neither store 101 with ticket 0 nor store 0 with ticket 555 is active; the third call
        // gives both, plus a date.
        q.update(101, 0, 12, null, "Dr A");
        assertFalse(q.isActive());
        q.update(0, 555, 12, null, "Dr A");
        assertFalse(q.isActive());
        q.update(101, 555, 12, new Date(), "Dr A");
        assertTrue(q.isActive());
        assertEquals("Dr A", q.getEmployeeName());
        Map<String, Object> attrs = Collections.<String, Object>singletonMap("store", "x");
        q.setAttributes(attrs);
        // The attributes also hold a store key with value x, but toMap gives the entry's own store
        // id, 101, as a long.
        assertEquals(101L, q.toMap().get("store"));
        q.setFilterType("Lab Tests");
        q.setStatus(QueueEntry.QueueStatus.INVITED.ordinal());
        q.setCanMessage(true);
        q.setLocationEnabled(true);
        q.setCheckInTime(9);
        q.reset();
        assertFalse(q.isActive() || q.isInvited() || q.canMessage() || !q.isLocationEnabled());
        // After reset the estimated wait is -2, not 0, and the check-in time set to 9 above is
        // back to 0.
        assertEquals(-2, q.getEstimatedWait());
        assertEquals(0, q.getCheckInTime());
        assertNull(q.getAppointmentTime());
        assertNull(q.getFilterType());
        assertNull(q.getEmployeeName());
        assertSame(attrs, q.getAttributes());
    }
}
