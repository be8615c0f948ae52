package com.talratia.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.talratia.HttpRunner;
import com.talratia.NCIApp;
import com.talratia.ServerRule;
import com.talratia.purehealth.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(HttpRunner.class)
public class LocatorTest {
    @Rule public ServerRule rule = new ServerRule();
    GoogleMap map;

    void app0() throws Exception { checkinserver.CheckInServer.class.getName(); System.out.println("LOADER " + checkinserver.CheckInServer.class.getClassLoader()); }
    @Test
    public void explore() throws Exception {
        System.out.println("TIME " + System.currentTimeMillis() + " " + new java.util.Date() + " " + java.util.TimeZone.getDefault().getID());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofHours(5));
        System.out.println("TIME2 " + System.currentTimeMillis() + " " + android.os.SystemClock.uptimeMillis()+ " " + new java.util.Date());
        app0();
        System.out.println("SRV " + new String(new java.net.URL(rule.server.getUrl() + "stores?q=downtown").openStream().readAllBytes()));
        ActivityController<LocatorActivity> c = Robolectric.buildActivity(LocatorActivity.class);
        NCIApp app = (NCIApp) c.get().getApplication();
        app.initialize(c.get());
        app.currentAddress = "Walk-In Care";
        LocatorActivity a = c.setup().get();
        StoreMapFragment f = (StoreMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.locator_map);
        f.getMapAsync(gm -> map = gm);
        try { ServerRule.await(() -> map != null && !map.getMarkers().isEmpty()); } catch (AssertionError e) { System.out.println("NO MARKERS"); }
        Thread.sleep(500);
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey().getName()); for (StackTraceElement el : e.getValue()) System.out.println("    " + el); }
        shadowOf(Looper.getMainLooper()).idle();
        for (Marker m : map.getMarkers()) System.out.println("MARKER " + m.getTitle() + " " + m.getPosition().latitude);
        for (long id = 101; id < 110; id++) System.out.println("M " + id + " " + (f.getMarker(id) == null ? null : f.getMarker(id).getTitle()));
        System.out.println("STATUS " + ((android.widget.TextView) a.findViewById(R.id.locator_status)).getText());
    }
}
