/*
 * Robolectric tests for the VisitType screen: it lists the branding's visit types, opens
 * LocatorActivity when one is picked, and skips the choice for a recent check-in. open builds a
 * fresh screen each time, optionally seeding the app's guest before setup() creates it. next reads
 * which activity the screen started, if any.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.talratia.HttpRunner;
import com.talratia.NCIApp;
import com.talratia.model.QueueEntry;
import com.talratia.purehealth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(HttpRunner.class)
public class VisitTypeTest {
    /**
     * One hour in milliseconds, used to age the check-in time.
     */
    private static final long HOUR = 3600000;

    private VisitType open(long checkInAge) {
        ActivityController<VisitType> controller = Robolectric.buildActivity(VisitType.class);
        NCIApp app = (NCIApp) controller.get().getApplication();
        app.initialize(controller.get());
        // An age of 0 leaves the guest untouched. Otherwise the guest gets store 101, invoice 20
        // and a visit type, with a check-in time that many milliseconds ago.
        if (checkInAge > 0) {
            QueueEntry guest = app.getGuest();
            guest.setStoreId(101);
            guest.setInvoiceId(20);
            guest.setFilterType("Lab Tests");
            guest.setCheckInTime(System.currentTimeMillis() - checkInAge);
        }
        return controller.setup().get();
    }

    private static String next(VisitType screen) {
        // getNextStartedActivity removes the intent it returns, so each call reports the next
        // started activity or null.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test // the branding's two visit types are listed; a choice opens the locator with it
    public void choiceOpensLocator() {
        VisitType screen = open(0);
        ListView list = screen.findViewById(R.id.visitTypeListView);
        assertEquals(2, list.getCount());
        assertEquals("Walk-In Care", list.getItemAtPosition(0));
        assertNull(next(screen));
        // Clicking position 1, the item after Walk-In Care, records its text as the app's current
        // visit type and starts the locator.
        shadowOf(list).performItemClick(1);
        assertEquals(LocatorActivity.class.getName(), next(screen));
        assertEquals("Lab Tests", screen.getApp().currentVisitType);
    }

    @Test // an active check-in younger than 6 h goes straight to the locator with its visit type; an older one stays
    public void activeCheckInSkipsChoice() {
        VisitType screen = open(5 * HOUR);
        assertEquals(LocatorActivity.class.getName(), next(screen));
        assertEquals("Lab Tests", screen.getApp().currentVisitType);
        // Seven hours is past the limit, so the new screen starts nothing and stays on the choice.
        assertNull(next(open(7 * HOUR)));
    }
}
