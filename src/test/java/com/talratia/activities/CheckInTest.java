package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talratia.HttpRunner;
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
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpRunner.class)
public class CheckInTest {
    { at(10, 0); }
    @Rule public ServerRule rule = new ServerRule();
    NCIApp app;
    Store store;

    /** Runs the stand-in's stores at this time of a Wednesday. */
    static void at(int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        CheckInServer.clockOffset = day.getTimeInMillis() - System.currentTimeMillis();
    }

    @After
    public void reset() {
        CheckInServer.clockOffset = 0;
    }

    /** The locator's store choice: the stand-in's store set on the app, then CheckIn as the locator starts it. */
    <A extends Activity> A open(long id) throws Exception {
        app = (NCIApp) RuntimeEnvironment.getApplication();
        app.initialize(null);
        JSONArray[] found = new JSONArray[1];
        app.createService().fetchStores(null, null, null, r -> found[0] = r.getValue(), null);
        ServerRule.await(() -> found[0] != null);
        for (Store s : new StoreParser().parseStores(found[0])) {
            if (s.getStoreId() == id) {
                store = s;
            }
        }
        app.setStore(store);
        app.setStoreLocation(store.getLocation());
        A a = (A) Robolectric.buildActivity(CheckIn.class, new Intent(app, CheckIn.class)).setup().get();
        ServerRule.await(() -> store.hasLocations());
        return a;
    }

    static Intent next(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        ServerRule.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(100 + field)).setText(text);
    }

    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    JSONObject server(String path) throws Exception {
        try (InputStream in = new URL(rule.server.getUrl() + path).openStream()) {
            return new JSONObject(new Scanner(in).useDelimiter("\\A").next());
        }
    }

    @Test
    public void oneService() throws Exception {
        CheckIn a = open(109);
        View button = a.findViewById(R.id.checkin_button);
        System.out.println("BUTTON " + ((TextView) button).getText() + " step " + ((TextView) a.findViewById(R.id.step_label)).getText());
        button.performClick();
        System.out.println("BG " + background(a.findViewById(101)) + " err=" + R.drawable.round_edit_text_error + " " + shadowOf(a).getNextStartedActivity());
        type(a, 1, "Ann Lee");
        type(a, 2, "12345");
        System.out.println("PHONE " + ((TextView) a.findViewById(102)).getText());
        button.performClick();
        System.out.println("BG " + background(a.findViewById(101)) + " " + background(a.findViewById(102)));
        type(a, 2, "2175550123");
        org.robolectric.shadows.ShadowLog.stream = System.out;
        button.performClick();
        Thread.sleep(3000); org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (e.getKey().getName().startsWith("CheckIn") || e.getKey().getName().contains("HTTP")) { System.out.println("THREAD " + e.getKey().getName()); for (StackTraceElement el : e.getValue()) System.out.println("    " + el); }
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d == null ? "" : "" + ((TextView) d.findViewById(android.R.id.message)).getText()));
        Intent next = next(a);
        System.out.println("NEXT " + next + " guest " + app.getGuest().getWaitTime() + " " + app.getGuest().getPosition());
        Activity c = Robolectric.buildActivity(CheckInConfirmation.class, next).setup().get();
        System.out.println("WAIT " + ((TextView) c.findViewById(R.id.wait_estwaitmin)).getText() + " server " + server("checkins/" + app.getGuest().getWaitTime() + "?store=109"));
    }
}
