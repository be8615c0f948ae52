package checkinserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the check-in server (the app's backend). It listens on 127.0.0.1, serves every
 * request com.talratia.services.CheckInService makes from a stores data file (stubs/stores.json),
 * keeps check-ins in memory and computes waits, tickets, statuses, appointment times and the
 * nearby mark from them. Times are local "yyyy-MM-dd'T'HH:mm:ss", as the app reads them.
 * <p>
 * Run: {@code java -cp <class path holding org.json> stubs/checkinserver/CheckInServer.java PORT
 * [DATA]} (PORT 0 picks a free port); it prints the URL it serves. Tests use start/getPort/stop.
 */
public class CheckInServer {
    private static final String[] SERVER_ONLY = {"id", "visitTypes", "employees", "services", "queue"};
    private static final Pattern STORE_PATH = Pattern.compile("/stores/(\\d+)/(\\w+)");
    private static final Pattern CHECKIN_PATH = Pattern.compile("/checkins/(\\d+)(/nearby)?");
    private static final int WAITING = 0, NEARBY = 1, INVITED = 3, SERVING = 4, FINISHED = 5, CANCELLED = 6;
    private static final long MINUTE = 60000;

    /** A check-in: who serves it, and from when to when. */
    private static final class Visit {
        long ticket, storeId, employeeId, readyAt, endAt;
        boolean appointment, nearby, canMessage;
    }

    private final HttpServer server;
    private final JSONObject data;
    private final Map<Long, JSONObject> stores = new LinkedHashMap<>();
    private final Map<Long, Visit> visits = new LinkedHashMap<>();
    private long nextTicket = 5001;
    /** Added to this machine's clock, so that tests can run the stores at a chosen time. */
    public static long clockOffset;
    private PrintStream log;

    private CheckInServer(int port, JSONObject data) throws IOException, JSONException, Failure {
        this.data = data;
        JSONArray list = data.getJSONArray("stores");
        long now = System.currentTimeMillis() + clockOffset;
        for (int i = 0; i < list.length(); i++) {
            JSONObject store = list.getJSONObject(i);
            stores.put(store.getLong("id"), store);
            // guests already waiting when the server starts
            for (int n = store.optInt("queue"); n > 0; n--) {
                addWalkIn(store, 0, primary(store), now, false);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CheckInServer start(int port, File data) throws IOException {
        try {
            return new CheckInServer(port, new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException | Failure e) {
            throw new IOException("bad data file " + data, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CheckInServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/stores.json"));
        server.log = System.out;
        System.out.println("CheckInServer listening on " + server.getUrl());
    }

    /** An error answer: its status code and message. */
    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        int code = 200;
        Object answer;
        try {
            answer = route(method, exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()),
                    read(exchange.getRequestBody()));
        } catch (Failure f) {
            code = f.code;
            answer = message(f.getMessage());
        } catch (JSONException | ParseException | RuntimeException e) {
            code = 400;
            answer = message("Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        if (log != null) {
            log.println(method + " " + exchange.getRequestURI() + " -> " + code);
        }
    }

    private static String message(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    private Object route(String method, String path, Map<String, String> query, String body)
            throws Failure, JSONException, ParseException {
        long now = System.currentTimeMillis() + clockOffset;
        Matcher m;
        if (path.equals("/categories") && method.equals("GET")) {
            JSONObject all = data.getJSONObject("categories"), answer = new JSONObject();
            for (String name : query.get("categories").split(",")) {
                if (all.has(name)) {
                    answer.put(name, all.get(name));
                }
            }
            return answer;
        } else if (path.equals("/stores") && method.equals("GET")) {
            return search(query, now);
        } else if ((m = STORE_PATH.matcher(path)).matches()) {
            JSONObject store = stores.get(Long.parseLong(m.group(1)));
            if (store == null) {
                throw new Failure(404, "Location not found.");
            }
            switch (method + " " + m.group(2)) {
                case "GET employees":
                    JSONArray employees = new JSONArray();
                    for (JSONObject employee : list(store, "employees")) {
                        employees.put(employeeJson(store, employee, now));
                    }
                    return employees;
                case "GET services":
                    JSONArray services = new JSONArray();
                    for (JSONObject service : list(store, "services")) {
                        JSONObject json = new JSONObject().put("objectId", objectId(service.getLong("id")))
                                .put("name", service.getString("name")).put("primary", service.optBoolean("primary"));
                        if (service.has("productInfo")) {
                            json.put("productInfo", service.getJSONObject("productInfo").toString());
                        }
                        services.put(json);
                    }
                    return services;
                case "GET estimates":
                    JSONObject estimates = new JSONObject();
                    for (JSONObject employee : list(store, "employees")) {
                        if (employee.optBoolean("active", true)) {
                            estimates.put(employee.getString("id"), minutes(freeAt(store, employee.getLong("id"), now) - now));
                        }
                    }
                    return estimates;
                case "GET status":
                    JSONObject status = new JSONObject().put("wait", storeWait(store, now));
                    Long next = nextSlot(store, list(store, "employees"), now);
                    return next == null ? status : status.put("appt", format(next));
                case "PUT checkins":
                    return checkIn(store, new JSONObject(body), now);
                case "POST appointments":
                    JSONObject request = new JSONObject(body);
                    List<Long> products = products(store, request.optJSONArray("products"));
                    JSONArray times = new JSONArray();
                    for (long time : freeSlots(store, candidates(store, request.optLong("employee", -1), products),
                            duration(store, products), now, 16)) {
                        times.put(format(time));
                    }
                    return times;
                default:
                    throw new Failure(404, "Not found.");
            }
        } else if ((m = CHECKIN_PATH.matcher(path)).matches()) {
            Visit visit = visits.get(Long.parseLong(m.group(1)));
            if (visit == null || query.containsKey("store") && !query.get("store").equals(String.valueOf(visit.storeId))) {
                throw new Failure(404, "Check-in not found.");
            }
            if (m.group(2) != null) {
                visit.nearby = true;
            } else if (method.equals("DELETE")) {
                if (now >= visit.readyAt) {
                    throw new Failure(409, "You have already been called in. Please see the front desk.");
                }
                visits.remove(visit.ticket);
                moveUp(visit, now);
                return new JSONObject().put("objectId", objectId(visit.ticket)).put("status", CANCELLED);
            } else if (!method.equals("GET")) {
                throw new Failure(404, "Not found.");
            }
            return new JSONObject().put("objectId", objectId(visit.ticket)).put("wait", minutes(visit.readyAt - now))
                    .put("status", status(visit, now)).put("canMessage", visit.canMessage);
        }
        throw new Failure(404, "Not found.");
    }

    /** Stores near the point, or matching the query text, that offer the visit type. */
    private JSONArray search(Map<String, String> query, long now) throws JSONException {
        String text = query.containsKey("q") ? query.get("q").trim().toLowerCase(Locale.US) : "";
        boolean hasPoint = query.containsKey("lat");
        double lat = hasPoint ? Double.parseDouble(query.get("lat")) : 0, lng = hasPoint ? Double.parseDouble(query.get("lng")) : 0;
        String filter = query.get("filter");
        final Map<JSONObject, Double> found = new LinkedHashMap<>();
        for (JSONObject store : stores.values()) {
            if (filter != null && !filter.isEmpty() && !containsIgnoreCase(store.getJSONArray("visitTypes"), filter)) {
                continue;
            }
            double miles = hasPoint ? miles(lat, lng, store.getDouble("latitude"), store.getDouble("longitude")) : 0;
            boolean near = hasPoint && miles <= data.getDouble("searchRadiusMiles");
            boolean matches = false;
            for (String key : new String[]{"name", "city", "zipCode", "street"}) {
                String value = store.getString(key).toLowerCase(Locale.US);
                matches |= !text.isEmpty() && (value.contains(text) || text.contains(value));
            }
            if (near || matches || !hasPoint && text.isEmpty()) {
                found.put(store, miles);
            }
        }
        List<JSONObject> sorted = new ArrayList<>(found.keySet());
        sorted.sort((a, b) -> Double.compare(found.get(a), found.get(b)));
        JSONArray answer = new JSONArray();
        for (JSONObject store : sorted) {
            answer.put(storeJson(store, now).put("proximity", hasPoint ? String.format(Locale.US, "%.1f mi", found.get(store)) : ""));
        }
        return answer;
    }

    /** The store in the shape the app's StoreParser reads, with its live state. */
    private JSONObject storeJson(JSONObject store, long now) throws JSONException {
        JSONObject json = new JSONObject(store.toString());
        for (String key : SERVER_ONLY) {
            json.remove(key);
        }
        long[] open = openInterval(store, now);
        boolean isOpen = open != null && now >= open[0] && now < open[1];
        int wait = storeWait(store, now);
        json.put("objectId", objectId(store.getLong("id")))
                .put("currentEstimatedWaitTime", wait)
                .put("minutesUntilClose", isOpen ? (open[1] - now) / MINUTE : 0)
                .put("minutesAfterOpen", isOpen ? (now - open[0]) / MINUTE : -1)
                .put("beforeOpenSameDay", open != null && now < open[0])
                .put("checkInAllowedNow", wait >= 0 && !store.optBoolean("checkInDisabled"));
        Long next = nextSlot(store, list(store, "employees"), now);
        return next == null ? json : json.put("nextAppointmentTime", format(next));
    }

    private JSONObject employeeJson(JSONObject store, JSONObject employee, long now) throws JSONException {
        JSONObject json = new JSONObject().put("objectId", objectId(employee.getLong("id")))
                .put("firstName", employee.getString("firstName")).put("lastName", employee.getString("lastName"))
                .put("active", employee.optBoolean("active", true)).put("deleted", false)
                .put("checkedIn", openInterval(store, now) != null)
                .put("productIds", employee.getJSONArray("productIds"));
        List<JSONObject> self = new ArrayList<>();
        self.add(employee);
        Long next = nextSlot(store, self, now);
        return next == null ? json : json.put("nextAppointmentTime", format(next));
    }

    /**
     * The wait in minutes for a walk-in now, or a status code: the store's fixed state flag
     * (coming soon -4, closed -5, by appointment -11, ...), closed by its hours -2, closing soon
     * -6, a wait running past closing -7, nobody to serve -1.
     */
    private int storeWait(JSONObject store, long now) throws JSONException {
        if (store.optInt("stateFlag") != 0) {
            return store.optInt("stateFlag");
        }
        long[] open = openInterval(store, now);
        if (open == null || now < open[0] || now >= open[1]) {
            return -2;
        }
        long minutesLeft = (open[1] - now) / MINUTE;
        if (minutesLeft <= store.optInt("minutesUnavailableBeforeClosing")) {
            return -6;
        }
        if (store.optBoolean("appointmentBased")) {
            return 0;
        }
        int wait = -1;
        for (JSONObject employee : list(store, "employees")) {
            if (employee.optBoolean("active", true)) {
                int minutes = minutes(freeAt(store, employee.getLong("id"), now) - now);
                wait = wait < 0 ? minutes : Math.min(wait, minutes);
            }
        }
        return wait > minutesLeft ? -7 : wait;
    }

    private JSONObject checkIn(JSONObject store, JSONObject body, long now) throws Failure, JSONException, ParseException {
        if (store.optBoolean("checkInDisabled")) {
            throw new Failure(409, "Online check-in is not available at this location.");
        }
        // appointments may be booked for later while the store is closed now
        if (store.optBoolean("appointmentBased") ? store.optInt("stateFlag") != 0 : storeWait(store, now) < 0) {
            throw new Failure(409, "This location is not taking check-ins right now.");
        }
        List<Long> products = products(store, body.optJSONArray("products"));
        long requested = body.optLong("requestedEmployee", -1);
        List<JSONObject> candidates = candidates(store, requested, products);
        boolean canMessage = !body.isNull("androidDeviceToken");
        Visit visit;
        if (store.optBoolean("appointmentBased")) {
            if (body.optString("appointmentTime").isEmpty()) {
                throw new Failure(409, "Please choose an appointment time.");
            }
            long time = parse(body.getString("appointmentTime"));
            long duration = duration(store, products);
            visit = null;
            for (JSONObject employee : candidates) {
                List<JSONObject> one = new ArrayList<>();
                one.add(employee);
                if (visit == null && freeSlots(store, one, duration, now, Integer.MAX_VALUE).contains(time)) {
                    visit = add(store, employee.getLong("id"), time, time + duration, true, canMessage);
                }
            }
            if (visit == null) {
                throw new Failure(409, "That appointment time is no longer available.");
            }
        } else {
            visit = addWalkIn(store, requested, products, now, canMessage);
        }
        JSONObject answer = new JSONObject().put("objectId", objectId(visit.ticket))
                .put("estimatedWaitMinutes", minutes(visit.readyAt - now));
        if (visit.appointment) {
            answer.put("appointmentTime", format(visit.readyAt));
        }
        if (requested > 0) {
            answer.put("requestedEmployee", employeeJson(store, candidates.get(0), now));
        }
        return answer;
    }

    /** Queues a walk-in with the requested employee, or whoever offering the services is free first. */
    private Visit addWalkIn(JSONObject store, long requested, List<Long> products, long now, boolean canMessage)
            throws Failure, JSONException {
        JSONObject first = null;
        for (JSONObject employee : candidates(store, requested, products)) {
            if (first == null || freeAt(store, employee.getLong("id"), now) < freeAt(store, first.getLong("id"), now)) {
                first = employee;
            }
        }
        long readyAt = freeAt(store, first.getLong("id"), now);
        return add(store, first.getLong("id"), readyAt, readyAt + duration(store, products), false, canMessage);
    }

    private Visit add(JSONObject store, long employeeId, long readyAt, long endAt, boolean appointment, boolean canMessage)
            throws JSONException {
        Visit visit = new Visit();
        visit.ticket = nextTicket++;
        visit.storeId = store.getLong("id");
        visit.employeeId = employeeId;
        visit.readyAt = readyAt;
        visit.endAt = endAt;
        visit.appointment = appointment;
        visit.canMessage = canMessage;
        visits.put(visit.ticket, visit);
        return visit;
    }

    /** The walk-ins queued for the employee behind a cancelled visit move up into its time. */
    private void moveUp(Visit gone, long now) {
        long free = now;
        for (Visit visit : visits.values()) {
            if (visit.storeId == gone.storeId && visit.employeeId == gone.employeeId && !visit.appointment) {
                if (visit.readyAt > now) {
                    visit.endAt = free + visit.endAt - visit.readyAt;
                    visit.readyAt = free;
                }
                free = Math.max(free, visit.endAt);
            }
        }
    }

    private static int status(Visit visit, long now) {
        if (now < visit.readyAt) {
            return visit.nearby ? NEARBY : WAITING;
        } else if (now < visit.readyAt + 5 * MINUTE) {
            return INVITED;
        }
        return now < visit.endAt ? SERVING : FINISHED;
    }

    /** When the employee is done with the walk-ins queued for them. */
    private long freeAt(JSONObject store, long employeeId, long now) throws JSONException {
        long free = now;
        for (Visit visit : visits.values()) {
            if (visit.storeId == store.getLong("id") && visit.employeeId == employeeId && !visit.appointment) {
                free = Math.max(free, visit.endAt);
            }
        }
        return free;
    }

    /** Active employees offering every product: only the requested one when one is requested. */
    private List<JSONObject> candidates(JSONObject store, long requested, List<Long> products) throws Failure, JSONException {
        List<JSONObject> candidates = new ArrayList<>();
        for (JSONObject employee : list(store, "employees")) {
            boolean offers = true;
            for (long product : products) {
                offers &= contains(employee.getJSONArray("productIds"), product);
            }
            if (employee.optBoolean("active", true) && offers && (requested <= 0 || employee.getLong("id") == requested)) {
                candidates.add(employee);
            }
        }
        if (candidates.isEmpty()) {
            throw new Failure(409, requested > 0 ? "The requested employee does not offer the chosen services."
                    : "No one at this location offers the chosen services.");
        }
        return candidates;
    }

    /** The requested product ids, or the primary service's when none are given. */
    private List<Long> products(JSONObject store, JSONArray requested) throws Failure, JSONException {
        if (requested == null || requested.length() == 0) {
            return primary(store);
        }
        List<Long> products = new ArrayList<>();
        for (int i = 0; i < requested.length(); i++) {
            if (service(store, requested.getLong(i)) == null) {
                throw new Failure(400, "Unknown service " + requested.getLong(i) + ".");
            }
            products.add(requested.getLong(i));
        }
        return products;
    }

    private List<Long> primary(JSONObject store) throws JSONException {
        List<Long> products = new ArrayList<>();
        for (JSONObject service : list(store, "services")) {
            if (service.optBoolean("primary")) {
                products.add(service.getLong("id"));
            }
        }
        return products;
    }

    private JSONObject service(JSONObject store, long id) throws JSONException {
        for (JSONObject service : list(store, "services")) {
            if (service.getLong("id") == id) {
                return service;
            }
        }
        return null;
    }

    /** The services' minutes added up. */
    private long duration(JSONObject store, List<Long> products) throws JSONException {
        long minutes = 0;
        for (long product : products) {
            minutes += service(store, product).getInt("minutes");
        }
        return minutes * MINUTE;
    }

    /** The first free appointment time for the primary service, for appointment-based stores. */
    private Long nextSlot(JSONObject store, List<JSONObject> employees, long now) throws JSONException {
        if (!store.optBoolean("appointmentBased")) {
            return null;
        }
        List<Long> slots = freeSlots(store, employees, duration(store, primary(store)), now, 1);
        return slots.isEmpty() ? null : slots.get(0);
    }

    /**
     * Appointment times in the coming week, a service length apart from each opening, when one of
     * the employees has no appointment overlapping them.
     */
    private List<Long> freeSlots(JSONObject store, List<JSONObject> employees, long duration, long now, int max)
            throws JSONException {
        List<Long> slots = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        for (int d = 0; d < 7 && slots.size() < max; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            long[] open = openInterval(store, day.getTimeInMillis());
            for (long t = open == null ? 0 : open[0]; open != null && t + duration <= open[1] && slots.size() < max; t += duration) {
                boolean free = false;
                for (JSONObject employee : employees) {
                    boolean booked = false;
                    for (Visit visit : visits.values()) {
                        booked |= visit.appointment && visit.employeeId == employee.getLong("id")
                                && visit.readyAt < t + duration && visit.endAt > t;
                    }
                    free |= !booked;
                }
                if (t > now && free) {
                    slots.add(t);
                }
            }
        }
        return slots;
    }

    /** The day's opening and closing times, or null when closed that day (equal times). */
    private static long[] openInterval(JSONObject store, long time) throws JSONException {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        int dayOfWeek = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // 1 is Monday, as the app reads it
        for (JSONObject hours : list(store, "hours")) {
            if (hours.getInt("dayOfWeek") == dayOfWeek) {
                long open = at(day, hours.getString("openTime")), close = at(day, hours.getString("closeTime"));
                return open == close ? null : new long[]{open, close};
            }
        }
        return null;
    }

    /** "17:30:00.000" on the day. */
    private static long at(Calendar day, String time) {
        String[] parts = time.split("[:.]");
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        at.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        at.set(Calendar.SECOND, Integer.parseInt(parts[2]));
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis();
    }

    private static List<JSONObject> list(JSONObject object, String key) throws JSONException {
        JSONArray array = object.optJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static boolean contains(JSONArray array, long value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsIgnoreCase(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject objectId(long id) throws JSONException {
        return new JSONObject().put("idSnapshot", new JSONObject().put("id", id));
    }

    /** Whole minutes, rounded up, never below 0. */
    private static int minutes(long millis) {
        return (int) Math.max(0, (millis + MINUTE - 1) / MINUTE);
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(time);
    }

    private static long parse(String time) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(time).getTime();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
