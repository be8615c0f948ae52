/*
 * Checks the store locator map against the ServerRule data. open starts LocatorActivity with
 * Springfield in the app's address cache and a visit type set, then waits until the map is ready
 * and store 101 has a marker. The tests then read marker titles and counts, switch the locale to
 * test how the visit type is sent, search an area with no stores, and tap markers and info windows
 * to see which screen starts next. Because one test sets French, the default locale is reset to US
 * after each test.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.talratia.HttpRunner;
import com.talratia.NCIApp;
import com.talratia.ServerRule;
import com.talratia.purehealth.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(HttpRunner.class)
public class LocatorTest {
    /**
     * The search point; later assertions expect the camera target and one marker to sit exactly
     * here.
     */
    private static final LatLng SPRINGFIELD = new LatLng(39.8, -89.65);
    @Rule public ServerRule rule = new ServerRule();
    private NCIApp app;
    private LocatorActivity locator;
    private StoreMapFragment fragment;
    private GoogleMap map;

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    private void open(String visitType) throws Exception {
        ActivityController<LocatorActivity> controller = Robolectric.buildActivity(LocatorActivity.class);
        app = (NCIApp) controller.get().getApplication();
        // The app is initialized with the not-yet-created activity before setup, so it is ready
        // when the locator's lifecycle runs.
        app.initialize(controller.get());
        // Caches the search point under the name used by the tests, so the directions URL and the
        // camera both use these coordinates.
        app.putCachedAddress("Springfield", SPRINGFIELD);
        // The visit type has to be set before setup because the first search runs as the screen
        // starts.
        app.currentVisitType = visitType;
        locator = controller.setup().get();
        fragment = (StoreMapFragment) locator.getSupportFragmentManager().findFragmentById(R.id.locator_map);
        fragment.getMapAsync(gm -> map = gm);
        // Waits for both the map callback and a store marker, since markers are added only after
        // the asynchronous store fetch returns.
        ServerRule.await(() -> map != null && fragment.getMarker(101) != null);
    }

    /**
     * Taps a store's marker or its info window, checks that the store became the app's current
     * store, and returns the class name of the screen started.
     */
    private String next(long storeId, boolean infoWindow) {
        if (infoWindow) {
            map.clickInfoWindow(fragment.getMarker(storeId));
        } else {
            map.clickMarker(fragment.getMarker(storeId));
        }
        assertEquals(storeId, app.getStore().getStoreId());
        return shadowOf(locator).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(StoreInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test // the stores of the visit type near the search point get markers described from the server's data
    public void searchShowsStores() throws Exception {
        open("Walk-In Care");
        assertSame(locator, app.locatorActivity);
        assertEquals("Northgate Health Center, Springfield - Coming Soon", fragment.getMarker(105).getTitle());
        assertEquals("Eastview Clinic, Springfield - Closed", fragment.getMarker(107).getTitle());
        assertNotNull(fragment.getMarker(101).getIcon().getBitmap());
        assertNotNull(fragment.getMarker(104));
        // Stores 108 and 109 do not match the walk-in visit type; 108 appears only in the lab
        // search of the next test.
        assertNull(fragment.getMarker(108));
        assertNull(fragment.getMarker(109));
        // Six markers: the stores found plus one for the search point, which is added last at
        // index 5.
        assertEquals(6, map.getMarkers().size());
        assertEquals(SPRINGFIELD, map.getMarkers().get(5).getPosition());
        assertEquals(SPRINGFIELD, map.getCameraPosition().target);
    }

    @Test // a visit type chosen in French is sent in English
    public void visitTypeSentInEnglish() throws Exception {
        Locale.setDefault(Locale.FRENCH);
        // The French label must reach the server as its English visit type: the lab store 108
        // appears and the walk-in store 107 does not.
        open("Analyses de laboratoire");
        assertNotNull(fragment.getMarker(108));
        assertNull(fragment.getMarker(107));
    }

    @Test // a search that finds no store says so and takes the old markers away
    public void searchFindingNone() throws Exception {
        open("Walk-In Care");
        app.putCachedAddress("Chicago", new LatLng(41.88, -87.63));
        ((EditText) locator.findViewById(R.id.locator_search_text)).setText("Chicago");
        locator.findViewById(R.id.locator_search_button).performClick();
        TextView status = locator.findViewById(R.id.locator_status);
        // The status text is set asynchronously; idling afterwards lets the marker removal posted
        // to the main thread finish.
        ServerRule.await(() -> status.length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(locator.getString(R.string.locator_no_stores), status.getText().toString());
        assertNull(fragment.getMarker(101));
        // One marker is left once the store markers are removed.
        assertEquals(1, map.getMarkers().size());
    }

    @Test // a marker tap checks in at its store; with an active check-in there it opens that check-in to cancel
    public void markerTapOpensCheckIn() throws Exception {
        open("Walk-In Care");
        assertEquals(CheckIn.class.getName(), next(102, false));
        // Store 101 and invoice 20 make the guest look actively checked in at 101, so tapping it
        // opens that check-in in cancel mode instead of a new one.
        app.getGuest().setStoreId(101);
        app.getGuest().setInvoiceId(20);
        map.clickMarker(fragment.getMarker(101));
        Intent intent = shadowOf(locator).getNextStartedActivity();
        assertEquals(CheckInConfirmation.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("CancelMode", false));
    }

    @Test // the info window opens the store's details: Call dials the extension, Directions opens the maps, status message
    public void infoWindowOpensStoreInfo() throws Exception {
        open("Walk-In Care");
        assertEquals(StoreInfo.class.getName(), next(102, true));
        // Built with no intent, so the screen shows the store that the info window tap made
        // current.
        StoreInfo info = Robolectric.buildActivity(StoreInfo.class).setup().get();
        assertEquals("West Side Family Clinic", text(info, R.id.info_storename));
        assertEquals("Sunday:", text(info, R.id.info_hourslabels).split("\n")[0]);
        // The first 14 characters cover Sunday's "Closed" and the next day's 6:00 PM closing time.
        assertEquals("Closed\n6:00 PM", text(info, R.id.info_closehours).substring(0, 14));
        info.findViewById(R.id.button2).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // The extension follows the number after a semicolon in the tel URI.
        assertEquals("tel:2175550187;12", intent.getDataString());
        info.findViewById(R.id.button1).performClick();
        intent = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The source address is the cached search name with its coordinates, and the destination
        // is the store address with the store name in parentheses and its coordinates.
        assertEquals("http://maps.google.com/maps?saddr=Springfield@39.8,-89.65&daddr=2800 W Jefferson St, Springfield, "
                + "IL 62702(West Side Family Clinic)@39.792,-89.701&t=m&view=map", intent.getDataString());
        // Store 107 is closed, so its details show the closed text and the server's store message.
        next(107, true);
        info = Robolectric.buildActivity(StoreInfo.class).setup().get();
        assertEquals("This clinic is closed now.", text(info, R.id.info_business_hours));
        assertEquals("Closed for renovation. Please visit our Downtown clinic.", text(info, R.id.info_message));
    }
}
