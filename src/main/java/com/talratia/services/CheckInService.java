/*
 * Builds requests for the check-in server and runs them asynchronously. Each public method turns
 * its arguments into a URI through uri, which takes the root from the static baseUrl or else the
 * instance's base. The request then goes to send, which executes it on a shared two-thread daemon
 * pool with one shared HTTP client. send parses a 2xx body as JSON of the expected type and turns
 * any other outcome into an error Result, including parse or cast failures. The callback therefore
 * always runs on a pool thread, never on the caller's thread.
 */
package com.talratia.services;

import android.text.TextUtils;

import com.base.async.task.result.ResultCallback;
import com.google.android.gms.maps.model.LatLng;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import common.base.lib.app.data.Result;

/**
 * Client of the check-in server. Each request runs on a small background pool, and its answer
 * reaches the callback there as a Result carrying the continuation the caller passed. An answer
 * outside 2xx arrives as an ApiException with the server's message, with the request line as the
 * error detail.
 */
public class CheckInService {
    /** Splash's "urlBase" extra. When set, it wins over the URL given to the constructor. */
    public static String baseUrl;
    /** The server chosen on the licence screen; NCIApp keeps it in step with its prefs. */
    public static String overrideBase;
    /**
     * False for PHI brandings: the request line handed on as an error detail (and logged by the
     * callers) then leaves out the query, which carries the guest's form values.
     */
    public static boolean errorDetailWithQuery = true;

    /**
     * One client is shared by every request from every instance and by both pool threads.
     */
    private static final CloseableHttpClient client = HttpClients.createDefault();
    /**
     * Two workers bound how many requests run at once, and further requests wait in the pool's
     * queue. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "CheckInService");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Used only while the static baseUrl is null. It is read at each request, so setting baseUrl
     * later redirects existing instances too.
     */
    private final String base;

    public CheckInService(String baseUrl) {
        this.base = baseUrl;
    }

    public void requestCategoryInfo(List<String> categories, ResultCallback<JSONObject, List<String>> callback, List<String> continuation) {
        // The categories go as one comma-joined parameter, e.g. [a, b] becomes categories=a,b
        // before encoding. An empty list sends an empty value.
        send(new HttpGet(uri("categories", Collections.singletonMap("categories", TextUtils.join(",", categories)))),
                JSONObject.class, callback, continuation);
    }

    /**
     * Stores near the point, or matching the query, offering the service filter (all three may be
     * null).
     */
    public void fetchStores(String query, LatLng point, String serviceFilter, ResultCallback<JSONArray, Object> callback, Object continuation) {
        // The LinkedHashMap keeps the order q, lat, lng, filter in the URL. A null argument adds
        // no parameter, so with all three null the request carries no query.
        Map<String, Object> params = new LinkedHashMap<>();
        if (query != null) {
            params.put("q", query);
        }
        if (point != null) {
            // uri turns these doubles into text with String.valueOf, e.g. 40.5 becomes "40.5".
            params.put("lat", point.latitude);
            params.put("lng", point.longitude);
        }
        if (serviceFilter != null) {
            params.put("filter", serviceFilter);
        }
        send(new HttpGet(uri("stores", params)), JSONArray.class, callback, continuation);
    }

    public void fetchEmployees(long storeId, ResultCallback<JSONArray, Long> callback) {
        // The store id is both in the path and the continuation, so the callback can tell which
        // store an answer belongs to.
        send(new HttpGet(uri("stores/" + storeId + "/employees", null)), JSONArray.class, callback, storeId);
    }

    public void fetchLocationOptions(long storeId, ResultCallback<JSONArray, Long> callback) {
        send(new HttpGet(uri("stores/" + storeId + "/services", null)), JSONArray.class, callback, storeId);
    }

    public void fetchWaitEstimates(long storeId, ResultCallback<JSONObject, Long> callback) {
        send(new HttpGet(uri("stores/" + storeId + "/estimates", null)), JSONObject.class, callback, storeId);
    }

    public void fetchCheckInStatus(long storeId, ResultCallback<JSONObject, Long> callback) {
        send(new HttpGet(uri("stores/" + storeId + "/status", null)), JSONObject.class, callback, storeId);
    }

    /**
     * Returns the request so that the caller can abort it.
     */
    public HttpPut checkIn(long storeId, JSONObject body, ResultCallback<JSONObject, Long> callback) {
        HttpPut request = new HttpPut(uri("stores/" + storeId + "/checkins", null));
        // APPLICATION_JSON sends the body as UTF-8 with an application/json content type.
        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        // send only queues the request, so it is returned before it runs. Aborting it makes
        // execute throw, which reaches the callback as an error Result.
        send(request, JSONObject.class, callback, storeId);
        return request;
    }

    /**
     * The free times for the services with the employee, or with anyone when employeeId is -1.
     * Returns the request so that the caller can abort it.
     */
    public HttpPost fetchAppointmentTimes(long storeId, long employeeId, List<Long> productIds, ResultCallback<JSONArray, Object> callback) {
        HttpPost request = new HttpPost(uri("stores/" + storeId + "/appointments", null));
        Map<String, Object> body = new LinkedHashMap<>();
        // employeeId is sent as it is, so -1 goes literally as the any-employee value.
        body.put("employee", employeeId);
        body.put("products", new JSONArray(productIds));
        // For example, employee -1 with products [3, 7] gives a body holding "employee":-1 and
        // "products":[3,7].
        request.setEntity(new StringEntity(new JSONObject(body).toString(), ContentType.APPLICATION_JSON));
        send(request, JSONArray.class, callback, storeId);
        return request;
    }

    public void requestStatus(long ticket, Map<String, Object> params, ResultCallback<JSONObject, Long> callback) {
        // The ticket is the continuation. The params may be null, and they become query
        // parameters, which errorDetailWithQuery can keep out of the error detail.
        send(new HttpGet(uri("checkins/" + ticket, params)), JSONObject.class, callback, ticket);
    }

    public void requestCancel(long ticket, Map<String, Object> params, ResultCallback<JSONObject, Long> callback) {
        // This is the same URI as requestStatus, but sent with DELETE.
        send(new HttpDelete(uri("checkins/" + ticket, params)), JSONObject.class, callback, ticket);
    }

    /**
     * The URL that marks the guest as nearby when called; no request is made here.
     */
    public String getNearbyUrl(long ticket, Map<String, Object> params) {
        // The same root rule as the requests applies, so the URL follows baseUrl as it is at the
        // moment of the call.
        return uri("checkins/" + ticket + "/nearby", params).toString();
    }

    private URI uri(String path, Map<String, ?> params) {
        String root = baseUrl != null ? baseUrl : base;
        try {
            URIBuilder builder = new URIBuilder((root.endsWith("/") ? root : root + "/") + path);
            if (params != null) {
                for (Map.Entry<String, ?> param : params.entrySet()) {
                    // String.valueOf turns a null value into the text "null" instead of leaving
                    // the parameter out.
                    builder.addParameter(param.getKey(), String.valueOf(param.getValue()));
                }
            }
            return builder.build();
        } catch (URISyntaxException e) {
            // A malformed root fails unchecked on the calling thread, before anything is queued.
            throw new IllegalArgumentException(e);
        }
    }

    private static <V, C> void send(final HttpRequestBase request, final Class<V> type,
                                    final ResultCallback<V, C> callback, final C continuation) {
        executor.execute(() -> {
            // The detail comes from the request as built. Without the query it is the method and
            // path, e.g. "GET /api/checkins/12".
            String detail = errorDetailWithQuery ? request.getRequestLine().toString()
                    : request.getMethod() + " " + request.getURI().getPath();
            Result<V, C> result;
            // try-with-resources closes the response even when the status check throws.
            try (CloseableHttpResponse response = client.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status check, so an error body can supply the
                // message.
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                // Integer division keeps only the status class: 204 / 100 = 2 passes, while 304 /
                // 100 = 3 fails.
                if (status / 100 != 2) {
                    throw new ApiException(status, messageOf(body, response.getStatusLine().getReasonPhrase()));
                }
                // nextValue picks the JSON type from the body's first character, and type.cast
                // throws when that type is not the expected one, e.g. an array where an object was
                // expected. An empty 2xx body makes nextValue throw. Both cases end in the catch
                // below.
                result = new Result<>(type.cast(new JSONTokener(body).nextValue()), continuation);
            } catch (Exception e) {
                // Every failure, whether network, status, parse or cast, becomes an error Result
                // with the same detail and continuation.
                result = new Result<>(e, detail, continuation);
            }
            // This runs on the pool thread after the response is closed, so any UI work has to be
            // posted to the main thread.
            callback.onResult(result);
        });
    }

    /**
     * The "message" of a JSON error body, or the status line's reason when there is none.
     */
    private static String messageOf(String body, String reason) {
        try {
            // optString falls back to the reason when the key is missing. A body that is not a
            // JSON object, such as HTML or an empty body, throws and also yields the reason.
            return new JSONObject(body).optString("message", reason);
        } catch (JSONException e) {
            return reason;
        }
    }
}
