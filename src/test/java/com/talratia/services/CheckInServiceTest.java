/*
 * Checks how CheckInService reports a failed status request: the callback gets an error Result
 * holding the HTTP status, the server's message, the requested id as continuation and the request
 * line as detail.
 */
package com.talratia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talratia.HttpRunner;
import com.talratia.ServerRule;

import common.base.lib.app.data.Result;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpRunner.class)
public class CheckInServiceTest {
    @Rule public ServerRule rule = new ServerRule();

    // A non-2xx answer arrives as an ApiException with status and server message, continuation kept.
    @Test
    public void errorAnswerBecomesApiException() throws Exception {
        AtomicReference<Result<JSONObject, Long>> answer = new AtomicReference<>();
        // The base URL given here is not the one called, since the last assertion expects the
        // rule's server URL. The callback may run on another thread, so its Result goes into an
        // AtomicReference.
        new CheckInService("http://unused.invalid/").requestStatus(4242, new HashMap<>(), answer::set);
        // Waits until the callback has stored a Result, so the reads below never see null.
        ServerRule.await(() -> answer.get() != null);
        Result<JSONObject, Long> result = answer.get();
        assertTrue(result.isError());
        ApiException error = (ApiException) result.getError();
        assertEquals(404, error.getStatusCode());
        assertEquals("Check-in not found.", error.getMessage());
        assertEquals(Long.valueOf(4242), result.getContinuation());
        assertTrue(result.getErrorDetail().toString().startsWith("GET " + rule.server.getUrl()));
    }
}
