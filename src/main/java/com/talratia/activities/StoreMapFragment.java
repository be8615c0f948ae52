/*
 * Draws store pins for a Google map and keeps them in step with the queue state. For each store,
 * updateMarker turns the store and the user's queue entry into a StoreMarker value holding the
 * status, texts, ring color set, wait text and offset direction. It compares that value with the
 * cached one to decide whether the pin must be redrawn. A redraw paints a badge bitmap on a Canvas
 * and adds it as a Marker. For offset stores it also adds a grey leader polyline and a ground
 * overlay at the store's real position. markerMap holds markers by store id, while leaderLines and
 * overlays are separate lists that only clearMarkers empties. density is set in onCreate and
 * multiplies the bitmap size, so drawing needs onCreate to have run first.
 */
package com.talratia.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talratia.NCIApp;
import com.talratia.model.Branding;
import com.talratia.model.MarkerEntry;
import com.talratia.model.OpenHours;
import com.talratia.model.QueueEntry;
import com.talratia.model.Store;
import com.talratia.model.StoreMarker;
import com.talratia.model.AppUtils;
import com.talratia.model.LocationConfig;
import com.talratia.purehealth.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Extends SupportMapFragment, so getMapAsync and the fragment lifecycle come from the Maps
 * library, and getString and getResources come from the fragment.
 */
public class StoreMapFragment extends SupportMapFragment {

    /**
     * resolveStatus picks one of these for each store, and statusColor maps it to a ring color.
     * renderMarkerIcon uses only CHECK_IN and CHECKED_IN.
     */
    public enum MarkerStatus {
        CHECK_IN,
        CHECKED_IN,
        INVITED_IN,
        CLOSED,
        NOT_AVAILABLE,
        PARTNER,
        COMING_SOON,
        DISABLED,
        DISABLED_CLOSED,
        BY_APPT,
        BY_APPT_WALK_IN,
        CLOSING_SOON,
        WAIT_LIST_FULL,
        LUNCH_BREAK,
        VIEW_DETAILS,
        WALK_IN_ONLY
    }

    /**
     * Screen density from the display metrics, set in onCreate. It multiplies the bitmap pixel
     * size, scales the canvas so the drawing code can work in badge units, and is passed to the
     * branding icon lookup.
     */
    private float density;
    /**
     * Keyed by store id, with each entry holding the live Marker and the StoreMarker it was drawn
     * from. updateMarker replaces entries and removeMarker deletes them; clearMarkers leaves this
     * map untouched.
     */
    private LongSparseArray<MarkerEntry> markerMap = new LongSparseArray<>();
    /**
     * The single user-location marker, or null when none is shown or the async add has not yet
     * run.
     */
    private Marker locationMarker;
    /**
     * Camera zoom above which createMarker adds an extra shift that grows with zoom.
     * computeMarkerScale has its own local of the same name, which holds the map's maximum zoom
     * instead.
     */
    double zoomLimit = 15.5d;
    /**
     * Camera zoom below which offset stores are drawn at their own position, with no leader line
     * or overlay.
     */
    double minZoom = 5;

    /**
     * Leader lines added by createMarker. removeMarker and updateMarker remove only the Marker, so
     * these lines stay on the map until clearMarkers.
     */
    List<Polyline> leaderLines = new ArrayList();

    List<GroundOverlay> overlays = new ArrayList();

    /**
     * Returns null for a store id that has no entry in markerMap.
     */
    public Marker getMarker(long locationId) {
        MarkerEntry markerEntry = markerMap.get(locationId);
        if (markerEntry == null) {
            return null;
        } else {
            return markerEntry.marker;
        }
    }

    /**
     * Takes every leader line and ground overlay off the map before emptying both lists. Store
     * markers and the location marker are left in place.
     */
    public void clearMarkers() {
        Iterator<Polyline> it = leaderLines.iterator();
        while (it.hasNext()) {
            it.next().remove();
        }
        leaderLines.clear();
        Iterator<GroundOverlay> it2 = overlays.iterator();
        while (it2.hasNext()) {
            it2.next().remove();
        }
        overlays.clear();
    }

    /**
     * Returns the marker after taking it off the map, or null when the id is unknown. The entry is
     * dropped from markerMap as well.
     */
    public Marker removeMarker(long locationId) {
        MarkerEntry entry = markerMap.get(locationId);
        if (entry != null) {
            markerMap.remove(locationId);
            Marker marker = entry.marker;
            marker.remove();
            return marker;
        }
        return null;
    }

    /**
     * Does nothing when no location marker is shown, and resets the field so a second call is a
     * no-op.
     */
    public void removeLocationMarker() {
        Marker marker = this.locationMarker;
        if (marker != null) {
            marker.remove();
            this.locationMarker = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because drawMarkerBitmap sizes the bitmap by density. Before this runs density
        // is 0, which gives a zero-sized bitmap.
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Reuses the existing marker when the freshly built StoreMarker equals the cached one and the
     * store is not offset. Otherwise it removes the old marker, draws a new one, caches it and
     * sets its title from buildDescription. entry must not be null, because resolveStatus calls
     * methods on it.
     */
    public Marker updateMarker(
            final GoogleMap gm, final Store s,
            final QueueEntry entry, final Context context) {

        final MarkerEntry markerEntry = markerMap.get(s.getStoreId());
        final StoreMarker si = buildStoreInfo(s, entry);
        // With no cached entry needsRedraw returns true, so the early return never sees a null
        // markerEntry.
        if (!needsRedraw(markerEntry, si)) {
            return markerEntry.marker;
        }
        if (markerEntry != null) {
            markerEntry.marker.remove();
        }
        MarkerEntry marker = createMarker(s, gm, si, context);
        // LongSparseArray.append replaces the value when the store id is already present, so the
        // cache keeps one entry per store.
        markerMap.append(s.getStoreId(), marker);
        marker.marker.setTitle(buildDescription(si, s, entry));
        return marker.marker;
    }

    /**
     * The icon comes from the app-wide branding, since getInfoFor gets null. The marker is added
     * only once the map is ready, so locationMarker stays null until the callback runs.
     */
    public void showLocationMarker(LatLng location) {
        removeLocationMarker();
        Branding info = getApp().getInfoFor(null);
        final BitmapDescriptor bitmapDescriptor = info.overrides.getIcon(density);
        getMapAsync(gm -> addLocationMarker(location, bitmapDescriptor, gm));
    }

    private void addLocationMarker(LatLng location, BitmapDescriptor bitmapDescriptor, GoogleMap gm) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        markerOptions.icon(bitmapDescriptor);
        locationMarker = gm.addMarker(markerOptions);
    }

    /**
     * Draws the badge first, then picks the pin position. For a store with a positive
     * offsetDirection at zoom minZoom or more, it moves the pin away from the store and adds a
     * leader line and an origin overlay. These extras go into leaderLines and overlays.
     */
    private MarkerEntry createMarker(Store store, GoogleMap gm, StoreMarker info, Context context) {
        MarkerStatus status = info.kind;
        boolean trayMarker = false;
        Bitmap bitmap = drawMarkerBitmap(store, info.branding, status, info, context);
        LatLng location = info.position;

        // Below minZoom trayMarker is set, which skips the whole offset branch.
        double adjustedZoom = gm.getCameraPosition().zoom;
        if (adjustedZoom < minZoom) {
            trayMarker = true;
        }

        if (info.offsetDirection > 0 && !trayMarker) {
            // The shift follows the camera zoom. For example, at zoom 12 with maximum zoom 21
            // lngShift is 0.0164 and latShift is 0.00328. Zoom 12 lies between 10.5 and 15.5, so
            // neither adjustment below applies.
            double lngShift = computeMarkerScale(gm);
            double latShift = lngShift / 5.0d;

            // Above zoomLimit a term of 0.0001 per zoom level past 15.5 is added. At zoom 17 that
            // is 0.00015. At zoom 19.5 it is 0.0004, divided by 3 twice to about 0.0000444. Past
            // zoom 20 it is halved once more.
            if (adjustedZoom > zoomLimit) {
                double adj = 0.0001d;
                double fac = adjustedZoom;
                double precisefac = Math.abs(fac - zoomLimit) * adj;
                if (adjustedZoom > 18) {
                    precisefac /= 3;
                }
                if (adjustedZoom > 19) {
                    precisefac /= 3;
                }
                if (adjustedZoom > 20) {
                    precisefac /= 2;
                }
                lngShift += precisefac;
                latShift += precisefac / 5;
            } else {
                // Between minZoom and 10.5 both shifts grow by a fifth. At zoom 8 with maximum
                // zoom 21 the longitude shift becomes about 0.0272.
                if (adjustedZoom < 10.5) {
                    lngShift *= 1.2d;
                    latShift *= 1.2d;
                }
            }
            LatLng pinLoc = location;
            double pinLat = pinLoc.latitude;
            pinLat = pinLat + latShift;
            double originLng = pinLoc.longitude;
            double pinLng = originLng;
            // Direction 1 moves the pin to a lower longitude, and any other positive value moves
            // it higher. The latitude always gets latShift added.
            pinLng = pinLng + (info.offsetDirection == 1 ? lngShift * -1 : lngShift);
            location = new LatLng(pinLat, pinLng);

            // leader line from the shifted pin back to the store's own position
            LatLng leaderStart = new LatLng(pinLat, pinLng);
            // pinLat - latShift is the store's own latitude, so the line ends on the store.
            LatLng leaderEnd = new LatLng(pinLat - latShift, originLng);
            // The line is drawn 10 pixels wide in grey with alpha 235. It is kept in leaderLines
            // so clearMarkers can remove it.
            PolylineOptions line = new PolylineOptions();
            line.add(leaderStart, leaderEnd);
            line.width(10);
            line.color(ColorUtils.setAlphaComponent(Color.GRAY, 235));
            Polyline polyline = gm.addPolyline(line);
            leaderLines.add(polyline);

            // The overlay sits on the store's own position. GroundOverlayOptions takes its width
            // and height in meters, so a latShift of 0.00328 gives a width of about 213 m and a
            // height of about 141 m.
            LatLng fuzz = new LatLng(pinLat - latShift, originLng);
            float fuzzRadius = (float) (latShift * 65000f);

            GroundOverlayOptions options = new GroundOverlayOptions();
            options.image(BitmapDescriptorFactory.fromResource(R.drawable.pinoriginaccessory));
            options.anchor(0.5f, 0.5f);
            options.position(fuzz, fuzzRadius, fuzzRadius * 0.66f);
            // zIndex 1 stacks the overlay above ground overlays left at the default z-index of 0.
            options.zIndex(1);
            GroundOverlay overlay = gm.addGroundOverlay(options);

            overlays.add(overlay);
        }

        // location is the shifted pin position for offset stores and the store's own position
        // otherwise.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        Marker marker = gm.addMarker(markerOptions);
        // The StoreMarker is stored with the marker so the next needsRedraw call can compare
        // against it.
        return new MarkerEntry(marker, info);
    }

    /**
     * Returns 1.4 * (L - zoom)^2.5 / zoom^4, where L is map.getMaxZoomLevel(). With L = 21 and zoom 12 this is
     * 1.4 * 243 / 20736 = 0.0164. A zoom above L makes the power of a negative base NaN.
     */
    private double computeMarkerScale(GoogleMap map) {
        double zoom = map.getCameraPosition().zoom;
        double a = 1.4;
        double zoomLimit = map.getMaxZoomLevel();
        double result = 0;

        double b = zoom;
        b = Math.pow(b, 4);

        double a1 = zoomLimit - zoom;
        a1 = Math.pow(a1, 2.5d);

        result = a1 / b * a;
        return result;
    }

    public Bitmap renderMarkerIcon(Store s, QueueEntry entry, Boolean isCheckedIn, int dummyType) {
        // isCheckedIn must not be null, since it is unboxed. The badge gets offset 0, the title on
        // top and the description as its bottom line.
        MarkerStatus status = (isCheckedIn.booleanValue()) ? MarkerStatus.CHECKED_IN : MarkerStatus.CHECK_IN;
        // The app object serves both the per-store branding lookup and the Context used for
        // loading fonts in drawMarkerBitmap.
        NCIApp app = getApp();
        LocationConfig overrides = app.getInfoFor(s).overrides;

        Boolean isByAppt = s.isAppointmentBased();

        String estWaitLabel = getString(R.string.Est__Wait);
        String title = isByAppt.booleanValue()
                ? getString(isCheckedIn.booleanValue() ? R.string.Appt__Time : R.string.Next__Appt_)
                : estWaitLabel;

        String description = getString(isCheckedIn.booleanValue() ? R.string.Checked_In : R.string.Check_In);

        // Appointment stores take their text from formatWaitTime. Other stores get a fixed value
        // for dummyType 0, 1 or 2, and any other dummyType leaves eta empty.
        String eta = isByAppt.booleanValue() ? formatWaitTime(s, entry) : "";
        if (!isByAppt.booleanValue()) {
            switch (dummyType) {
                case 0:
                    eta = "15";
                    break;
                case 1:
                    eta = "18";
                    break;
                case 2:
                    eta = "5";
                    break;
            }
        }
        StoreMarker info = new StoreMarker(s.getLocation(), status, isByAppt, title, description, overrides, eta, 0);
        return drawMarkerBitmap(s, overrides, status, info, app);
    }

    /**
     * Precedence: the checked-in appointment time comes first, then the store's next appointment.
     * Next is the entry's estimated wait for a walk-in store it matches, shown as N/A when negative.
     * Last is the store's own wait text.
     */
    private String formatWaitTime(Store s, QueueEntry entry) {
        // A missing store or entry gives the N/A text before any other branch runs.
        if (s == null || entry == null) {
            return getString(R.string.N_A);
        }

        String str = "";
        // Decides whether the queue entry belongs to this store, which selects between the entry's
        // own times and the store's times.
        boolean isOurStore = entry.matchesStore(s.getStoreId());

        if (isOurStore && s.isAppointmentBased() && entry.getAppointmentTime() != null) {
            if (entry.getAppointmentTime() == null) {
                return getString(R.string.N_A);
            }
            str = AppUtils.formatTime(entry.getAppointmentTime());
        } else if (s.isAppointmentBased() && s.getNextAppointmentTime() != null) {
            str = AppUtils.formatTime(s.getNextAppointmentTime());
        } else if (isOurStore && !s.isAppointmentBased()) {
            if (entry.getEstimatedWait() >= 0) {
                str = "" + entry.getEstimatedWait();
            } else {
                str = getString(R.string.N_A);
            }
        } else {
            str = s.getWaitTimeDisplay();
        }
        return str;
    }

    /**
     * Paints a 107 by 122 unit badge. The canvas is scaled by density, so a density of 2 gives a
     * 214 by 244 pixel bitmap while every coordinate below stays in badge units. It draws in this
     * order: shadow outline, colored ring, white disc, tail, colored band, then the status layout
     * text and the subtitle on the band.
     */
    public Bitmap drawMarkerBitmap(
            Store store, LocationConfig overrides, MarkerStatus status,
            StoreMarker storeMarker, Context ctxt) {

        float densityScale = getDensityScale();
        float scaledWidth = getBadgeWidth() * densityScale;
        float scaledHeight = getBadgeHeight() * densityScale;
        int width = (int) scaledWidth;
        int height = (int) scaledHeight;
        // The width is truncated to an int before the density is applied. This only matters for
        // non-integer badge sizes.
        width = Math.round(width * density);
        height = Math.round(height * density);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(density, density);

        int ringColor = statusColor(overrides, status);
        // The darker shade ends every gradient and fills the tail.
        int ringColorDark = LocationConfig.darkenColor(ringColor, 0.79f);

        // With the constants here, ox is 53.5, oy is 61 - 6.1 = 54.9, and r is 53.5 - 3 - 8 =
        // 42.5.
        float ox = (scaledWidth / 2);
        float oy = (scaledHeight / 2) - (scaledHeight / 20);
        float r = ox - 3 - getTailInset();

        int shadowColor = ringColor;
        float BLUR_RADIUS = 5.0f;
        float X_OFFSET = 3.0f;
        float Y_OFFSET = X_OFFSET;

        // A blurred, semi-transparent black stroke with a shadow in the ring color gives the pin
        // its glow.
        Paint ps = new Paint(Paint.ANTI_ALIAS_FLAG);
        ps.setStyle(Paint.Style.STROKE);
        ps.setStrokeWidth(6.0f);
        ps.setShadowLayer(BLUR_RADIUS, X_OFFSET, Y_OFFSET, shadowColor);
        ps.setColor(ColorUtils.setAlphaComponent(0xff000000, 178));
        ps.setMaskFilter(new BlurMaskFilter(BLUR_RADIUS, BlurMaskFilter.Blur.SOLID));

        // The shadow path joins a short chord, an arc that starts 20° above three o'clock and
        // sweeps 70° clockwise, and a stroke down toward the tail tip.
        Path whitePath = new Path();
        double rot = 0.43633232f; // 25 degrees
        whitePath.moveTo((float) (r * Math.sin(rot)) + ox, oy - (float) (Math.cos(rot) * r));
        rot = 1.2217305f; // 70 degrees
        whitePath.lineTo((float) (Math.sin(rot) * r) + ox, oy - (float) (Math.cos(rot) * r));

        RectF rectf = new RectF(ox - r, oy - r, ox + r, oy + r);
        whitePath.addArc(rectf, -20f, 70.0f);

        rot = 0.6981317f; // 40 degrees
        double tailRot = 2.443461f; // 140 degrees
        whitePath.moveTo((float) Math.sin(rot) * r + ox + 3, oy - (float) Math.cos(tailRot) * r);
        // The stroke ends at y = 122 - 11 = 111, just above the tail point.
        whitePath.lineTo(ox - 3, scaledHeight - 3 - 3 - 5);
        canvas.drawPath(whitePath, ps);

        // The ring gradient runs from the top of the badge down to 122 - 6.1 = 115.9 units, from
        // the ring color to its darker shade.
        Paint pw = new Paint(Paint.ANTI_ALIAS_FLAG);
        pw.setStyle(Paint.Style.STROKE);
        pw.setStrokeWidth(6.0f);
        pw.setShader(new LinearGradient(ox, 0, ox, scaledHeight - (scaledHeight / 20), ringColor, ringColorDark, Shader.TileMode.CLAMP));
        canvas.drawCircle(ox, oy, r, pw);

        pw.setStyle(Paint.Style.FILL);
        pw.setStrokeWidth(6.0f);
        int c1 = Color.parseColor("#ffffff");
        int c2 = Color.parseColor("#bbbbbb");
        pw.setShader(new LinearGradient(ox, 0, ox, scaledHeight - (scaledHeight / 20), c1, c2, Shader.TileMode.CLAMP));
        // The disc is inset by 3 units, so the ring is still visible around it.
        canvas.drawCircle(ox, oy, r - 3.0f, pw);

        // The tail triangle uses the circle point at 140° on the left and its mirror at 40° on the
        // right, both at y ≈ 54.9 + 0.766 × 42.5 ≈ 87.5. Its apex is at (53.5, 122 - 3 - 3.75 =
        // 115.25).
        float zx = (float) (ox - r * Math.sin(tailRot));
        float zy = (float) (oy - Math.cos(tailRot) * r);
        Path pp = new Path();
        pp.moveTo(zx, zy);
        float U_GUTTER = 3.75f;
        pp.lineTo(ox, (float) (scaledHeight - 6.0f / 2.0 - U_GUTTER));
        pp.lineTo((float) (ox + r * Math.sin(rot)), zy);
        pp.close();

        Paint wp = new Paint(Paint.ANTI_ALIAS_FLAG);
        wp.setStyle(Paint.Style.FILL_AND_STROKE);
        wp.setColor(ringColorDark);
        wp.setStrokeJoin(Paint.Join.ROUND);
        // A 9 unit stroke with round joins widens and rounds the triangle, joining it to the ring.
        wp.setStrokeWidth(9.0f);
        canvas.drawPath(pp, wp);

        // The band spans y 76.86 to 100.28 and x 4.5 to 102.5 units. It carries the subtitle text
        // drawn later.
        float rowHeight = 0.21f * scaledHeight;
        float rowY = 0.63f * scaledHeight;

        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
        bp.setStyle(Paint.Style.STROKE);
        bp.setColor(Color.parseColor("#dddddd"));
        bp.setStrokeWidth(1);

        Paint hp = new Paint(Paint.ANTI_ALIAS_FLAG);
        hp.setStyle(Paint.Style.FILL);
        hp.setShader(new LinearGradient(ox, rowY + 0.5f, ox, rowHeight - 2.2f + rowY - 0.5f, ringColor, ringColorDark, Shader.TileMode.MIRROR));
        RectF box = new RectF(3.0f * 3.0f / 2.0f, rowY, scaledWidth - 3.0f * 4.0f / 3.0f - 0.5f, rowHeight - 2.2f + rowY);

        // The layer and clip confine the band fill and its border to the box. restoreToCount in
        // finally returns the canvas to its saved state even if drawing throws.
        int saveLayerCount = canvas.saveLayerAlpha(box, 255, Canvas.ALL_SAVE_FLAG);
        try {
            canvas.clipRect(box);
            canvas.drawRoundRect(box, 2.0f, 2.0f, hp);
            canvas.drawRoundRect(box, 2.0f, 2.0f, bp);
        } finally {
            canvas.restoreToCount(saveLayerCount);
        }

        int textColorDark = Color.parseColor("#494949");
        scaledHeight = getDensityScale() * getBadgeHeight();
        // A wait of -1 or more selects the wait layout, and appointment stores switch to the
        // appointment layout instead. Below -1 only the wrapped name is shown. A wait of exactly
        // -1 shows the wait layout without the MIN label.
        boolean showEta = store.getCurrentEstimatedWaitTime() >= -1;
        boolean showAppt = showEta && storeMarker.appointmentBased;
        if (showAppt)
            showEta = false;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColorDark);
        paint.setTextAlign(Paint.Align.CENTER);

        // The fonts are loaded from ctxt on every draw. ctxt therefore has to be able to resolve
        // the app's font resources.
        Typeface boldFace = ResourcesCompat.getFont(ctxt, R.font.customfontbold);
        Typeface normalFace = ResourcesCompat.getFont(ctxt, R.font.customfontnormal);

        // The wait layout draws an optional MY label for a checked-in user, the EST WAIT label,
        // the large wait text and the MIN label.
        if (showEta) {
            if (status == MarkerStatus.CHECKED_IN) {
                String label = this.getResources().getString(R.string.Map_My).toUpperCase();
                float s = 0.22f * scaledHeight;
                paint.setTextSize(10.0f);
                paint.setTypeface(boldFace);
                // With CENTER alignment, drawFittedText centers the text on rect.left (ox) and
                // uses the width only as a limit. Here that limit is ox / 2 - 2 = 24.75 units.
                this.drawFittedText(canvas, label, new RectF(ox, s, ox / 2 + ox - 2.0f, s), paint);
            }
            String label = this.getResources().getString(R.string.Est__Wait).toUpperCase();
            float ty = (status == MarkerStatus.CHECKED_IN ? 0.29f : 0.27f) * scaledHeight;
            paint.setTextSize(10.0f);
            paint.setTypeface(boldFace);
            // The EST WAIT label may span ox - 2 = 51.5 units, and it moves down slightly when the
            // MY label sits above it.
            this.drawFittedText(canvas, label, new RectF(ox, ty, ox + ox - 2.0f, ty), paint);
            String eta = storeMarker.eta;

            float ey = 0.49f * scaledHeight;
            paint.setTextSize(30.0f);
            paint.setTypeface(normalFace);
            // The wait text is centered at ox - 1.5 and may span ox + 1.5 = 55 units before it is
            // squeezed.
            this.drawFittedText(canvas, eta, new RectF(ox - 1.5f, ey, ox + ox, ey), paint);
            String minLabel = this.getResources().getString(R.string.Min).toUpperCase();
            float my = 0.6f * scaledHeight;
            paint.setTextSize(10.0f);
            paint.setTypeface(boldFace);
            RectF abs = new RectF(ox, my, ox + ox, my);
            // MIN appears only for a real wait of 0 or more, not for -1.
            if (store.getCurrentEstimatedWaitTime() >= 0) {
                drawFittedText(canvas, minLabel, abs, paint);
            }
        } else {
            // The appointment layout shows an optional MY label, then the appointment heading,
            // then the time at size 17 with a limit of 2 × ox = 107 units.
            if (showAppt) {
                if (status == MarkerStatus.CHECKED_IN) {
                    String label = this.getResources().getString(R.string.Map_My).toUpperCase();
                    float s = 0.26f * scaledHeight;
                    paint.setTextSize(10.0f);
                    paint.setTypeface(boldFace);
                    this.drawFittedText(canvas, label, new RectF(ox, s, ox + ox - 2.0f, s), paint);
                }
                String appt = this.getResources().getString(status == MarkerStatus.CHECKED_IN
                        ? R.string.Appt__Time
                        : R.string.Next__Appt_).toUpperCase();
                float unit = (status == MarkerStatus.CHECKED_IN ? 0.34f : 0.32f);
                float ay = unit * scaledHeight;
                paint.setTypeface(boldFace);
                paint.setTextSize(10.0f);
                // The heading width limit is ox + 8 = 61.5 units.
                this.drawFittedText(canvas, appt, new RectF(ox, ay, 8.0f + (ox + ox), ay), paint);
                String eta = storeMarker.eta;
                float ey = scaledHeight * 0.5f;
                paint.setTypeface(normalFace);
                paint.setTextSize(17.0f);
                this.drawFittedText(canvas, eta, new RectF(ox, ey, (ox + ox) * 1.5f, ey), paint);
            } else {
                // The name is wrapped into up to 3 lines, each 122 / 8 = 15.25 units high,
                // starting at y 40.26 with a width of about 62 units.
                String label = storeMarker.name.toUpperCase();
                float s = 0.33f * scaledHeight;
                paint.setTypeface(boldFace);
                paint.setTextSize(11.0f);
                this.drawWrappedText(canvas, label, new RectF(ox, s, (ox + ox) * 1.08f, scaledHeight / 8 + s), 3, paint);
            }
        }

        // White text at y 93.94 lands inside the colored band drawn above.
        float ty2 = scaledHeight * 0.77f;
        Paint pg = new Paint(Paint.ANTI_ALIAS_FLAG);
        pg.setColor(Color.WHITE);
        pg.setTypeface(normalFace);
        pg.setTextSize(16.0f);
        pg.setTextAlign(Paint.Align.CENTER);

        // A subtitle longer than 16 characters is cut at the last space within its first 15
        // characters. For example, "123 Main Street North" counts down from 15 until "123 Main "
        // ends in a space, which trims to "123 Main". With no space, it cuts at 15 characters, and
        // a trailing hyphen is dropped.
        String address = storeMarker.subtitle;
        if (address != null && address.length() > 16) {
            String full = address;
            int offset = 15;
            while (true) {
                if (offset == 0) {
                    // no space to break at, cut at the limit
                    address = full.substring(0, 15);
                    break;
                }
                address = address.substring(0, offset);
                if (address.charAt(address.length() - 1) != ' ') {
                    offset--;
                } else {
                    break;
                }
            }
            address = address.trim();
            if (address.endsWith("-")) {
                address = address.substring(0, address.length() - 1).trim();
            }
        }

        // The subtitle is centered on ox with a width limit of 107 × 1.35 - 53.5 ≈ 91 units.
        this.drawFittedText(canvas, address, new RectF(ox, ty2, (ox + ox) * 1.35f, ty2),
                pg);
        return bitmap;
    }

    /**
     * Each line gets a slot as tall as a, drawn with the slot top as baseline. When there are
     * fewer lines than maxLines, the block moves down by half the unused slots. For example, 2 of
     * 3 lines of 15.25 units start 7.625 lower.
     */
    private void drawLines(Canvas canvas, String[] lines, RectF a, int maxLines, final Paint painter) {
        final float numLines = lines.length;
        float y = a.top;
        final float lh = a.height();
        final float pad = (maxLines - numLines) * lh;
        if (numLines < maxLines) {
            y += pad / 2.0f;
        }
        for (final String l : lines) {
            final float s = y;
            y += lh;
            drawFittedText(canvas, l, new RectF(a.left, s, a.right, y), painter);
        }
    }

    /**
     * Squeezes the text horizontally when it is wider than a. For example, a 33 unit label in a
     * 24.75 unit box gets scale 0.75. The original scale is restored in finally because the same
     * Paint is reused for later text.
     */
    private void drawFittedText(Canvas canvas, String s, RectF a, final Paint painter) {
        float origScaleX = painter.getTextScaleX();
        float w = painter.measureText(s);
        float mdiff = a.width() / w;
        if (mdiff < 1.0f) {
            painter.setTextScaleX(mdiff * origScaleX);
        }
        try {
            canvas.drawText(s, a.left, a.top, painter);
        } finally {
            painter.setTextScaleX(origScaleX);
        }
    }

    /**
     * Returns text unchanged. A single word too wide for the line is therefore squeezed only
     * later, by drawFittedText.
     */
    private String fitText(String text, float width, final Paint painter) {
        return text;
    }

    /**
     * Explicit newlines take precedence over measuring, and lines split that way are not capped at
     * maxLines.
     */
    private void drawWrappedText(Canvas canvas, String t, RectF a, int maxLines, final Paint painter) {
        String[] lines = (t.contains("\n")) ? (t.split("\n")) : wrapText(t, a.width(), maxLines, painter, true);
        this.drawLines(canvas, lines, a, maxLines, painter);
    }

    /**
     * Offset stores are always redrawn, since their shift depends on the current zoom. Others are
     * redrawn only when uncached or when the new StoreMarker differs by equals.
     */
    private boolean needsRedraw(MarkerEntry entry, StoreMarker storeMarker) {
        return storeMarker.offsetDirection > 0 ? true : entry == null || !storeMarker.equals(entry.info);
    }

    /**
     * Greedy wrap that splits on spaces, or on hyphens when there is none. It starts tot at minus
     * one separator so the first word adds no gap. For example, with word widths 30, 25 and 40, a
     * separator of 4 and a limit of 62, the first line takes two words (59) and the third word
     * goes alone. A word wider than the limit fills a line by itself.
     */
    private String[] wrapText(String str, final float maxWidth, int maxLines, final Paint painter, boolean shrink) {

        String sep = str.contains(" ") ? " " : "-";
        String[] words = str.split(sep);
        if (words.length == 1) {
            return words;
        }

        float ww = painter.measureText(sep);
        float t = 0;
        ArrayList<String> outLines = new ArrayList<>();

        int leno = 0, i = 0;
        while (leno < words.length && outLines.size() < maxLines) {
            int lini = i;
            float tot = -ww;
            String w = words[i];
            while (tot + ww + (t = painter.measureText(w)) <= maxWidth && ++i < words.length) {
                tot += ww + t;
                w = words[i];
            }

            if (lini < i) {
                String line = joinWords(words, lini, i, sep);
                outLines.add(line);
            } else {
                w = words[i++];
                w = fitText(w, maxWidth, painter);
                outLines.add(w);
            }
            leno = i;
        }

        // If words remain after maxLines lines, it tries once more with a 10% wider limit. That
        // second pass does not retry, so any words that still do not fit are left out.
        if (shrink && leno < words.length) {
            return wrapText(str, maxWidth * 1.1f, maxLines, painter, false);
        }
        return outLines.toArray(new String[outLines.size()]);
    }

    /**
     * Joins words[lini] through words[i - 1] with sep. It needs lini < i, as the caller
     * guarantees.
     */
    private String joinWords(String[] words, int lini, int i, String sep) {
        StringBuilder sb = new StringBuilder(30);
        String w = words[lini];
        for(;;) {
            sb.append(w);
            lini++;
            if (lini >= i)
                break;
            sb.append(sep);
            w = words[lini];
        }
        return sb.toString();
    }

    /**
     * Reads like "Name, City - Estimated wait 12 minutes", using "minute" only for exactly 1 and
     * "unavailable" for negatives. A matching entry swaps in its estimated wait and adds "Checked in, ".
     * The status text is used only when the wait is below -1.
     */
    public String buildDescription(StoreMarker marker, Store store, QueueEntry entry) {
        String title = store.getName() + ", " + store.getCity() + " - ";
        String status = this.getStatusText(store, entry);
        if (store.getCurrentEstimatedWaitTime() >= -1) {
            int waitTime = store.getCurrentEstimatedWaitTime();
            if (entry.matchesStore(store.getStoreId())) {
                waitTime = entry.getEstimatedWait();
                title = title + "Checked in, ";
            }
            String unit = "minutes";
            if (waitTime == 1) {
                unit = "minute";
            }
            return title + "Estimated wait " +
                    (waitTime >= 0 ? (waitTime + " " + unit) : "unavailable");
        }
        return title + status;
    }

    /**
     * Only works while the fragment is attached, because getActivity returns null otherwise.
     */
    public NCIApp getApp() {
        return (NCIApp) getActivity().getApplication();
    }

    /**
     * Collects everything a redraw depends on, so needsRedraw can compare whole values. The wait
     * text is filled only for a wait of -1 or more, which matches the wait layout in
     * drawMarkerBitmap.
     */
    public StoreMarker buildStoreInfo(Store s, QueueEntry qe) {
        LatLng sl = s.getLocation();
        MarkerStatus status = resolveStatus(s, qe);
        boolean showText = s.isAppointmentBased();
        String title = this.getSubtitle(s, qe);
        String description = this.getStatusText(s, qe);
        Branding info = this.getApp().getInfoFor(s);

        String eta = s.getCurrentEstimatedWaitTime() >= -1 ? formatWaitTime(s, qe) : "";

        int offset = s.getMapIconOffsetDirection();
        return new StoreMarker(sl, status, showText, title, description, info.overrides, eta, offset);
    }

    /**
     * The first matching branch wins, and qe must not be null. A user in this store's queue
     * overrides every store code. An appointment store with no next slot becomes NOT_AVAILABLE
     * before the later codes are checked. For example, a wait of 12 with state flag 0 gives
     * CHECK_IN, while the same wait with flag -7 gives WAIT_LIST_FULL.
     */
    private MarkerStatus resolveStatus(Store s, QueueEntry qe) {
        if (qe.isInvited() && qe.matchesStore(s.getStoreId())) {
            return MarkerStatus.INVITED_IN;
        } else if (qe.matchesStore(s.getStoreId())) {
            return MarkerStatus.CHECKED_IN;
        } else if (s.isCheckInDisabled() && (s.getCurrentEstimatedWaitTime() < 0 || s.getStateFlag() != 0)) {
            return MarkerStatus.DISABLED_CLOSED;
        } else if (s.isCheckInDisabled()) {
            return MarkerStatus.DISABLED;
        } else if (matchesCode(s, -2) || matchesCode(s, -5)) {
            return MarkerStatus.CLOSED;
        } else if (s.isAppointmentBased() && s.getNextAppointmentTime() == null) {
            return MarkerStatus.NOT_AVAILABLE;
        } else if (matchesCode(s, -3)) {
            return MarkerStatus.VIEW_DETAILS;
        } else if (matchesCode(s, -12)) {
            return MarkerStatus.PARTNER;
        } else if (matchesCode(s, -13)) {
            return MarkerStatus.WALK_IN_ONLY;
        } else if (matchesCode(s, -4)) {
            return MarkerStatus.COMING_SOON;
        } else if (matchesCode(s, -11)) {
            return MarkerStatus.BY_APPT;
        } else if (matchesCode(s, -14)) {
            return MarkerStatus.BY_APPT_WALK_IN;
        } else if (matchesCode(s, -7)) {
            return MarkerStatus.WAIT_LIST_FULL;
        } else if (matchesCode(s, -6)) {
            return MarkerStatus.CLOSING_SOON;
        } else if (matchesCode(s, -8)) {
            return MarkerStatus.LUNCH_BREAK;
        } else if (s.isAppointmentBased() || s.getCurrentEstimatedWaitTime() >= 0) {
            if (s.getCurrentEstimatedWaitTime() >= 0 && s.getStateFlag() == 0) {
                return MarkerStatus.CHECK_IN;
            }
            return MarkerStatus.NOT_AVAILABLE;
        } else {
            return MarkerStatus.NOT_AVAILABLE;
        }
    }

    /**
     * A code matches when it equals either the current estimated wait or the state flag.
     */
    private static boolean matchesCode(Store s, int code) {
        if (s.getCurrentEstimatedWaitTime() == code || s.getStateFlag() == code) {
            return true;
        }
        return false;
    }

    /**
     * Shows the ready message only for an invited user in this store's queue; every other case
     * uses the store name.
     */
    public String getSubtitle(Store s, QueueEntry qe) {
        if (qe.isInvited() && qe.matchesStore(s.getStoreId())) {
            return getString(R.string.Map_Were_Ready_For_You);
        }
        return s.getName();
    }

    /**
     * The order differs from resolveStatus. Code -2 yields opening hours text, and the early
     * check-in test comes before -6 and -7. For -6 and -7, branding texts are used ahead of the
     * built-in strings.
     */
    public String getStatusText(Store s, QueueEntry qe) {
        boolean isOurStore = qe.matchesStore(s.getStoreId());

        if (qe.isInvited() && qe.matchesStore(s.getStoreId())) {
            return getString(R.string.Come_On_In);
        } else if (isOurStore) {
            return getString(R.string.Checked_In);
        } else if (matchesCode(s, -2)) {
            return this.getOpeningHoursText(s);
        } else if (matchesCode(s, -5)) {
            return getString(R.string.Closed);
        } else if (matchesCode(s, -3)) {
            return getString(R.string.View_Details);
        } else if (matchesCode(s, -4)) {
            return getString(R.string.Coming_Soon);
        } else if (matchesCode(s, -8)) {
            return getString(R.string.Lunch_Break);
        } else if (matchesCode(s, -11)) {
            return getString(R.string.ByApptOnlyIconText);
        } else if (matchesCode(s, -12)) {
            return getString(R.string.PartnerIconText);
        } else if (matchesCode(s, -13)) {
            return getString(R.string.Walk_In_Only);
        } else if (matchesCode(s, -14)) {
            return getString(R.string.ByApptOrWalkInIconText);
        } else if (s.isCheckInBeforeOpenAllowed() && s.isBeforeOpenSameDay() && s.isCheckInAllowedNow()) {
            return this.getOpeningHoursText(s);
        } else if (matchesCode(s, -6)) {
            return AppUtils.firstNonNull(new String[]{
                    this.getBranding().getClosingSoonText(),
                    getString(R.string.Closing_Soon)});
        } else if (matchesCode(s, -7)) {
            return AppUtils.firstNonNull(new String[]{
                    this.getBranding().getWaitExceedsClosingText(),
                    getString(R.string.Wait_List_Full)});
        } else if (matchesCode(s, -1)) {
            return getString(R.string.Not_Available);
        } else if (s.isCheckInDisabled()) {
            return s.getName();
        } else if (s.isAppointmentBased() && s.getNextAppointmentTime() != null) {
            return getString(R.string.Check_In);
        } else if (!s.isAppointmentBased() && s.getCurrentEstimatedWaitTime() >= 0) {
            return getString(R.string.Check_In);
        }
        return getString(R.string.Not_Available);
    }

    /**
     * Compares the current time with the Date that getOpenTime returns for today. If today is not
     * closed and that time is still ahead, it shows today's opening time; otherwise it searches
     * the following days.
     */
    public String getOpeningHoursText(Store s) {
        GregorianCalendar ct = new GregorianCalendar(Locale.US);
        int today = OpenHours.toJsonDay(ct.get(GregorianCalendar.DAY_OF_WEEK));
        OpenHours todayHours = s.getHoursForDayIndex(today);
        GregorianCalendar gt = new GregorianCalendar(Locale.US);
        gt.setTime(todayHours.getOpenTime());
        if (!todayHours.isClosedAllDay() && ct.before(gt)) {
            return getString(R.string.Opens_at) + " " + todayHours.formatShortTime(todayHours.getOpenTime());
        }
        int index;

        // step through the following days until one is not closed or the week wraps back to today
        for (index = today % 7; ++index != today && s.getHoursForDayIndex(index).isClosedAllDay(); index %= 7) {
        }
        // Only when every day, today included, is closed all day does it return the closed text.
        // Past today's opening time it can name today's own day.
        if (index == today && s.getHoursForDayIndex(index).isClosedAllDay()) {
            return getString(R.string.Closed);
        }
        // The day name comes from nextOpenDayIndex alone.
        String dayName = this.formatDayName(today, index);
        return getString(R.string.Open_on) + " " + dayName + ".";
    }

    /**
     * Uses the app-wide branding, since the lookup gets null instead of a store.
     */
    public Branding getBranding() {
        return getApp().getInfoFor(null);
    }

    private String formatDayName(int currentDayIndex, int nextOpenDayIndex) {
        Locale l = Locale.US;
        GregorianCalendar gc = new GregorianCalendar(l);
        gc.set(GregorianCalendar.DAY_OF_WEEK, OpenHours.toCalendarDay(nextOpenDayIndex));
        // %ta prints the abbreviated weekday in the US locale, such as "Mon".
        String name = String.format(l, "%ta", gc);
        return name;
    }

    /**
     * INVITED_IN shares the checked-in color and DISABLED_CLOSED the disabled color. NOT_AVAILABLE
     * and any other status take notAvailable.
     */
    private int statusColor(LocationConfig ovr, MarkerStatus status) {
        switch (status) {
            case CHECK_IN:
                return ovr.checkIn;
            case INVITED_IN:
                // fall through
            case CHECKED_IN:
                return ovr.checkedIn;
            case CLOSED:
                return ovr.closed;
            case PARTNER:
                return ovr.partner;
            case DISABLED:
                // fall through
            case DISABLED_CLOSED:
                return ovr.disabled;
            case COMING_SOON:
                return ovr.comingSoon;
            case BY_APPT:
                return ovr.byAppointment;
            case BY_APPT_WALK_IN:
                return ovr.byAppointmentWalkIn;
            case CLOSING_SOON:
                return ovr.closingSoon;
            case WAIT_LIST_FULL:
                return ovr.waitlistFull;
            case LUNCH_BREAK:
                return ovr.lunchBreak;
            case WALK_IN_ONLY:
                return ovr.walkInOnly;
            case VIEW_DETAILS:
                return ovr.viewDetails;
            default:
                return ovr.notAvailable;
        }
    }

    /**
     * Inset subtracted from the ring radius to leave room for the tail and shadow.
     */
    private static float getTailInset() {
        return 8.0f;
    }

    /**
     * Multiplies the badge constants and is 1, so badge units equal density-independent pixels.
     */
    private static float getDensityScale() {
        return 1.0f;
    }

    /**
     * Badge size in units, before density is applied.
     */
    private static float getBadgeWidth() {
        return 107.0f;
    }

    private static float getBadgeHeight() {
        return 122.0f;
    }
}
