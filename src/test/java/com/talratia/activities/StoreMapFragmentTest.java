/*
 * Robolectric tests for StoreMapFragment's marker status, status text and marker description, all
 * driven by stores that the shared store helper builds from JSON. setUp attaches the fragment to a
 * bare FragmentActivity. Each case parses a fresh store and asks the fragment about it together
 * with one guest entry. The guest's store id decides whether a store counts as the guest's own: 7
 * matches the objectId every built store carries and 8 does not, so tests set 7 first and then 8
 * to move on to ordinary stores.
 */
package com.talratia.activities;

import static com.talratia.activities.StoreMapFragment.MarkerStatus.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.talratia.HttpRunner;
import com.talratia.NCIApp;
import com.talratia.model.QueueEntry;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpRunner.class)
public class StoreMapFragmentTest {
    /**
     * Each fragment begins with a comma because store appends it straight after stateFlag inside
     * the JSON object; fragments combine by concatenation, as APPT + NEXT does.
     */
    private static final String DISABLED = ",checkInDisabled:true";
    private static final String APPT = ",appointmentBased:true";
    private static final String NEXT = ",nextAppointmentTime:'2030-01-01T10:00:00'";
    private static final String EARLY = ",checkInBeforeOpenAllowed:true,beforeOpenSameDay:true,checkInAllowedNow:true";
    private final StoreMapFragment fragment = new StoreMapFragment();
    /**
     * One QueueEntry serves every case in a test method, so a change to its store id or status
     * carries over to all later assertions.
     */
    private final QueueEntry guest = new QueueEntry();

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ((NCIApp) activity.getApplication()).initialize(activity);
        // commitNow attaches the fragment synchronously, so it is added before any test calls its
        // builders.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
    }

    /**
     * StoreInfoTest uses this too. It builds JSON for StoreParser.parseStore holding every key the
     * parser requires, seven days of hours, and the given wait and flag.
     */
    static Store store(int wait, int flag, String extra) throws Exception {
        // Day 1 starts the list so each later day can be appended with a leading comma; on all
        // seven days, open and close are both midnight.
        StringBuilder hours = new StringBuilder("{dayOfWeek:1,openTime:'00:00:00.000',closeTime:'00:00:00.000'}");
        for (int day = 2; day <= 7; day++) {
            hours.append(",{dayOfWeek:").append(day).append(",openTime:'00:00:00.000',closeTime:'00:00:00.000'}");
        }
        // objectId.idSnapshot.id 7 is the store id that guest.setStoreId(7) matches.
        return new StoreParser().parseStore(new JSONObject("{brandName:B,name:N,number:1,latitude:1,longitude:2,street:S,"
                + "city:C,state:IL,zipCode:1,phone:1,chooseEmployee:false,objectId:{idSnapshot:{id:7}},hours:[" + hours
                + "],currentEstimatedWaitTime:" + wait + ",stateFlag:" + flag + extra + "}"));
    }

    private StoreMapFragment.MarkerStatus kind(int wait, int flag, String extra) throws Exception {
        return fragment.buildStoreInfo(store(wait, flag, extra), guest).kind;
    }

    private String text(int wait, int flag, String extra) throws Exception {
        return fragment.getStatusText(store(wait, flag, extra), guest);
    }

    private String description(int wait, int flag) throws Exception {
        return fragment.buildDescription(null, store(wait, flag, ""), guest);
    }

    @Test // marker status precedence: the guest's store, disabled check-in, closed, appointments without a time, the codes in order
    public void statusPrecedence() throws Exception {
        // With the guest at this store, CHECKED_IN wins even with check-in disabled and wait -5.
        guest.setStoreId(7);
        assertEquals(CHECKED_IN, kind(-5, 0, DISABLED));
        // Setting the status to INVITED's ordinal turns the same case into INVITED_IN; the status
        // stays set for the rest of the method.
        guest.setStatus(QueueEntry.QueueStatus.INVITED.ordinal());
        assertEquals(INVITED_IN, kind(-5, 0, DISABLED));
        // Store id 8 no longer matches, so from here the store's own values decide; with check-in
        // disabled, flag -4 gives DISABLED_CLOSED and flag 0 plain DISABLED.
        guest.setStoreId(8);
        assertEquals(DISABLED_CLOSED, kind(5, -4, DISABLED));
        assertEquals(StoreMapFragment.MarkerStatus.DISABLED, kind(5, 0, DISABLED));
        // Both stores are appointment-based without a next time: wait -2 still gives CLOSED and
        // wait 0 gives NOT_AVAILABLE, while the same store with nextAppointmentTime gives CHECK_IN
        // further down.
        assertEquals(CLOSED, kind(-2, -3, APPT));
        assertEquals(NOT_AVAILABLE, kind(0, -3, APPT));
        assertEquals(VIEW_DETAILS, kind(-3, -12, ""));
        // Flag -13 gives PARTNER with wait -12 but WALK_IN_ONLY with wait 5, so here a negative
        // wait code is tested ahead of the flag, which decides only once the wait is positive.
        assertEquals(PARTNER, kind(-12, -13, ""));
        assertEquals(WALK_IN_ONLY, kind(5, -13, ""));
        assertEquals(COMING_SOON, kind(-4, -11, ""));
        assertEquals(BY_APPT, kind(-11, -14, ""));
        assertEquals(BY_APPT_WALK_IN, kind(-14, -7, ""));
        assertEquals(WAIT_LIST_FULL, kind(-7, -6, ""));
        assertEquals(CLOSING_SOON, kind(-6, -8, ""));
        assertEquals(LUNCH_BREAK, kind(-8, 0, ""));
        assertEquals(CHECK_IN, kind(0, 0, APPT + NEXT));
        // A positive wait with flag -9, and wait -1 with flag 0, both fall through to
        // NOT_AVAILABLE.
        assertEquals(NOT_AVAILABLE, kind(10, -9, ""));
        assertEquals(NOT_AVAILABLE, kind(-1, 0, ""));
    }

    @Test // status text: the guest's store, the fixed codes in order, early check-in before closing soon, then check-in or not
    public void statusText() throws Exception {
        guest.setStoreId(7);
        assertEquals("Checked In", text(-5, 0, ""));
        guest.setStatus(QueueEntry.QueueStatus.INVITED.ordinal());
        assertEquals("Come On In", text(-5, 0, ""));
        guest.setStoreId(8);
        // With the guest moved away, a positive wait with flag -5 reads Closed; each following
        // case pairs a wait code with a different flag, and the label follows the wait.
        assertEquals("Closed", text(5, -5, ""));
        assertEquals("View Details", text(-3, -4, ""));
        assertEquals("Coming Soon", text(-4, -8, ""));
        assertEquals("Lunch Break", text(-8, -11, ""));
        assertEquals("By Appt. Only", text(-11, -12, ""));
        assertEquals("Partner", text(-12, -13, ""));
        assertEquals("Walk-In Only", text(-13, -14, ""));
        // EARLY marks a store that allows check-in before opening on the same day and allows it
        // now. With wait -14 the appointment-or-walk-in label still wins, but with wait -6 it
        // turns Closing Soon into Closed.
        assertEquals("Appt. or Walk-In", text(-14, -6, EARLY));
        assertEquals("Closed", text(-6, 0, EARLY));
        assertEquals("Closing Soon", text(-6, -7, ""));
        assertEquals("Wait List Full", text(-7, -1, ""));
        assertEquals("Not Available", text(-1, 0, DISABLED));
        // A disabled store with a positive wait shows its name, N from the built JSON, rather than
        // a status word; with wait -1 it shows Not Available.
        assertEquals("N", text(5, 0, DISABLED));
        assertEquals("Check In", text(0, 0, APPT + NEXT));
        // Wait 0 reads Check In for an ordinary store, but for an appointment-based store only
        // when it has a next appointment time.
        assertEquals("Not Available", text(0, 0, APPT));
        assertEquals("Check In", text(0, 0, ""));
    }

    @Test // the marker's description and wait text: minutes, the guest's own position, unavailable, the status text
    public void descriptionAndWait() throws Exception {
        // Wait 1 uses the singular minute and -1 gives unavailable; a status code such as -4 puts
        // the status text after the name and city.
        assertEquals("N, C - Estimated wait 1 minute", description(1, 0));
        assertEquals("N, C - Estimated wait unavailable", description(-1, 0));
        assertEquals("N, C - Coming Soon", description(-4, 0));
        // 1200 is above the display maximum of 999 that a store gets by default, so eta is capped
        // as 999+; wait -2 gives an empty eta.
        assertEquals("999+", fragment.buildStoreInfo(store(1200, 0, ""), guest).eta);
        assertEquals("", fragment.buildStoreInfo(store(-2, 0, ""), guest).eta);
        // For an appointment-based store with a next time, the eta is that time: 10:00 in the
        // JSON, shown as 10:00 AM.
        assertEquals("10:00 AM", fragment.buildStoreInfo(store(0, 0, APPT + NEXT), guest).eta);
        guest.setStoreId(7);
        guest.setEstimatedWait(3);
        // At the guest's own store, the description and eta use the guest's estimated wait of 3,
        // not the store's 12, and the description says Checked in.
        assertEquals("N, C - Checked in, Estimated wait 3 minutes", description(12, 0));
        assertEquals("3", fragment.buildStoreInfo(store(12, 0, ""), guest).eta);
    }
}
