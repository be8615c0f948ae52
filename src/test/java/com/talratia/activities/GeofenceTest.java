/*
 * Drives the arrival flow end to end against the ServerRule server. ConfirmationTest's setup and a
 * check-in at store 101 register a geofence under NCIApp.geofenceId. An enter transition is then
 * delivered through that fence's pending intent, which removes the fence, marks the guest nearby
 * and switches the app's fetch mode to auto. A status request afterwards shows that the server
 * recorded NEARBY for the ticket.
 */
package com.talratia.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.talratia.HttpRunner;
import com.talratia.NCIApp;
import com.talratia.ServerRule;
import com.talratia.model.QueueEntry;

import common.base.lib.app.data.Result;

import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpRunner.class)
public class GeofenceTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Removes the fence by its id and restores the default time zone, because both live on shared
     * state that would otherwise carry into later tests; TimeZone.setDefault(null) makes the next
     * lookup fall back to the system zone.
     */
    @After
    public void reset() {
        LocationServices.getGeofencingClient(ConfirmationTest.app).removeGeofences(Collections.singletonList(NCIApp.geofenceId));
        TimeZone.setDefault(null);
    }

    @Test // a check-in at the invite-enabled store registers the geofence; entering it marks the guest NEARBY at the server and refreshes the locator
    public void arrivalMarksGuestNearby() throws Exception {
        // init fills the static ConfirmationTest.app, so it must run before the next line reads
        // it.
        new ConfirmationTest().init();
        NCIApp app = ConfirmationTest.app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Robolectric.buildActivity(LocatorActivity.class).setup();
        long ticket = ConfirmationTest.checkIn(101);
        // Registration work posted to the main looper has to run before the registered fences are
        // read.
        shadowOf(getMainLooper()).idle();
        Geofence fence = GeofencingClient.getRegisteredGeofences().get(NCIApp.geofenceId);
        assertEquals(-89.6437, fence.getLongitude(), 1e-9);
        assertTrue(app.isGeofenceActive());
        assertFalse(app.getFetchMode().isAuto());
        // Stands in for the location service by sending the fence's pending intent with an enter
        // transition extra.
        GeofencingClient.getPendingIntent(NCIApp.geofenceId).send(app, 0,
                new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER));
        // Handling is asynchronous, so the test polls until fetch mode flips rather than asserting
        // at once.
        ServerRule.await(() -> app.getFetchMode().isAuto());
        assertTrue(GeofencingClient.getRegisteredGeofences().isEmpty());
        assertTrue(app.getGuest().isNearby());
        Result<JSONObject, Long> status = ConfirmationTest.call(cb -> app.createService().requestStatus(ticket,
                Collections.singletonMap("store", 101L), cb));
        // The server reports status as the QueueStatus ordinal, so the comparison uses ordinal()
        // and not the name.
        assertEquals(QueueEntry.QueueStatus.NEARBY.ordinal(), status.getValue().getInt("status"));
    }
}
