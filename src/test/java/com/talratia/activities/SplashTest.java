/*
 * Checks where the Splash start-up screen sends the user, using a CheckInServer serving
 * stores.json from the stubs.dir directory. splash launches the screen with a urlBase extra, and
 * run advances the main looper in 100 ms steps until another activity starts. Category info with
 * service filters leads to VisitType; empty filters lead to LocatorActivity. An unreachable server
 * produces no screen, then an error dialog whose Retry succeeds once the server is back on the
 * same port.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.talratia.HttpRunner;
import com.talratia.ServerRule;
import com.talratia.services.CheckInService;

import checkinserver.CheckInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HttpRunner.class)
public class SplashTest {
    @Rule public ServerRule rule = new ServerRule();

    private static Activity splash(String urlBase) {
        // Clears the static base so the assertion after start-up shows it was taken from the
        // extra.
        CheckInService.baseUrl = null;
        return Robolectric.buildActivity(Splash.class, new Intent().putExtra("urlBase", urlBase)).setup().get();
    }

    /**
     * Each step sleeps 20 ms of real time so network threads can progress, then moves the looper
     * 100 ms; 5000 ms gives 50 steps, and null means nothing started.
     */
    private static Intent run(Activity activity, int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static String screen(Intent next) {
        return next.getComponent().getClassName();
    }

    // The urlBase server's category info keeps the branding's service filters: VisitType opens.
    @Test
    public void serviceFiltersOpenVisitType() throws Exception {
        Activity splash = splash(rule.server.getUrl());
        assertEquals(VisitType.class.getName(), screen(run(splash, 5000)));
        assertEquals(rule.server.getUrl(), CheckInService.baseUrl);
    }

    // Category info with empty service filters sends start-up to the locator.
    @Test
    public void noServiceFiltersOpenLocator() throws Exception {
        File data = new File(System.getProperty("stubs.dir"), "stores.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        // Empties the service filters of the one category in the stubs file, written to a temp
        // copy that a separate server serves.
        json.getJSONObject("categories").getJSONObject("PureHealth").put("serviceFilters", new JSONArray());
        File copy = File.createTempFile("stores", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        CheckInServer server = CheckInServer.start(0, copy);
        try {
            assertEquals(LocatorActivity.class.getName(), screen(run(splash(server.getUrl()), 5000)));
        } finally {
            server.stop();
        }
    }

    // Unreachable server: after two checks the error dialog offers Retry, which succeeds once it is back.
    @Test
    public void unreachableServerOffersRetry() throws Exception {
        File data = new File(System.getProperty("stubs.dir"), "stores.json");
        // The server is started only to get a port and stopped at once, leaving a URL nothing
        // listens on.
        CheckInServer server = CheckInServer.start(0, data);
        int port = server.getPort();
        server.stop();
        Activity activity = splash(server.getUrl());
        // Seven simulated seconds pass with neither a screen nor a dialog; two more bring up the
        // error dialog.
        assertNull(run(activity, 7000));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(run(activity, 2000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Retry", retry.getText().toString());
        // Restarting on the same port makes the URL Splash already holds reachable again before
        // Retry is clicked.
        server = CheckInServer.start(port, data);
        try {
            retry.performClick();
            assertEquals(VisitType.class.getName(), screen(run(activity, 5000)));
        } finally {
            server.stop();
        }
    }
}
