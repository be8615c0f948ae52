/*
 * Keeps the app's process-wide check-in state and persists it in one private SharedPreferences
 * file. initialize loads the guest, search and address-cache state from those preferences once;
 * after that, setters and save methods write changes back, mostly with synchronous commits.
 * saveGuestState and saveSearchState write nothing while PHI is enabled. Geofence methods add or
 * remove a single geofence around the current store through the Play services geofencing client
 * and mirror its status in preference flags. Category branding fetched through a CheckInService is
 * merged into a cached JSON map and turned into Branding objects on the main thread.
 */
package com.talratia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;

import com.base.async.task.result.ResultCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import common.base.lib.app.data.Result;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.talratia.model.AppUtils;
import com.talratia.model.Branding;
import com.talratia.model.Customer;
import com.talratia.model.LocationOption;
import com.talratia.model.QueueEntry;
import com.talratia.model.Store;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.NciFirebaseMessagingService;
import com.talratia.purehealth.R;
import com.talratia.services.CheckInService;
import com.talratia.services.GeofenceBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCIApp extends Application   {

    /**
     * Evaluated once when the class loads, so changing the ResidOverride log level later has no
     * effect until the process restarts.
     */
    private static final boolean verboseResidOverride = Log.isLoggable("ResidOverride", Log.VERBOSE);

    /**
     * Set in the constructor, so getInstance returns null until the platform has created the
     * Application.
     */
    private static NCIApp instance;
    /**
     * Filled by handleInfoMapResult and read by getInfoFor, keyed by category name.
     */
    private Map<String,Branding> categoryInfos = new HashMap<>(1);

    private String reviewedAppVersion;
    private int numCheckIns;
    private Date lastReviewDate;
    /**
     * Kept only in memory, so it starts at 0 in each process and the first fetchIfStale call
     * always fetches.
     */
    private long lastLocationCheckTime;

    public ArrayList<Bitmap> cachedBitmaps;
    private SharedPreferences prefs;

    private String searchQuery;
    private LatLng storeLocation;
    private LatLng fetchPoint;
    private QueueEntry guest;
    private Date appointmentTime;
    private Customer employeeRequest;
    private Store store;
    /**
     * Final and handed out as-is by getProducts; setProducts replaces its contents in place rather
     * than the reference.
     */
    private final Set<LocationOption> products = new HashSet<>();
    private FetchMode fetchMode = FetchMode.MANUAL_ADDRESS;
    private LruCache<String, LatLng> addressCache;
    /**
     * Set by putCachedAddress and cleared by saveAddressCache, so the cache is serialised only
     * after it has changed.
     */
    private boolean addressCacheDirty;
    private boolean initialized = false;

    public boolean infoLoaded = false;

    public String currentVisitType;

    /**
     * The same request id is used for adding and removing, so at most one geofence from this class
     * is registered at a time.
     */
    public static String geofenceId = "com.talratia.geofence";

    public LocatorActivity locatorActivity;


    public NCIApp() {
        instance = this;
    }

    public static boolean hasFineLocationPermission(Context con) {
        return ContextCompat.checkSelfPermission(con, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The cache holds at most 5 entries, since LruCache counts each entry as size 1 by default.
     * Stored data is two parallel JSON arrays: query strings and location bit pairs.
     */
    private void loadAddressCache() {
        addressCache = new LruCache<>(5);
        SharedPreferences prefs = getPrefs();
        String json = prefs.getString("AddressCacheKey", null);
        if (json != null) {
            try {
                JSONObject params = new JSONObject(json);

                JSONArray queries = params.getJSONArray("QueryCacheKey");
                JSONArray locations = params.getJSONArray("LocationCacheKey");
                // When the array lengths differ, the cache stays empty but the stored string is
                // left in place.
                if (queries.length() != locations.length()) return;

                for (int i = 0; i < queries.length(); i++) {
                    String query = queries.getString(i);
                    LatLng location = parseLatLng(locations.getJSONArray(i));
                    addressCache.put(query, location);
                }
            } catch (JSONException e) {
                Log.w("NCIApp", "Lost cache");
                // Unparseable data is removed so the same failure does not repeat on the next
                // start.
                prefs.edit().remove("AddressCacheKey").commit();
            }
        }
    }

    /**
     * Missing keys fall back to defaults: store and invoice ids 0, status WAITING's ordinal, no
     * messaging, no appointment time.
     */
    private void loadGuestState() {
        SharedPreferences prefs = getPrefs();
        guest = new QueueEntry();
        guest.setAttributes(getMapPref("GuestFormValues"));
        guest.setStoreId(prefs.getLong("GuestStoreIdKey", 0));
        guest.setInvoiceId(prefs.getLong("GuestInvoiceKey", 0));
        guest.setStatus(prefs.getInt("GuestStatusKey", QueueEntry.QueueStatus.WAITING.ordinal()));
        guest.setCanMessage(prefs.getBoolean("GuestCanMessageKey", false));
        guest.setAppointmentTime(AppUtils.parseDateTime(prefs.getString("GuestAppointmentTimeKey", null)));
        guest.setEmployeeName( prefs.getString("GuestEmployeeNameKey", null));
        guest.setFilterType(prefs.getString("LastFilterTypeKey", null));
        guest.setCheckInTime( prefs.getLong("CheckInTimeKey", 0));
        // The value read from this key is applied as the location-enabled flag, mirroring what
        // saveGuestState writes under the same key.
        guest.setLocationEnabled( prefs.getBoolean("GuestDidDenyBackgroundKey", false));

        storeLocation = getLatLngPref("GuestStoreLatlngKey",null);
    }

    private void loadSearchState() {
        SharedPreferences prefs = getPrefs();
        searchQuery = prefs.getString("SearchQueryKey", null);
        // The stored string must be a FetchMode constant name; otherwise valueOf throws
        // IllegalArgumentException. With nothing stored, the current default MANUAL_ADDRESS is
        // kept.
        fetchMode = FetchMode.valueOf(prefs.getString("FetchModeKey", fetchMode.toString()));
        fetchPoint = getLatLngPref("FetchPointKey", null);
    }

    /**
     * New keys overwrite cached ones and cached keys missing from results survive. For example,
     * cache {A,B} merged with results {B,C} saves {A, B from results, C}. With no valid cache,
     * results are saved as they are.
     */
    private void mergeCategoryInfo(JSONObject results) {
        JSONObject jsonObject = loadCategoryInfo();
        if (jsonObject == null) {
            saveCategoryInfo(results);
        }
        else {
            copyJsonEntries("InfoMap", results, jsonObject);
            saveCategoryInfo(jsonObject);
        }
    }

    /**
     * Any JSONException is turned into an Error, so a copy failure ends the process instead of
     * saving a half-merged map.
     */
    private void copyJsonEntries(String tag, JSONObject source, JSONObject target) {
        try {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                target.put(key, source.get(key));
            }
        } catch (JSONException e) {
            Log.wtf(tag, "error copying json entries", e);
            throw new Error("error copying json entries", e);
        }
    }

    private void saveCategoryInfo(JSONObject json) {
        getPrefs().edit().putString("CategoryInfo", json.toString()).commit();
    }

    public static NCIApp getInstance() {
        return instance;
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse, so
     * mergeCategoryInfo then replaces it outright.
     */
    private JSONObject loadCategoryInfo() {
        JSONObject output = null;
        String json = getPrefs().getString("CategoryInfo", null);
        if (json != null) {
            try {
                output = new JSONObject(json);
            } catch (JSONException e) {
                Log.d("InfoMap", "cached maps are invalid");
            }
        }
        return output;
    }

    private JSONObject getCategoryJson(String category) {
        JSONObject infoMap = loadCategoryInfo();
        // optJSONObject yields null when the category is absent or is not an object, and
        // handleInfoMapResult skips those categories.
        return infoMap != null ? infoMap.optJSONObject(category) : null;
    }

    /**
     * Created lazily on first use; every preference key in this class lives in the
     * NetCheckInSettings file.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            this.prefs = getSharedPreferences(
                    "NetCheckInSettings", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Does nothing when a geofence is already flagged active or no store is given. The nearby URL
     * is persisted first, so getGeofenceNearbyUrl has it before any geofence event can arrive.
     */
    private void addGeofence(final CheckInService service, final Store store) {

        if(isGeofenceActive()) return;

        if (store == null) return;


        String nearbyUrl = service.getNearbyUrl(getGuest().getInvoiceId(), getGuest().toMap());
        setGeofenceNearbyUrl(nearbyUrl);


        Geofence.Builder builder = new Geofence.Builder();

        // The radius is 100 metres around the store, and the expiry is 360 * 60 * 1000 =
        // 21,600,000 ms. Only entering the region is reported.
        builder
                .setRequestId(geofenceId)
                .setCircularRegion(store.getLocation().latitude, store.getLocation().longitude, 100)

                .setExpirationDuration(360 * 60 * 1000) // 6 hour
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);

        Geofence geofence = builder.build();

        GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();

        // With INITIAL_TRIGGER_ENTER, a device that is already inside the circle when the geofence
        // is added gets an enter event right away.
        requestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        requestBuilder.addGeofence(geofence);

        GeofencingRequest request = requestBuilder
                .build();


        // Request code 0 with FLAG_UPDATE_CURRENT returns the same broadcast PendingIntent on each
        // call, updating its extras instead of creating a new one.
        PendingIntent geofencePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        LocationServices.getGeofencingClient(this).addGeofences(request, geofencePendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.INFO)) {

                    Log.i(GeofenceBroadcastReceiver.TAG, "Geofence added successfully");
                }
                // The flags are set only on success. After a failure they stay as ensureGeofence
                // cleared them, so a later ensureGeofence call tries again.
                setGeofenceActive(true);
                setHadGeofence(true);

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.ERROR)) {

                    Log.e(GeofenceBroadcastReceiver.TAG, "Geofence error adding");
                }


            }
        });


    }

    public Set<LocationOption> getProducts() {
        return products;
    }

    /**
     * When clearLocations is true, the flags are cleared even if the platform removal below is
     * skipped.
     */
    public void removeGeofence(boolean clearLocations) {

        if (clearLocations) clearGeofenceFlags();

        // Removal is attempted only with fine-location permission and only when a geofence was
        // recorded as added.
        if (!hasFineLocationPermission(this) || !hasHadGeofence()) return;

        LocationServices.getGeofencingClient(this).removeGeofences(Arrays.asList(geofenceId)).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.INFO)) {

                    Log.i(GeofenceBroadcastReceiver.TAG, "Geofence removed successfully");
                }
                // hadGeofence is cleared only when removal succeeds, so a failed removal is
                // retried by the next call.
                setHadGeofence(false);

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.ERROR)) {

                    Log.e(GeofenceBroadcastReceiver.TAG, "Geofence error removing");
                }

            }
        });
    }

    public String getSearchLocation() {
        LatLng fetchPoint = getFetchPoint();
        StringBuilder builder;
        if (searchQuery != null && fetchPoint != null) {
            builder = new StringBuilder();
            builder.append(searchQuery).append("@");
        } else if (fetchPoint == null) {
            return null;
        } else {
            builder = new StringBuilder();
        }
        return builder.append(fetchPoint.latitude).append(",").append(fetchPoint.longitude).toString();
    }

    public String getTestUrl() {
        // Reads the _override_ variant of the string when the resources define one; see
        // resolveOverrideResId.
        return getString(resolveOverrideResId(R.string.test_url));
    }

    public Store getStore() {
        return store;
    }

    /**
     * Writes only the stored status; the in-memory guest keeps its own value until it is set
     * separately.
     */
    public void setGuestStatus(int status) {
        getPrefs().edit().putInt("GuestStatusKey", status).commit();
    }
    public LatLng getStoreLocation() {
        return storeLocation;
    }
    public LatLng getFetchPoint() {
        return fetchPoint;
    }

    /**
     * Branding.init must run before getCurrentInfo. The PHI check sets
     * CheckInService.errorDetailWithQuery before any state is loaded. resetIfNewVersion runs last
     * so it sees the stored reviewed version. The initialized flag makes later calls no-ops.
     */
    public synchronized void initialize(Activity activity) {
        if (initialized) {
            return;
        }
        Branding.init(getResources());
        if(getCurrentInfo().isPhiEnabled()) CheckInService.errorDetailWithQuery = false;
        loadGuestState();
        loadSearchState();
        loadAddressCache();
        resetIfNewVersion();

        initialized = true;
    }

    /**
     * True only on Android Q or later with the preference on, fine location granted, the guest's
     * location flag off, and background location not yet granted. Before Q, background access
     * comes with fine location, so false is returned.
     */
    public boolean needsBackgroundLocation(Context con, boolean accuratePref) {
        return accuratePref
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && hasFineLocationPermission(con)
                && !getGuest().isLocationEnabled()
                && ContextCompat.checkSelfPermission(con, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public boolean isPhiEnabled() {
        return getCurrentInfo().isPhiEnabled();
    }

    public boolean isDefaultOrOverridden() {
        // must resolve override for check.
        if (CheckInService.overrideBase == null) {
            SharedPreferences prefs = getPrefs();
            // A null overrideBase is filled from preferences once, so the comparison below sees a
            // value persisted by setOverrideBase in an earlier session.
            CheckInService.overrideBase = prefs.getString("OverrideBaseKey", null);
        }
        boolean isOverridden = getTestUrl().equals(CheckInService.overrideBase);

        // Either an "Unknown" category or an override equal to the test URL sends createService to
        // the test URL.
        return getCurrentInfo().getCategory().equals("Unknown") || isOverridden;
    }

    /**
     * Values are stored as raw IEEE-754 bit patterns in JSON longs, so coordinates round-trip
     * exactly with no decimal formatting loss. Returns null when either element is missing or not
     * a number.
     */
    public LatLng parseLatLng(JSONArray latLngBits) {
        try {
            LatLng latLng = new LatLng(
                    Double.longBitsToDouble(latLngBits.getLong(0)),
                    Double.longBitsToDouble(latLngBits.getLong(1)));
            return latLng;
        } catch (JSONException ex) {
            Log.w("NCIApp", "Bad format: "+latLngBits.toString(), ex);
        }
        return null;
    }

    public JSONArray latLngToJson(LatLng latLng) {
        JSONArray json = new JSONArray();
        json.put(Double.doubleToRawLongBits(latLng.latitude));
        json.put(Double.doubleToRawLongBits(latLng.longitude));
        return json;
    }
    public LatLng getLatLngPref(String prefKey, LatLng defaultValue) {
        SharedPreferences prefs = getPrefs();
        String json = prefs.getString(prefKey, null);
        if (json == null) return defaultValue;

        try {
            LatLng latLng = parseLatLng(new JSONArray(json));
            if (latLng != null) return latLng;
        } catch(JSONException ex) {
            Log.w("NCIApp","Bad format: "+json, ex);
        }
        // A present but unreadable value is deleted, so later reads return the default without
        // logging again.
        SharedPreferences.Editor editor = getPrefs().edit();
        putLatLng(editor, prefKey, null);
        editor.commit();
        return defaultValue;
    }

    public Map<String, Object> getMapPref(String prefKey) {
        // Missing or unparseable JSON yields an immutable empty map.
        return parseMap(getPrefs().getString(prefKey, null), Collections.<String, Object>emptyMap());
    }

    /**
     * A geofence is added only for an invite-enabled store, a guest still WAITING, fine location
     * granted and no active geofence. On Q and later, background location must also be granted.
     */
    public void ensureGeofence(CheckInService service, Store currentStore) {
        if (currentStore==null) return;

        final QueueEntry guest = getGuest();
        boolean isGeofenceNeeded = currentStore.isInviteEnabled()
                && guest.getStatus() == QueueEntry.QueueStatus.WAITING.ordinal()
                && hasFineLocationPermission(this)
                && !isGeofenceActive();

        boolean hasBackground= Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ||ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;


        if(hasBackground && isGeofenceNeeded){

            // Clears the stale nearby URL and received-in-progress flag before the new geofence is
            // built; addGeofence itself skips when the active flag is set.
            clearGeofenceFlags();
            addGeofence(service,currentStore);

        }





    }

    /**
     * Limits info-map fetches to one per 5 * 60 * 1000 = 300,000 ms. The timestamp is updated
     * before the request is sent, so a failed fetch still waits the full interval.
     */
    public void fetchIfStale(CheckInService service) {
        final long NOW = System.currentTimeMillis();
        long elapsed = NOW - lastLocationCheckTime;
        if (elapsed < 5*60*1000) return;

        lastLocationCheckTime = NOW;
        fetchInfoMap(service);
    }

    public CheckInService createService() {

        String baseUrl = isDefaultOrOverridden()?getTestUrl():getBaseUrl();

        return new CheckInService(baseUrl);
    }

    /**
     * The continuation carries the requested category names, because fetchInfoMap passes them as
     * the callback context. Even after an error, branding is rebuilt from whatever category JSON
     * is already cached.
     */
    protected void handleInfoMapResult(Result<JSONObject, List<String>> result) {
        if (result.isError()) {
            Exception error =  result.getError();
            Log.d("InfoMap", "error fetching info map", error);
        } else {                   // Success!
            JSONObject input = result.getValue();
            mergeCategoryInfo(input);
        }

        List<String> categories = result.getContinuation();
        for (String category : categories) {
            JSONObject json = getCategoryJson(category);
            if (json != null) {
                // Each category's Branding is built from its JSON together with the current
                // branding.
                Branding info = new Branding(json, getCurrentInfo());
                categoryInfos.put(category, info);
            }

        }
    }

    public Map<String, Object> getMapFromBundle(Bundle extras, String key, Map<String, Object> defaultMap) {
        return extras != null ? parseMap(extras.getCharSequence(key), defaultMap) : defaultMap;
    }

    public Map<String, Object> parseMap(CharSequence charSequence, Map<String, Object> defaultMap) {
        if (charSequence != null) {
            try {
                return AppUtils.parseJsonMap(charSequence.toString());
            } catch (JSONException e) {
                Log.w("NCIApp", "failed to parse JSON map", e);
            }
        }
        return defaultMap;
    }

    /**
     * Fields are read in order wait, status, canMessage. The first one that fails leaves it and
     * the rest at their defaults: -1, QueueEntry.initialStatus and false. For example, JSON with
     * only "wait" gives that wait, the initial status and no messaging. The values are still
     * applied and saved; the caught exception is returned, or null on full success.
     */
    public JSONException applyGuestJson(JSONObject json) {
        int wait = -1
                , status = QueueEntry.initialStatus;
        boolean canMessage = false;
        JSONException ex = null;
        try {

            wait = json.getInt("wait");
            status = json.getInt("status");
            canMessage = json.getBoolean("canMessage");
        } catch(JSONException jex) {
            ex = jex;
        }
        getGuest().setEstimatedWait(wait);
        getGuest().setStatus(status);
        getGuest().setCanMessage(canMessage);
        saveGuestState();
        return ex;
    }

    /**
     * A stored reviewed version that differs from 2.2.0 resets the check-in count to 0 and clears
     * the version, so review prompting starts over. When nothing is stored, nothing is reset.
     */
    public void resetIfNewVersion() {
        final String currentVersion = "2.2.0";

        // Also caches the stored value in the field that shouldShowReviewPrompt compares against.
        reviewedAppVersion = getReviewedAppVersion();
        if (!currentVersion.equals(reviewedAppVersion)
                && reviewedAppVersion != null) {
            setNumCheckIns(0);
            setReviewedAppVersion(null);
        }

    }

    public String getBaseUrl() {
        return getString(resolveOverrideResId(R.string.base_url));
    }

    public void clearGeofenceFlags() {
        setGeofenceNearbyUrl(null);
        setGeofenceActive(false);
        setGeofenceReceivedInProgress(false);
    }

    /**
     * Reads the guest and employee-request fields directly, so loadGuestState and
     * setEmployeeRequest must have set them; getEmployeeRequest must not return null here. Returns
     * null if any JSON put fails.
     */
    public JSONObject buildRequestJson(boolean updateToken) {

        JSONObject data = new JSONObject();


        try {


            for (Map.Entry<String, Object> attr : guest.getAttributes().entrySet()) {
                data.put(attr.getKey(), attr.getValue());
            }
            // Written after the guest attributes, so an attribute named "source" is overwritten.
            data.put("source", "android");

            Object fcmTokenValue;
            if(updateToken && NciFirebaseMessagingService.fcmToken !=null && !NciFirebaseMessagingService.fcmToken.isEmpty()) {
                fcmTokenValue = NciFirebaseMessagingService.fcmToken;
            }
            else {
                // Without a usable token, or when updateToken is false, the key is sent as JSON
                // null rather than left out.
                fcmTokenValue = JSONObject.NULL;
            }
            data.put("androidDeviceToken", fcmTokenValue);


            ArrayList<Long> productList = new ArrayList<>(products.size());
            for (LocationOption s : products)
                productList.add(s.getId());

            data.put("products", new JSONArray(productList));

            Customer emp = getEmployeeRequest();

            if (emp.getCustomerId() > 0)
                data.put("requestedEmployee", emp.getCustomerId());

            if (getAppointmentTime() != null)
                data.put("appointmentTime", AppUtils.formatDateTime(getAppointmentTime()));

            Locale locale = Locale.getDefault();
            String language = locale.getLanguage().toLowerCase();
            // Only short codes such as "en" are sent; longer language strings are left out.
            if (language != null && !language.isEmpty() && language.length() <= 3) {
                data.put("locale", language);
            }

        } catch (JSONException jEx) {
            jEx.printStackTrace();
            return null;
        }

        return data;
    }
    public LatLng getCachedAddress(String query) {
        return addressCache.get(query);
    }

    public void putCachedAddress(String query, LatLng point) {
        addressCache.put(query, point);
        addressCacheDirty = true;
    }

    public void saveAddressCache() {
        if (addressCacheDirty) {
            // LruCache.snapshot orders entries from least to most recently accessed.
            // loadAddressCache puts them back in that order, so recency survives a restart.
            Map<String, LatLng> map = addressCache.snapshot();
            addressCacheDirty = false;

            JSONArray queries = new JSONArray(), locations = new JSONArray();
            for (Map.Entry<String, LatLng> entry : map.entrySet()) {
                queries.put(entry.getKey());
                locations.put(latLngToJson(entry.getValue()));
            }
            JSONObject params = new JSONObject();
            try {
                params.put("QueryCacheKey", queries);
                params.put("LocationCacheKey", locations);
            } catch (JSONException e) {
                Log.wtf("NCIApp", e);
                throw new Error(e);
            }
            getPrefs().edit().putString("AddressCacheKey", params.toString()).commit();
        }
    }

    public void saveGuestState() {
        // While PHI is enabled, guest state is never written, although initialize still loads
        // whatever was stored earlier.
        if(isPhiEnabled()) return;

        // putString with a null appointment string and putLatLng with a null store location remove
        // those keys.
        SharedPreferences.Editor editor = getPrefs().edit();
        putMap(editor, "GuestFormValues", guest.getAttributes());
        putLatLng(editor, "GuestStoreLatlngKey", getStoreLocation());
        editor.putLong("GuestStoreIdKey", guest.getStoreId())
                .putLong("GuestInvoiceKey", guest.getInvoiceId())
                .putInt("GuestStatusKey", guest.getStatus())
                .putBoolean("GuestCanMessageKey", guest.canMessage())
                .putString("GuestAppointmentTimeKey", AppUtils.formatDateTime(guest.getAppointmentTime()))
                .putString("LastFilterTypeKey", guest.getFilterType())
                .putLong("CheckInTimeKey", guest.getCheckInTime())
                .putBoolean("GuestDidDenyBackgroundKey", guest.isLocationEnabled())
        ;
        editor.commit();
    }
    public void fetchInfoMap(CheckInService service) {

        List<String> categories = Collections.singletonList(getCurrentInfo().getCategory());
        // The service may deliver the result off the main thread. Posting to the main looper keeps
        // handleInfoMapResult, categoryInfos and infoLoaded on the main thread.
        ResultCallback<JSONObject, List<String>> callback = new ResultCallback<JSONObject, List<String>>() {
            @Override
            public void onResult(final Result<JSONObject, List<String>> result) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handleInfoMapResult(result);
                        if (!result.isError()) { // not error
                            infoLoaded = true;
                        }
                    }
                });
            }
        };
        service.requestCategoryInfo(categories, callback, categories);
    }
    public void saveSearchState() {
        // Search state is not persisted while PHI is enabled.
        if(isPhiEnabled()) return;

        SharedPreferences.Editor editor = getPrefs().edit();
        // An empty or null query removes the stored query, and loadSearchState then reads null.
        if (searchQuery != null && searchQuery.length() != 0) {
            editor.putString("SearchQueryKey", searchQuery);
        } else {
            editor.remove("SearchQueryKey");
        }
        editor.putString("FetchModeKey", fetchMode.toString());
        // A null fetch point leaves any previously stored point in place.
        if (fetchPoint != null) {
            putLatLng(editor, "FetchPointKey", fetchPoint);
        }
        editor.commit();
    }

    public void resetGeofenceAndLocator() {


        // In the foreground, with a locator screen and a guest, the geofence is removed through
        // removeGeofence and the screen is refreshed.
        if(NciFirebaseMessagingService.isAppInForeground()&&locatorActivity!=null&&getGuest()!=null){

            removeGeofence(true);

            locatorActivity.refreshLocatorView();

        }else {


            clearGeofenceFlags();

            // Otherwise the flags are cleared and removal is requested without the permission or
            // hadGeofence checks and without result listeners, so hadGeofence stays as it was.
            LocationServices.getGeofencingClient(this).removeGeofences(Arrays.asList(geofenceId));
        }



    }

    public void refreshLocator() {

        if(NciFirebaseMessagingService.isAppInForeground()&&locatorActivity!=null&&getGuest()!=null){

            locatorActivity.refreshLocatorView();
        }
    }

    public void setFetchMode(FetchMode mode) {
        // Preferences are written only when the mode actually changes.
        if (fetchMode != mode) {
            fetchMode = mode;
            saveSearchState();
        }

    }

    public void setGeofenceActive(boolean active) {

        getPrefs().edit().putBoolean("geofenceActiveKey", active).commit();

    }

    public void setGeofenceNearbyUrl(String url) {

        getPrefs().edit().putString("geofenceNearbyUrlKey", url).commit();

    }

    public Branding getCurrentInfo() {
        return Branding.current;
    }

    public Branding getDefaultBranding() {
        return Branding.getDefaults();
    }

    public void setGeofenceReceivedInProgress(boolean active) {

        getPrefs().edit().putBoolean("geofenceReceivedInProgressKey", active).commit();

    }

    public void openMaps(Activity self, Store store) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(
                "com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity"));
        String myLatLng = getSearchLocation();
        String storeLatLng = store.getLocation().latitude + "," + store.getLocation().longitude;
        String storeName = store.getName();
        String storeAddr = store.getSingleLineAddress();
        Uri uri;
        if (myLatLng == null) {
            String q = "geo:0,0?q=" + storeAddr + "(" + storeName + ")@" + storeLatLng;
            uri = Uri.parse(q);
        } else {
            String saddr = "http://maps.google.com/maps?saddr=" + myLatLng;
            String daddr = "&daddr=" + storeAddr + "(" + storeName + ")@" + storeLatLng;
            String rest = "&t=m&view=map";
            uri = Uri.parse(saddr + daddr + rest);
        }
        intent.setData(uri);
        try {
            self.startActivity(intent);
        }
        catch (Exception e) {
            // If the explicit component cannot be started, any activity that handles the same
            // ACTION_VIEW URI is used instead.
            intent.setComponent(null);  // try generic
            self.startActivity(intent);
        }
    }

    public void setHadGeofence(boolean hadGeofence) {

        getPrefs().edit().putBoolean("hadGeofenceKey", hadGeofence).commit();

    }

    public FetchMode getFetchMode() {
        return fetchMode;
    }

    public void setLastReviewDate(Date d) {
        // Compares Date references, so a different Date object with the same time is still
        // written.
        if (d != lastReviewDate) {
            lastReviewDate = d;
            getPrefs().edit().putLong("LastReviewDateKey", d.getTime()).commit();
        }
    }

    public boolean isGeofenceActive() {

        return getPrefs().getBoolean("geofenceActiveKey", false);

    }

    /**
     * Null removes the key; otherwise the value is stored as the JSON bit-pair array from
     * latLngToJson.
     */
    public SharedPreferences.Editor putLatLng(SharedPreferences.Editor editor, String prefKey, LatLng latLng) {
        if (latLng == null) {
            editor.remove(prefKey);
        } else {
            editor.putString(prefKey, latLngToJson(latLng).toString());
        }
        return editor;
    }

    public String getGeofenceNearbyUrl() {
        return getPrefs().getString("geofenceNearbyUrlKey",null);
    }

    public SharedPreferences.Editor putMap(SharedPreferences.Editor editor, String prefKey, Map<String, Object> map) {
        editor.putString(prefKey, new JSONObject(map).toString());
        return editor;
    }

    public boolean isGeofenceReceivedInProgress() {
        return getPrefs().getBoolean("geofenceReceivedInProgressKey", false);

    }

    public void setNumCheckIns(int numCheckIns) {
        // Compared with the stored count, not the field, so an unchanged value causes no write.
        if (numCheckIns != getNumCheckIns()) {
            this.numCheckIns = numCheckIns;
            getPrefs().edit().putInt("NumCheckInsKey", numCheckIns).commit();
        }
    }
    public QueueEntry getGuest() {
        return guest;
    }

    public void setOverrideBase(String base) {
        CheckInService.overrideBase = base;
        // Passing null to putString removes the key, clearing the persisted override.
        getPrefs().edit().putString("OverrideBaseKey", base).commit();
    }
    public boolean hasHadGeofence() {
        return getPrefs().getBoolean("hadGeofenceKey",false);

    }
    public void setSearchQuery(String query) {
        searchQuery = query;
        saveSearchState();
    }
    /**
     * The category comes from the current branding; a Branding cached for it by
     * handleInfoMapResult wins, and otherwise the current branding is returned.
     */
    public Branding getInfoFor(Store store) {
        Branding output = null;
        String category = getCurrentInfo().getCategory();
        if ((output = categoryInfos.get(category)) != null) {
            return output;
        } else {
            return getCurrentInfo();
        }
    }

    public void saveReminders(Map<String, Object> data) {
        SharedPreferences.Editor editor = getPrefs().edit();
        putMap(editor, "Reminders", data);
        // apply writes asynchronously, unlike the commit calls used elsewhere in this class.
        editor.apply();
    }

    public void setReviewedAppVersion(String version) {
        if (!AppUtils.equalsNullSafe(version, this.reviewedAppVersion))  {
            this.reviewedAppVersion = version;
            getPrefs().edit().putString("ReviewedAppVersionKey", version).commit();
        }
    }
    public Date getLastReviewDate() {

        // A missing date reads as 0, the epoch, so the months-since-review check in
        // shouldShowReviewPrompt passes on a first run.
        long msec = getPrefs().getLong("LastReviewDateKey", 0);

        return new Date(msec);
    }

    public void setAppointmentTime(Date d) {
        appointmentTime = AppUtils.copyDate(d);
    }

    public int getNumCheckIns() {

        return getPrefs().getInt("NumCheckInsKey", 0);

    }

    public void setEmployeeRequest(Customer employeeRequest) {
        this.employeeRequest = employeeRequest;
    }
    public void setProducts(Set<LocationOption> options) {
        // Contents are replaced only when the sets differ, so the shared products set is left
        // alone for equal input.
        if (!products.equals(options)) {
            products.clear();
            products.addAll(options);
        }
    }
    public String getSearchQuery() {
        return searchQuery;
    }
    public void setStore(Store s) {
        store = s;
    }
    /**
     * getResourceName returns package:type/entry, for example pkg:string/base_url, which becomes
     * pkg:string/_override_base_url. getIdentifier returns 0 when no such resource exists, and
     * then the original id is returned.
     */
    public int resolveOverrideResId(int resId) {
        String baseName = getResources().getResourceName(resId);
        if (baseName != null) {
            String overrideName = baseName.replaceFirst("/", "/_override_");
            int overrideResId = getResources().getIdentifier(overrideName, null, null);
            if (overrideResId != 0) {
                if (verboseResidOverride) {
                    Log.v("ResidOverride", "Found replacement for " + baseName);
                }
                return overrideResId;
            }
        }

        if (verboseResidOverride) {
            Log.v("ResidOverride", "No replacement found for " + baseName);
        }

        return resId;
    }
    public void setStoreLocation(LatLng storeLocation) {
        this.storeLocation = storeLocation;
    }
    public String getReviewedAppVersion() {
        return getPrefs().getString("ReviewedAppVersionKey", null);
    }
    public void setFetchPoint(LatLng fetchPoint) {
        this.fetchPoint = fetchPoint;
    }
    public Date getAppointmentTime() {
        return appointmentTime;
    }

    /**
     * A month is 2,629,800 s, about 30.44 days, so 4 months is about 121.75 days. The prompt shows
     * only with at least 3 stored check-ins, at least 4 whole months since the last review date,
     * and a reviewed version that is not 2.2.0. reviewedAppVersion is the field resetIfNewVersion
     * loaded, not a fresh read from preferences.
     */
    public boolean shouldShowReviewPrompt() {
        numCheckIns = getNumCheckIns();
        lastReviewDate = getLastReviewDate();
        Date now = new Date();
        final long MSEC_IN_MO = 2629800L*1000;
        long moSinceDate = (now.getTime() - lastReviewDate.getTime())/MSEC_IN_MO;
        return !"2.2.0".equals(reviewedAppVersion)
                && numCheckIns >= 3
                && moSinceDate >= 4;
    }
    public Customer getEmployeeRequest() {
        return employeeRequest;
    }

    /**
     * Each manual mode has an automatic counterpart; toAuto and toManual move between the pairs
     * and leave modes already on that side unchanged.
     */
    public enum FetchMode {
        MANUAL_ADDRESS, MANUAL_LOCATION, AUTO_ADDRESS, AUTO_LOCATION;

        public FetchMode toAuto() {
            switch (this) {
                case MANUAL_ADDRESS:
                    return AUTO_ADDRESS;
                case MANUAL_LOCATION:
                    return AUTO_LOCATION;
                default:
                    return this;
            }
        }

        /**
         * True only for AUTO_ADDRESS and AUTO_LOCATION, the modes that toAuto maps to themselves.
         * For example, MANUAL_LOCATION.toAuto() is AUTO_LOCATION, so it is not auto.
         */
        public boolean isAuto() {
            return this == toAuto();
        }

        public FetchMode toManual() {
            switch (this) {
                case AUTO_ADDRESS:
                    return MANUAL_ADDRESS;
                case AUTO_LOCATION:
                    return MANUAL_LOCATION;
                default:
                    return this;
            }
        }
    }

}
