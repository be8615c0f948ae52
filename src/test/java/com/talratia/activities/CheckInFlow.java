/*
 * JUnit rule on top of ServerRule that fixes the server clock and supplies shared check-in steps.
 * open loads the stores through the app's own service and parser and shows CheckIn for one store.
 * show keeps a single activity in front, and follow and next move on to whatever a screen starts.
 * visit reads the guest's check-in back from the server. The fields app, store and shown carry
 * state between these calls, so open has to run before next, visit or assertWait.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talratia.NCIApp;
import com.talratia.ServerRule;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.purehealth.R;

import checkinserver.CheckInServer;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The server stand-in at hh:40:30 on a Wednesday (10 unless at() says otherwise); check-in screens opened as the app opens them, by field number n at view id 100 + n. */
class CheckInFlow extends ServerRule {
    NCIApp app;
    Store store;
    ActivityController<? extends Activity> shown;

    @Override
    protected void before() throws Throwable {
        at(10);
        super.before();
    }

    @Override
    protected void after() {
        super.after();
        // clockOffset is static, so it is reset after the server stops; otherwise it would carry
        // over into the next test.
        CheckInServer.clockOffset = 0;
    }

    static void at(int hour) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 40);
        day.set(Calendar.SECOND, 30);
        // The offset is the gap from now to that target time in the current week. Called with 10
        // on a Monday, it moves the server clock about two days ahead to Wednesday 10:40:30; on a
        // Thursday the offset is negative. Milliseconds are left as they are.
        CheckInServer.clockOffset = day.getTimeInMillis() - System.currentTimeMillis();
    }

    CheckIn open(long id) throws Exception {
        app = (NCIApp) RuntimeEnvironment.getApplication();
        app.initialize(null);
        JSONArray[] found = new JSONArray[1];
        // The one-slot array lets the callback hand its value to the lambda that await polls.
        app.createService().fetchStores(null, null, null, r -> found[0] = r.getValue(), null);
        await(() -> found[0] != null);
        // If several stores have the id the last one wins; if none has it, store stays null and
        // store.getLocation() below throws.
        for (Store s : new StoreParser().parseStores(found[0])) {
            if (s.getStoreId() == id) {
                store = s;
            }
        }
        app.setStore(store);
        app.setStoreLocation(store.getLocation());
        CheckIn a = show(CheckIn.class, new Intent(app, CheckIn.class));
        // The store's locations are filled in only after the screen is up, so the test waits for
        // them before going on.
        await(() -> store.hasLocations());
        return a;
    }

    <T extends Activity> T show(Class<T> type, Intent intent) {
        // The previous activity is paused and stopped but never destroyed here.
        if (shown != null) {
            shown.pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown = controller;
        return controller.get();
    }

    <T extends Activity> T follow(Activity a, Class<T> type) throws Exception {
        // peek leaves the intent in place, so the following get can take it.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // An implicit intent has no component, so this line would throw on one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return show(type, intent);
    }

    <T extends Activity> T next(Activity a, String button, String step, Class<T> type) throws Exception {
        assertEquals(step, text(a, R.id.step_label));
        assertEquals(button, text(a, R.id.checkin_button));
        a.findViewById(R.id.checkin_button).performClick();
        return follow(a, type);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Form fields carry view id 100 + n, so type(a, 1, ...) fills view 101.
     */
    static void type(Activity a, int n, String text) {
        ((EditText) a.findViewById(100 + n)).setText(text);
    }

    static int background(Activity a, int id) {
        // Returns the drawable resource the view's background was created from; the tests use it
        // to tell the error outline from the normal one.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static void tick(Activity a, int... rows) {
        ListView list = a.findViewById(R.id.select_list);
        for (int row : rows) {
            list.getChildAt(row).performClick();
        }
    }

    JSONObject visit() throws Exception {
        // The guest's invoice id is the check-in's key in the server's checkins path.
        String url = server.getUrl() + "checkins/" + app.getGuest().getInvoiceId() + "?store=" + store.getStoreId();
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes next return the whole body as a single token.
            return new JSONObject(new Scanner(in).useDelimiter("\\A").next());
        }
    }

    void assertWait(CheckInConfirmation c) throws Exception {
        assertEquals(visit().getInt("wait") + " min", text(c, R.id.wait_estwaitmin));
    }
}
