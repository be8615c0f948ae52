/*
 * JUnit rule that runs a CheckInServer for each test and routes CheckInService to it through the
 * static baseUrl. It also offers a polling helper that runs queued main-looper work, such as
 * server answers, between checks.
 */
package com.talratia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talratia.services.CheckInService;

import checkinserver.CheckInServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Starts the check-in server stand-in on a free port for one test and points CheckInService at it.
 */
public class ServerRule extends ExternalResource {
    public CheckInServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system choose a free port, so getUrl is the only way to learn the
        // address.
        server = CheckInServer.start(0, new File(System.getProperty("stubs.dir"), "stores.json"));
        CheckInService.baseUrl = server.getUrl();
    }

    @Override
    protected void after() {
        CheckInService.baseUrl = null;
        server.stop();
    }

    /** Runs the main looper until the condition holds, as server answers arrive; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit; the condition is checked once more afterwards,
        // so work run in the last idle still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached within 10 s");
        }
    }
}
