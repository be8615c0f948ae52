/*
 * Robolectric tests for the StoreInfo activity's business-hours status line and its brand info
 * messages. setUp builds the activity with a store from StoreMapFragmentTest.store already set on
 * the app. Each helper then changes that one shared store, calls the activity's own reload method
 * and reads the resulting view. The store object lives for the whole test method, so an assertion
 * that leaves state behind, such as disabling check-in, must come last.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.talratia.HttpRunner;
import com.talratia.NCIApp;
import com.talratia.purehealth.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(HttpRunner.class)
public class StoreInfoTest {
    private StoreInfo info;

    @Before
    public void setUp() throws Exception {
        ActivityController<StoreInfo> controller = Robolectric.buildActivity(StoreInfo.class);
        NCIApp app = (NCIApp) controller.get().getApplication();
        // The app is initialized with the not-yet-created activity and given its store before
        // setup() drives the activity through creation, so the store is in place when the screen
        // first builds.
        app.initialize(controller.get());
        // The extra keys set two windows, 15 minutes before closing and 20 after opening, which
        // the closing and opening texts below quote; wait 5 and flag 0 are only starting values
        // that every message call overwrites.
        app.setStore(StoreMapFragmentTest.store(5, 0, ",minutesUnavailableBeforeClosing:15,minutesUnavailableAfterOpening:20"));
        info = controller.setup().get();
    }

    private String message(int wait, int flag, int minutes) {
        info.store.setCurrentEstimatedWaitTime(wait);
        info.store.setStateFlag(flag);
        info.store.setMinutesUntilClose(minutes);
        // One minutes argument fills both the minutes until close and the minutes after open, so a
        // case that needs one window also sets the other to the same number.
        info.store.setMinutesAfterOpen(minutes);
        // Re-running loadBusinessHours after the setters brings the new store state into
        // info_business_hours, whose text the helper then returns.
        info.loadBusinessHours();
        return ((TextView) info.findViewById(R.id.info_business_hours)).getText().toString();
    }

    private void load(String brandInfo, int flag) throws Exception {
        info.store.setStateFlag(flag);
        info.store.setBrandInfo(new JSONObject(brandInfo));
        info.loadInfoMessages();
    }

    @Test // the status message: disabled check-in first, then the codes in order, the closing and opening windows with minutes
    public void statusMessage() {
        assertEquals("You can check in online during business hours.", message(5, 0, 0));
        assertEquals("Online check-in is not available at this clinic right now.", message(-1, -4, 0));
        assertEquals("This clinic is closed now.", message(-2, -3, 0));
        // This has the same flag as the case before but a positive wait, and the text changes, so
        // here the wait value, not the flag, picks the message.
        assertEquals("See the clinic's details for how to be seen.", message(5, -3, 0));
        assertEquals("This clinic opens soon.", message(-4, -5, 0));
        // With wait -6 the text depends on the rest: flag -7 with 15 minutes gives the has-closed
        // wording, while flag 0 with 16 or with 0 minutes gives only the general rule, quoting the
        // 15 from setUp.
        assertEquals("Online check-in has closed for today. It closes 15 minutes before the clinic does.", message(-6, -7, 15));
        assertEquals("Online check-in closes 15 minutes before the clinic does.", message(-6, 0, 16));
        assertEquals("Online check-in closes 15 minutes before the clinic does.", message(-6, 0, 0));
        assertEquals("Today's wait list is full. Please choose another clinic.", message(-7, -8, 0));
        assertEquals("This clinic is closed for lunch. Please check back soon.", message(-8, -11, 0));
        assertEquals("This clinic sees patients by appointment only.", message(-11, -12, 0));
        assertEquals("This is a partner clinic. Please call it to be seen.", message(-12, -13, 0));
        // Wait -13 splits the same way: flag -14 gives the countdown form, and flag 0 with 20
        // minutes the after-opening form, both quoting the 20 from setUp.
        assertEquals("Online check-in opens in 20 minutes.", message(-13, -14, 0));
        assertEquals("Online check-in opens 20 minutes after the clinic opens.", message(-13, 0, 20));
        assertEquals("This clinic sees patients by appointment and as walk-ins.", message(-14, 0, 0));
        // Disabling check-in stays set on the shared store, so it is tested last; with it, wait -1
        // and flag 0 give the turned-off text instead of the not-available text that -1 gave
        // earlier with flag -4.
        info.store.setCheckInDisabled(true);
        assertEquals("Online check-in is turned off at this clinic.", message(-1, 0, 0));
    }

    @Test // the emergency text, or coming soon, takes the place of the week hours and footer; else message and footer show
    public void infoMessages() throws Exception {
        TextView message = info.findViewById(R.id.info_message);
        TextView footer = info.findViewById(R.id.info_footer);
        View hours = info.findViewById(R.id.info_hours_layout);
        // load parses the literal with JSONObject, which accepts unquoted keys and values, then
        // sets it as brand info along with the flag and reruns loadInfoMessages.
        load("{emergency:E,message:M,hoursFooter:F}", 0);
        assertEquals("E", message.getText().toString());
        // The hours block goes INVISIBLE and keeps its space, while the message and footer use
        // GONE.
        assertEquals(View.INVISIBLE, hours.getVisibility());
        assertEquals(View.GONE, footer.getVisibility());
        // With flag -4 the message is hidden although the brand info holds one, and the hours
        // remain invisible.
        load("{message:M,hoursFooter:F}", -4);
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.INVISIBLE, hours.getVisibility());
        load("{message:M,hoursFooter:F}", 0);
        assertEquals("M", message.getText().toString());
        assertEquals(View.VISIBLE, hours.getVisibility());
        assertEquals("F", footer.getText().toString());
        assertEquals(View.VISIBLE, footer.getVisibility());
        // Empty brand info leaves nothing to show, so the message and the footer are both hidden
        // rather than shown blank.
        load("{}", 0);
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.GONE, footer.getVisibility());
    }
}
