/*
 * Drives the app screen by screen under Robolectric as a console tool. It launches Splash with a
 * launcher intent, lets each activity settle until it starts another, prints what the screen
 * shows, then builds the next activity from that intent. The run ends when a screen starts nothing
 * within ten seconds or starts an intent with no component; it stops its own server first if it
 * started one.
 */
package com.talratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talratia.activities.Splash;

import checkinserver.CheckInServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start host: runs the app from its launcher activity as Android would, follows each screen it
 * opens and prints every screen it reaches (activity, title, visible texts). It starts the check-in
 * server stand-in on 127.0.0.1:8765 (the res base_url), unless -Dstart.url names a running one, which
 * then goes to Splash as its "urlBase" extra.
 */
@RunWith(HttpRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // With start.url set no server is started and server stays null, which the exit path
        // checks before calling stop.
        CheckInServer server = System.getProperty("start.url") != null ? null
                : CheckInServer.start(8765, new File(System.getProperty("stubs.dir"), "stores.json"));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("urlBase", System.getProperty("start.url"));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Splash.class, intent).setup();
        while (true) {
            Activity activity = controller.get();
            Intent next = settle(activity);
            print(activity);
            // An intent with no component cannot be built as an app activity here, so it is only
            // printed and the run ends.
            if (next == null || next.getComponent() == null) {
                if (next != null) {
                    System.out.println("== opens outside the app: " + next);
                }
                if (server != null) {
                    server.stop();
                }
                return;
            }
            // The old screen is paused and stopped before the next one is built, as on a device;
            // it is destroyed only if it called finish, so a screen left on the back stack stays
            // alive.
            controller.pause().stop();
            if (activity.isFinishing()) {
                controller.destroy();
            }
            controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        }
    }

    /**
     * Runs the main looper alongside the clock, so that timers fire and server answers are taken
     * in, until the screen opens another one; gives up after 10 seconds.
     */
    private static Intent settle(Activity activity) throws InterruptedException {
        // Each round sleeps 100 ms of real time, so answers from other threads can land, and
        // advances the looper clock by 100 ms, so posted delays come due; 100 rounds make the 10 s
        // limit.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // taken once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        // Only the latest dialog is printed, and only while it is showing, so one dismissed
        // earlier is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Line breaks become " | " so each view prints on one line; an empty field prints its
            // hint in brackets instead.
            if (textView.getText().length() > 0) {
                System.out.println("  " + textView.getText().toString().replace("\n", " | "));
            } else if (textView.getHint() != null && textView.getHint().length() > 0) {
                System.out.println("  [" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
