/*
 * Covers the licensing screen: the path from the check-in screen through LicensePreview to
 * PoweredBy and its dial and mail intents, plus the hidden switch between test and production
 * servers. The switch is offered after quick taps on the license_transform view. Tap timing comes
 * from advancing Robolectric's shadow clock before each click, so the gaps are exact and need no
 * real waiting. The chosen base is kept both in preferences and in the static
 * CheckInService.overrideBase, which is cleared after each test.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.talratia.HttpRunner;
import com.talratia.NCIApp;
import com.talratia.ServerRule;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.purehealth.R;
import com.talratia.services.CheckInService;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(HttpRunner.class)
@Config(instrumentedPackages = "com.talratia.activities.LicensePreview")
public class LicensingTest {
    @Rule public ServerRule rule = new ServerRule();

    private final NCIApp app = (NCIApp) RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // The server switch sets this static; clearing it keeps a chosen base from leaking into
        // later tests.
        CheckInService.overrideBase = null;
    }

    private static LicensePreview preview() {
        return Robolectric.buildActivity(LicensePreview.class, new Intent()).setup().get();
    }

    /**
     * Each gap is applied before its click, so tap(p, 0, 300, 300) clicks at 0, 300 and 600 ms
     * after the current clock.
     */
    private static void tap(LicensePreview preview, long... gapsMs) {
        for (long gap : gapsMs) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(gap));
            preview.findViewById(R.id.license_transform).performClick();
        }
    }

    /**
     * Returns the most recent dialog shown in this test, or null when none has been shown.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // From the check-in screen: licensing, Continue to PoweredBy with the back text, then Call and E-mail.
    @Test
    public void checkInScreenReachesPoweredByAndItsButtons() throws Exception {
        app.initialize(null);
        AtomicReference<JSONArray> stores = new AtomicReference<>();
        // The fetch answers through a callback, so the result is stored in an AtomicReference and
        // awaited on the next line.
        app.createService().fetchStores(null, null, null, r -> stores.set((JSONArray) r.getValue()), null);
        ServerRule.await(() -> stores.get() != null);
        // Selects store 101 as the app's store before CheckIn is built, so the screen starts with
        // a store set.
        for (Store store : new StoreParser().parseStores(stores.get())) {
            if (store.getStoreId() == 101) {
                app.setStore(store);
            }
        }
        CheckIn checkIn = Robolectric.buildActivity(CheckIn.class, new Intent()).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) checkIn.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks the last child of the screen's top layout; the assertion below shows that it
        // opens LicensePreview.
        root.getChildAt(root.getChildCount() - 1).performClick();
        Intent next = shadowOf(checkIn).getNextStartedActivity();
        assertEquals(LicensePreview.class.getName(), next.getComponent().getClassName());
        LicensePreview preview = Robolectric.buildActivity(LicensePreview.class,
                next.putExtra("BackButtonTextKey", "Back")).setup().get();
        preview.findViewById(R.id.license_continue).performClick();
        next = shadowOf(preview).getNextStartedActivity();
        assertEquals(PoweredBy.class.getName(), next.getComponent().getClassName());
        assertEquals("Back", next.getStringExtra("BackButtonTextKey"));
        PoweredBy poweredBy = Robolectric.buildActivity(PoweredBy.class, next).setup().get();
        poweredBy.findViewById(R.id.license_phone).performClick();
        next = shadowOf(poweredBy).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, next.getAction());
        assertEquals("tel", next.getData().getScheme());
        poweredBy.findViewById(R.id.license_email).performClick();
        next = shadowOf(poweredBy).getNextStartedActivity();
        assertEquals("mailto", next.getData().getScheme());
        assertTrue(next.getData().toString().contains("subject=") && next.getData().toString().contains("PureHealth"));
    }

    // Three quick title taps switch production -> test -> production, kept in prefs, restarting at Splash.
    @Test
    public void threeQuickTapsSwitchServerBothWays() {
        app.initialize(null);
        // Clearing baseUrl makes the service pick its base again, from the override or the
        // preferences.
        CheckInService.baseUrl = null;
        // Each round pairs the dialog title expected with the base expected after confirming: the
        // first round goes to the test server, the second back to production.
        String[][] rounds = {{"Use test server?", app.getTestUrl()}, {"Use production server?", app.getBaseUrl()}};
        for (String[] round : rounds) {
            LicensePreview preview = preview();
            tap(preview, 0, 300, 300);
            assertEquals(round[0], shadowOf(dialog()).getTitle().toString());
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the restart that the positive button posts run before the started activity is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Splash.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
            assertTrue(preview.isFinishing());
            assertEquals(round[1], app.getSharedPreferences("NetCheckInSettings", 0).getString("OverrideBaseKey", null));
            assertTrue(app.createService().getNearbyUrl(1, new HashMap<>()).startsWith(round[1]));
            // Clears the in-memory override between rounds, so the next preview works from the
            // preferences saved by the round before.
            CheckInService.overrideBase = null;
        }
        // After returning to production, a third set of taps offers the test server again, showing
        // the switch toggles.
        tap(preview(), 0, 300, 300);
        assertEquals("Use test server?", shadowOf(dialog()).getTitle().toString());
    }

    // The tap window: two taps, or three spread over more than a second, offer nothing; three within a second do.
    @Test
    public void tapWindowRule() {
        app.initialize(null);
        LicensePreview preview = preview();
        // Two clicks at 0 and 100 ms are too few to offer anything.
        tap(preview, 0, 100);
        // Clicks at 2100, 2700 and 3300 ms: the last three span 1200 ms, more than a second, so
        // still no dialog.
        tap(preview, 2000, 600, 600);
        assertNull(ShadowDialog.getLatestDialog());
        // Clicks at 3700 and 4100 ms make the last three taps 3300, 3700 and 4100 ms, within 800
        // ms, so the dialog shows.
        tap(preview, 400, 400);
        assertTrue(dialog().isShowing());
    }
}
