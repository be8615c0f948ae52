/*
 * Finds stores near a typed address or near the device and draws them as map markers. onCreate
 * restores the saved query and repeats the last search in its manual form. fetch picks where the
 * search point comes from. requestStores records the mode and point in the application and sends
 * the request. showResult runs on the UI thread, drops answers that no longer match that mode and
 * point, then parses the stores and rebuilds the markers. While resumed, the screen registers
 * itself in the application so other code can call refreshLocatorView.
 */
package com.talratia.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talratia.NCIApp;
import com.talratia.model.QueueEntry;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.model.StoreQuery;
import com.talratia.purehealth.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Finds the stores near the address typed or near the device, for the chosen visit type, and
 * shows them on the map. Tapping a store's marker checks in there (or, with an active check-in at
 * that store, opens it to cancel); its info window opens the store's details.
 */
public class LocatorActivity extends BaseActivity {
    /**
     * Request codes that tell the check-in result and the permission answer apart in their
     * callbacks.
     */
    private static final int CHECK_IN_REQUEST = 1;
    private static final int LOCATION_PERMISSION_REQUEST = 2;
    /**
     * Used only when a manual search moves the camera.
     */
    private static final float SEARCH_ZOOM = 12f;

    private StoreMapFragment mapFragment;
    private EditText searchText;
    private TextView statusText;
    /**
     * The stores whose markers are on the map; tapped markers are matched back to stores through
     * this list.
     */
    private List<Store> stores = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locator);
        setTitle(getBranding().getNciTitle());

        searchText = (EditText) findViewById(R.id.locator_search_text);
        statusText = (TextView) findViewById(R.id.locator_status);

        mapFragment = (StoreMapFragment) getSupportFragmentManager().findFragmentById(R.id.locator_map);
        // After a recreation the fragment manager restores the map fragment, so a new one is added
        // only when none is found; commitNow attaches it before getMapAsync below.
        if (mapFragment == null) {
            mapFragment = new StoreMapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.locator_map, mapFragment).commitNow();
        }
        mapFragment.getMapAsync(gm -> {
            gm.setOnMarkerClickListener(this::onMarkerClick);
            gm.setOnInfoWindowClickListener(this::onInfoWindowClick);
        });

        NCIApp app = getApp();
        // The branding's default query is used only while the application has none.
        if (app.getSearchQuery() == null) {
            app.setSearchQuery(getBranding().getDefaultQuery());
        }
        searchText.setText(app.getSearchQuery());
        // Opening the screen repeats the last search the user made.
        fetch(app.getFetchMode().toManual());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared only in onDestroy, so the reference stays while the screen is paused or stopped.
        getApp().locatorActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Another locator may have registered since, so only this instance's own entry is cleared.
        if (getApp().locatorActivity == this) {
            getApp().locatorActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshLocatorView();
    }

    /**
     * Searches again where the last search was, keeping the camera. May be called from any thread.
     */
    public void refreshLocatorView() {
        // The auto form of the mode keeps the camera where it is, since showResult moves it only
        // in manual modes.
        runOnUiThread(() -> fetch(getApp().getFetchMode().toAuto()));
    }

    public void onSearch(View view) {
        dismissKeyboard(view);
        // An empty query is allowed; fetch then sends it without a point.
        getApp().setSearchQuery(searchText.getText().toString().trim());
        fetch(NCIApp.FetchMode.MANUAL_ADDRESS);
    }

    public void onMyLocation(View view) {
        fetch(NCIApp.FetchMode.MANUAL_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (NCIApp.hasFineLocationPermission(this)) {
                // fetch stored the location mode before asking for permission, so retrying the
                // stored mode repeats the same search.
                fetch(getApp().getFetchMode());
            } else {
                statusText.setText(R.string.locator_no_location);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHECK_IN_REQUEST && resultCode == RESULT_OK) {
            refreshLocatorView();
        }
    }

    /**
     * Location modes search around the device's last known location; address modes around the
     * typed address, geocoded once and then taken from the app's address cache. An address that
     * cannot be geocoded is sent without a point.
     */
    private void fetch(NCIApp.FetchMode mode) {
        NCIApp app = getApp();
        app.setFetchMode(mode);
        // Clears any earlier message before the new search reports its own.
        statusText.setText("");

        if (mode == NCIApp.FetchMode.MANUAL_LOCATION || mode == NCIApp.FetchMode.AUTO_LOCATION) {
            if (!NCIApp.hasFineLocationPermission(this)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
                // The search resumes from onRequestPermissionsResult once the user answers.
                return;
            }
            Location location = lastKnownLocation();
            if (location == null) {
                statusText.setText(R.string.locator_no_location);
                return;
            }
            requestStores(null, new LatLng(location.getLatitude(), location.getLongitude()), mode);
            return;
        }

        // Address modes: an empty query goes out without geocoding, a cached query goes out at
        // once on the UI thread, and any other query is geocoded first.
        final String query = app.getSearchQuery();
        if (query == null || query.isEmpty()) {
            requestStores(query, null, mode);
            return;
        }
        LatLng cached = app.getCachedAddress(query);
        if (cached != null) {
            requestStores(query, cached, mode);
        } else {
            // Geocoding blocks, so it runs off the UI thread.
            new Thread(() -> requestStores(query, geocode(query), mode)).start();
        }
    }

    @SuppressWarnings("MissingPermission")
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are asked, and the first one with a location wins, which is not
        // necessarily the newest fix.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    private LatLng geocode(String query) {
        try {
            // Only the first match is used. A failed or empty lookup is not cached, so the next
            // search geocodes the query again.
            List<Address> found = new Geocoder(this).getFromLocationName(query, 1);
            if (found != null && !found.isEmpty()) {
                LatLng point = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
                NCIApp app = getApp();
                app.putCachedAddress(query, point);
                app.saveAddressCache();
                return point;
            }
        } catch (IOException e) {
            Log.w("LocatorActivity", "Geocoding failed for " + query, e);
        }
        return null;
    }

    private void requestStores(String query, LatLng point, NCIApp.FetchMode mode) {
        NCIApp app = getApp();
        // Stored before the request so that showResult can tell whether its answer is still
        // current.
        app.setFetchPoint(point);
        app.saveSearchState();
        // The server knows the visit types by their English names.
        String serviceFilter = app.getInfoFor(null).translateServiceFilter(app.currentVisitType);
        // This may run on the geocoding thread; the answer is always handed to showResult on the
        // UI thread.
        app.createService().fetchStores(query, point, serviceFilter,
                result -> runOnUiThread(() -> showResult(StoreQuery.create(result, query, mode, point))), query);
    }

    /**
     * An answer for a search that another one has replaced is dropped.
     */
    private void showResult(StoreQuery result) {
        // The mode is compared by value and the point by reference. For example, if a location
        // search starts before an address search has been answered, the mode changes and the
        // address answer is ignored.
        if (result.fetchMode != getApp().getFetchMode() || result.location != getApp().getFetchPoint()) {
            return;
        }
        if (result.isError()) {
            logError(result.getError(), result.getErrorDetail(), result.getContinuation());
            statusText.setText(getString(R.string.locator_search_failed, result.getError().getMessage()));
            return;
        }

        List<Store> found;
        try {
            found = new StoreParser().parseStores(result.getValue());
        } catch (ParseException | JSONException e) {
            logError(e, result.getValue(), result.getContinuation());
            statusText.setText(getString(R.string.locator_search_failed, e.getMessage()));
            return;
        }

        // Markers of stores missing from the new answer are removed by id before the list is
        // replaced.
        for (Store old : stores) {
            if (findStore(found, old.getStoreId()) == null) {
                mapFragment.removeMarker(old.getStoreId());
            }
        }
        stores = found;
        statusText.setText(stores.isEmpty() ? getString(R.string.locator_no_stores) : "");

        mapFragment.getMapAsync(gm -> {
            // Auto refreshes and searches with no point leave the camera where the user put it.
            if (!result.fetchMode.isAuto() && result.location != null) {
                gm.moveCamera(CameraUpdateFactory.newLatLngZoom(result.location, SEARCH_ZOOM));
            }
            // Leader lines and overlays are rebuilt with the markers.
            mapFragment.clearMarkers();
            for (Store store : stores) {
                mapFragment.updateMarker(gm, store, getApp().getGuest(), this);
            }
            // The search point gets its own marker; a search without a point takes any earlier one
            // away.
            if (result.location != null) {
                mapFragment.showLocationMarker(result.location);
            } else {
                mapFragment.removeLocationMarker();
            }
        });
    }

    /**
     * Linear scan by id; gives null when no store in the list has that id.
     */
    private static Store findStore(List<Store> list, long storeId) {
        for (Store store : list) {
            if (store.getStoreId() == storeId) {
                return store;
            }
        }
        return null;
    }

    /**
     * Matches by marker identity, so the search point's marker or any other marker gives null.
     */
    private Store storeFor(Marker marker) {
        for (Store store : stores) {
            if (mapFragment.getMarker(store.getStoreId()) == marker) {
                return store;
            }
        }
        return null;
    }

    /**
     * The search point's marker belongs to no store and is left to the map.
     */
    private boolean onMarkerClick(Marker marker) {
        Store store = storeFor(marker);
        if (store == null) {
            return false;
        }
        NCIApp app = getApp();
        // The next screen's BaseActivity.onCreate reads the application's store, so it is set
        // before starting that screen.
        app.setStore(store);
        QueueEntry guest = app.getGuest();
        // A guest with an active check-in at this store gets the confirmation screen in cancel
        // mode instead of a second check-in.
        if (guest.isActive() && guest.matchesStore(store.getStoreId())) {
            Intent intent = new Intent(this, CheckInConfirmation.class);
            intent.putExtra("CancelMode", true);
            startActivity(intent);
        } else {
            app.setStoreLocation(store.getLocation());
            // Started for a result so that a successful check-in triggers refreshLocatorView.
            startActivityForResult(new Intent(this, CheckIn.class), CHECK_IN_REQUEST);
        }
        // Returning false also lets the map do its default marker handling, such as showing the
        // info window.
        return false;
    }

    private void onInfoWindowClick(Marker marker) {
        Store store = storeFor(marker);
        if (store != null) {
            getApp().setStore(store);
            startActivity(new Intent(this, StoreInfo.class));
        }
    }
}
