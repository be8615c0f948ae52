/*
 * Tests the CheckInConfirmation screen: its polling of the check-in status, its cancel path and
 * the review prompt offered after Done. Check-ins are sent straight through the app's
 * CheckInService and then recorded into app state, so each test can open the confirmation on its
 * own. Where answers have to be controlled, fake replaces the screen's service between create and
 * start and keeps each callback for the test to answer by hand.
 */
package com.talratia.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.base.async.task.result.ResultCallback;
import com.talratia.HttpRunner;
import com.talratia.NCIApp;
import com.talratia.ServerRule;
import com.talratia.model.Customer;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.purehealth.R;
import com.talratia.services.ApiException;
import com.talratia.services.CheckInService;

import common.base.lib.app.data.Result;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HttpRunner.class)
public class ConfirmationTest {
    @Rule
    public ServerRule rule = new ServerRule();
    /**
     * Static so the static helpers can reach it; init assigns it before every test.
     */
    static NCIApp app;

    @Before
    public void init() {
        // The offset is picked so local time is noon right now: 12 h minus the milliseconds since
        // UTC midnight, so at 03:00 UTC the zone is UTC+9 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (43200000 - System.currentTimeMillis() % 86400000), "noon"));
        app = (NCIApp) RuntimeEnvironment.getApplication();
        app.initialize(null);
        app.setEmployeeRequest(Customer.NEXT_AVAILABLE);
    }

    @After
    public void reset() {
        // null makes TimeZone read the default from the system again, undoing the noon zone.
        TimeZone.setDefault(null);
    }

    /**
     * Turns a callback request into a blocking call: the callback stores the answer and await runs
     * the main looper until it arrives, failing after 10 s.
     */
    static <V, C> Result<V, C> call(Consumer<ResultCallback<V, C>> request) throws InterruptedException {
        AtomicReference<Result<V, C>> answer = new AtomicReference<>();
        request.accept(answer::set);
        ServerRule.await(() -> answer.get() != null);
        return answer.get();
    }

    static JSONObject put(long storeId) throws Exception {
        Result<JSONObject, Long> r = call(cb -> app.createService().checkIn(storeId, app.buildRequestJson(true), cb));
        return r.getValue();
    }

    /**
     * Puts a check-in into app state without any screen: ticket and wait on the guest, the store
     * and its geofence, saved guest state and one more counted check-in. If no store has the id,
     * the guest is left unchanged but the state is still saved and counted.
     */
    static void record(long storeId, long ticket, int wait) throws Exception {
        Result<JSONArray, Object> r = call(cb -> app.createService().fetchStores(null, null, null, cb, null));
        for (Store store : new StoreParser().parseStores(r.getValue())) {
            if (store.getStoreId() == storeId) {
                app.getGuest().update(storeId, ticket, wait, null, null);
                app.setStore(store);
                app.ensureGeofence(app.createService(), store);
            }
        }
        app.saveGuestState();
        app.setNumCheckIns(app.getNumCheckIns() + 1);
    }

    static long checkIn(long storeId) throws Exception {
        JSONObject res = put(storeId);
        // The ticket comes from objectId.idSnapshot.id, the same path cancelAnswerChecks uses for
        // its answers.
        long ticket = res.getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
        record(storeId, ticket, res.getInt("estimatedWaitMinutes"));
        return ticket;
    }

    static Result<JSONObject, Long> cancelAt(long ticket) throws Exception {
        // The store parameter is fixed at 101, the store every test here checks in at.
        return call(cb -> app.createService().requestCancel(ticket, Collections.singletonMap("store", 101L), cb));
    }

    static ActivityController<CheckInConfirmation> open(boolean cancelMode, CheckInService service) {
        ActivityController<CheckInConfirmation> c = Robolectric.buildActivity(CheckInConfirmation.class,
                new Intent(app, CheckInConfirmation.class).putExtra("CancelMode", cancelMode)).create();
        if (service != null) {
            c.get().checkInService = service;
        }
        return c.start().resume().visible();
    }

    static String waitText(Activity a) {
        return ((TextView) a.findViewById(R.id.wait_estwaitmin)).getText().toString();
    }

    static void idle(long seconds) {
        // Moves the looper clock forward, running every delayed post that comes due in that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void confirmCancel(Activity a) {
        // button2 is the screen's cancel button; the positive button confirms, and idle runs the
        // work it posted.
        a.findViewById(R.id.button2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String errorShown() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test // the confirmation shows the ticket's wait, follows the queue on the next poll, and closes once the server no longer knows the ticket
    public void followsQueueUntilTicketGone() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three check-ins go in ahead without being recorded; the ticket recorded next follows
            // them, so ticket - 3 is the first of the three when tickets are numbered one after
            // another.
            put(101);
        }
        long ticket = checkIn(101);
        CheckInConfirmation a = open(false, null).get();
        assertEquals("40 min", waitText(a));
        assertFalse(cancelAt(ticket - 3).isError());
        // 31 s is past the 30 s poll delay, so exactly one poll is due.
        idle(31);
        ServerRule.await(() -> waitText(a).equals("20 min"));
        // Once the guest's own ticket is gone, the next poll's answer finishes the screen and ends
        // the active check-in.
        assertFalse(cancelAt(ticket).isError());
        idle(31);
        ServerRule.await(a::isFinishing);
        assertFalse(app.getGuest().isActive());
    }

    @Test // Done closes the confirmation; after the third check-in it opens the review prompt, whose Review opens the app's store listing and is kept
    public void doneOffersReviewAfterThirdCheckIn() throws Exception {
        // Holds the intent Done started; it must stay null for the first two rounds, so the prompt
        // appears only on the third.
        Intent next = null;
        for (int i = 0; i < 3; i++) {
            assertNull(next);
            checkIn(101);
            CheckInConfirmation a = open(false, null).get();
            a.findViewById(R.id.button1).performClick();
            assertTrue(a.isFinishing());
            next = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(ReviewPrompt.class.getName(), next.getComponent().getClassName());
        ReviewPrompt prompt = Robolectric.buildActivity(ReviewPrompt.class, next).setup().get();
        prompt.findViewById(R.id.review_yes).performClick();
        Intent store = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + prompt.getPackageName(), store.getDataString());
        assertTrue(prompt.isFinishing());
        // Review records the app version and a review date within the last minute, after which the
        // prompt is no longer due.
        assertEquals("2.2.0", app.getReviewedAppVersion());
        assertTrue(System.currentTimeMillis() - app.getLastReviewDate().getTime() < 60000);
        assertFalse(app.shouldShowReviewPrompt());
    }

    @Test // with CancelMode, Cancel asks, cancels at the server and opens Cancelled, whose Done returns
    public void cancelModeCancelsAtServer() throws Exception {
        long ticket = checkIn(101);
        CheckInConfirmation a = open(true, null).get();
        confirmCancel(a);
        ServerRule.await(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Cancelled.class.getName(), next.getComponent().getClassName());
        assertFalse(app.getGuest().isActive());
        // A second cancel of the same ticket gets a 404 ApiException, showing the server dropped
        // it.
        assertEquals(404, ((ApiException) cancelAt(ticket).getError()).getStatusCode());
        Cancelled done = Robolectric.buildActivity(Cancelled.class, next).setup().get();
        done.findViewById(R.id.checkin_button).performClick();
        assertTrue(done.isFinishing());
        // Cancelled's Done returns RESULT_OK to the screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    }

    @Test // a cancel the server refuses (the guest is already called in) shows the server's message and keeps the check-in
    public void refusedCancelShowsMessage() throws Exception {
        // Ticket 5001 is recorded without a server check-in; the server answers its cancel with
        // the called-in refusal.
        record(101, 5001, 0);
        CheckInConfirmation a = open(true, null).get();
        confirmCancel(a);
        // The wait is for the support-library AlertDialog, so the platform confirm dialog still
        // being the latest does not end it early.
        ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("You have already been called in. Please see the front desk.", errorShown());
        assertFalse(a.isFinishing());
        assertTrue(app.getGuest().isActive());
        assertTrue(a.findViewById(R.id.button2).isEnabled());
    }

    static CheckInService fake(List<ResultCallback<JSONObject, Long>> polls, List<ResultCallback<JSONObject, Long>> cancels) {
        // Status and cancel requests only store the callback: no request leaves the test, and the
        // test picks each answer and its timing.
        return new CheckInService(null) {
            @Override
            public void requestStatus(long ticket, Map<String, Object> params, ResultCallback<JSONObject, Long> cb) {
                polls.add(cb);
            }

            @Override
            public void requestCancel(long ticket, Map<String, Object> params, ResultCallback<JSONObject, Long> cb) {
                cancels.add(cb);
            }
        };
    }

    @Test // polls at once on a device up for long, then 30 s after the latest answer or a failure, never while paused; a 404 closes only for the current ticket
    public void pollDelayRules() throws Exception {
        // An hour on the looper clock makes the device look long up, so the first poll runs as
        // soon as the screen resumes.
        idle(3600);
        record(101, 77, 5);
        List<ResultCallback<JSONObject, Long>> polls = new ArrayList<>();
        ActivityController<CheckInConfirmation> c = open(false, fake(polls, null));
        CheckInConfirmation a = c.get();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, polls.size());
        // org.json accepts unquoted keys, which keeps these answers short.
        polls.get(0).onResult(new Result<>(new JSONObject("{wait:12,status:0,canMessage:true}"), 77L));
        assertEquals("12 min", waitText(a));
        // No poll at 29 s, one at 30 s: the next poll is exactly 30 s after the answer.
        idle(29);
        assertEquals(1, polls.size());
        idle(1);
        assertEquals(2, polls.size());
        // A 500 failure sets the same 30 s delay as an answer.
        polls.get(1).onResult(new Result<>(new ApiException(500, "busy"), "", 77L));
        idle(29);
        assertEquals(2, polls.size());
        idle(1);
        assertEquals(3, polls.size());
        polls.get(2).onResult(new Result<>(new JSONObject("{wait:7,status:0,canMessage:true}"), 77L));
        // While paused no poll runs even after 60 s; resume polls at once.
        c.pause();
        idle(60);
        assertEquals(3, polls.size());
        c.resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(4, polls.size());
        // The same stored callback is answered twice: a 404 for ticket 76 is ignored, and the same
        // 404 for the current ticket 77 closes the screen.
        polls.get(3).onResult(new Result<>(new ApiException(404, "gone"), "", 76L));
        shadowOf(getMainLooper()).idle();
        assertFalse(a.isFinishing());
        polls.get(3).onResult(new Result<>(new ApiException(404, "gone"), "", 77L));
        shadowOf(getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertFalse(app.getGuest().isActive());
    }

    @Test // cancel answers: the matching ticket or a 404 cancel; a mismatched ticket, a malformed answer or a failure show the generic error
    public void cancelAnswerChecks() throws Exception {
        List<Result<JSONObject, Long>> answers = Arrays.asList(
                new Result<>(new JSONObject("{objectId:{idSnapshot:{id:77}}}"), 77L),
                new Result<>(new ApiException(404, "gone"), "", 77L),
                new Result<>(new JSONObject("{objectId:{idSnapshot:{id:78}}}"), 77L),
                new Result<>(new JSONObject("{id:77}"), 77L),
                new Result<>(new IOException("down"), "", 77L));
        for (int i = 0; i < answers.size(); i++) {
            // Each round records a fresh check-in and opens a new screen, since a successful
            // cancel ends the guest's check-in.
            record(101, 77, 5);
            List<ResultCallback<JSONObject, Long>> cancels = new ArrayList<>();
            CheckInConfirmation a = open(true, fake(new ArrayList<>(), cancels)).get();
            confirmCancel(a);
            cancels.get(0).onResult(answers.get(i));
            shadowOf(getMainLooper()).idle();
            // Only the first two answers, the matching ticket and the 404, finish the screen and
            // end the check-in; the other three leave both as they were.
            assertEquals(i < 2, a.isFinishing());
            assertEquals(i < 2, !app.getGuest().isActive());
            if (i >= 2) {
                assertEquals(a.getString(R.string.Your_request_could_not_be_completed_), errorShown());
            }
        }
    }
}
