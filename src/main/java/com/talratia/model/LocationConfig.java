/*
 * Builds one location's display settings, mostly status colours, from a JSON object layered over
 * an optional parent config. Keys named in the JSON's "override" object are added to the parent's
 * override keys. For such a key, the colour, string and HTML resolvers keep an inherited non-null
 * value; otherwise they read the key from "override". Other keys are read from "branding" and fall
 * back to an inherited value when absent. The result also draws and caches a map marker in its
 * check-in colour and can lowercase display text.
 */
package com.talratia.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import core.base.android.common.util.ColorParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class LocationConfig {
	
	public enum TextCase {NORMAL, LOWERCASE};

	public final Integer checkedIn;
	public final Integer checkIn;
	public final Integer partner;
	public final Integer comingSoon;
	public final Integer disabled;
	public final Integer closed;
	public final Integer notAvailable;
	private final Integer primary;
	public final Integer byAppointment;
	public final Integer byAppointmentWalkIn;
	public final Integer closingSoon;
	public final Integer lunchBreak;
	public final Integer viewDetails;
    public final Integer waitlistFull;
    public final Integer walkInOnly;
	public final Integer primaryOrCheckIn;
	public final boolean serviceMultiSelect;
	public final TextCase textCase;

    /**
     * This is either the parent's own set, an immutable empty set, or a new union, and it is only
     * read after construction.
     */
    private final Set<String> overrideKeys;
	private BitmapDescriptor icon;

	/**
	 * Field order matters: partner reads checkIn, and primaryOrCheckIn reads primary and checkIn,
	 * so those must be assigned first. With no parent every colour fallback is null, so colour keys
	 * absent from the JSON stay null; servicemultiselect falls back to false.
	 */
	public LocationConfig(JSONObject json, LocationConfig parent) {
        overrideKeys = mergeOverrides(json, parent);
        Filter<String> overridesFilter = overrideFilter(overrideKeys);
        Lookup<String, String> rootLookup = rootLookup(overridesFilter, json);
        Lookup<String, String> branding = brandingLookup(overridesFilter, json);

		// Resolvers on the root object; their results are not used
        booleanResolver(overridesFilter, rootLookup);
        htmlTextResolver(overridesFilter, rootLookup);
        stringResolver(overridesFilter, rootLookup);

		Merger<String, Boolean, Boolean> boolResolver = booleanResolver(overridesFilter, branding);
		Merger<String, Integer, Integer> intResolver = integerResolver(overridesFilter, branding);

		checkedIn = intResolver.merge("checkedin", parent == null ? null : parent.checkedIn);
		checkIn = intResolver.merge("checkin", parent == null ? null : parent.checkIn);
		// The fallback is this config's checkIn at 60% brightness: a #FF0000 check-in colour gives
		// #990000 when no partner key is set.
		partner = intResolver.merge("partner", parent == null ? null : darkenedColor(checkIn));
		// Most status colours fall back to the parent's notAvailable, not to the parent's field of
		// the same name: a child without "comingsoon" gets its parent's notAvailable colour. Only
		// checkedIn, checkIn, closed, primary and notAvailable inherit their own field.
		comingSoon = intResolver.merge("comingsoon", parent == null ? null : parent.notAvailable);
		disabled = intResolver.merge("disabled", parent == null ? null : parent.notAvailable);
		closed = intResolver.merge("closed", parent == null ? null : parent.closed);
		notAvailable = intResolver.merge("notavailable", parent == null ? null : parent.notAvailable);
		primary = intResolver.merge("primary", parent == null ? null : parent.primary);
		byAppointment = intResolver.merge("byappt", parent == null ? null : parent.notAvailable);
		byAppointmentWalkIn = intResolver.merge("byapptwalkin", parent == null ? null : parent.notAvailable);
		closingSoon = intResolver.merge("closingsoon", parent == null ? null : parent.notAvailable);
		lunchBreak = intResolver.merge("lunchbreak", parent == null ? null : parent.notAvailable);
		viewDetails = intResolver.merge("viewdetails", parent == null ? null : parent.notAvailable);
        waitlistFull = intResolver.merge("waitlistfull", parent == null ? null : parent.notAvailable);
        walkInOnly = intResolver.merge("walkinonly", parent == null ? null : parent.notAvailable);
		// primary wins; when no primary colour resolved, the check-in colour stands in, and both
		// may be null.
		primaryOrCheckIn = primary != null ? primary : checkIn;
		// The fallback is never null here, so unboxing the merged Boolean cannot fail; an override
		// key keeps the inherited flag.
		serviceMultiSelect = boolResolver.merge("servicemultiselect", parent != null ? Boolean.valueOf(parent.serviceMultiSelect) : Boolean.FALSE);
		textCase = textCaseFor(overridesFilter, branding, parent);
	}

	public Integer darkenedColor(Integer color) {
		return color == null ? null : darkenColor(color, 0.6f);
	}

	/**
	 * Scales the RGB channels of a color by the given factor, keeping alpha and clamping at 255.
	 */
	public static int darkenColor(int rgbColor, float darkenFactor) {
		// Each channel is rounded on its own: 0xFF8040C0 at 0.6 gives red 77, green 38 and blue
		// 115, with alpha 255 kept.
		int a = Color.alpha(rgbColor);
		int r = Math.round(Color.red(rgbColor) * darkenFactor);
		int g = Math.round(Color.green(rgbColor) * darkenFactor);
		int b = Math.round(Color.blue(rgbColor) * darkenFactor);
		return Color.argb(a, Math.min(r,255), Math.min(g,255), Math.min(b,255));
	}

	/**
	 * Draws a pin 15 units wide and 21.12 tall, pointed at bottom centre, into a bitmap 30 ×
	 * density pixels wide: at density 2 that is 60 × 84 pixels with the canvas scaled by 4.
	 * checkIn must be non-null, since setColor unboxes it.
	 */
	private Bitmap createMarkerIcon(float density) {
		float width = 30f;
		float unit = width / 15f;
		float height = 21.12f * unit;

		int scaledWidth = Math.round(density * width);
		Bitmap b = Bitmap.createBitmap(scaledWidth, Math.round(density * height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		float scale = scaledWidth / 15f;
		canvas.scale(scale, scale);

		Path path = new Path();
		path.moveTo(7.5f, 21.12f);
		path.cubicTo(7.3038f, 21.12f, 7.1178f, 21.02208f, 7, 20.85568f);
		path.lineTo(1.6122f, 12.82944f);
		path.lineTo(1.4154f, 12.5376f);
		path.cubicTo(0.4896f, 11.1808f, 0, 9.584f, 0, 7.92f);
		path.cubicTo(0, 3.55264f, 3.3642f, 0, 7.5f, 0f);
		path.cubicTo(11.6358f, 0f, 15f, 3.55264f, 15f, 7.92f);
		path.cubicTo(15f, 9.584f, 14.5104f, 11.1808f, 13.5828f, 12.54016f);
		path.lineTo(13.3206f, 12.92416f);
		path.lineTo(8, 20.85568f);
		path.cubicTo(7.8822f, 21.02208f, 7.6962f, 21.12f, 7.5f, 21.12f);
		path.close();

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(checkIn);

		canvas.drawPath(path, paint);

		// The white-to-grey gradient spans y 3.12 to 12.12, exactly the top and bottom of the
		// circle drawn next, and takes the place of the fill colour for it.
		paint.setShader(new LinearGradient(0, 3.12f, 0, 12.12f, 0xFFFFFFFF, ColorParser.parse("#d5d5d5"), Shader.TileMode.CLAMP));
		canvas.drawCircle(7.5f, 7.62f, 4.5f, paint);

		return b;
	}

    interface Lookup<T, V>  {
        V apply(T key);
    }

    interface Merger<T, U, V>  {
        V merge(T key, U value);
    }

    interface Filter<T>  {
        boolean apply(T key);
    }

    public static Merger<String, Boolean, Boolean> booleanResolver(final Filter<String> overridesFilter, final Lookup<String, String> lookup) {
        return new Merger<String, Boolean, Boolean>() {
            @Override
            public Boolean merge(String key, Boolean value) {
                // Unlike the other resolvers, an override key returns the inherited value even
                // when it is null. Otherwise only the exact string "true" gives true, any other
                // present string gives false, and an absent key keeps the inherited value.
                if(overridesFilter.apply(key))
                    return value;

                String s = lookup.apply(key);
                return s == null ? value : "true".equals(s);
            }
        };
    }

    private static Merger<String, Integer, Integer> integerResolver(final Filter<String> overridesFilter, final Lookup<String, String> lookup) {
        return new Merger<String, Integer, Integer>() {
            @Override
            public Integer merge(String key, Integer value) {

                // An override key keeps a non-null inherited colour and ignores this JSON. For
                // example, a red parent checkIn with checkin overridden stays red even if this
                // config's branding says #0000ff. With nothing inherited, the key is read from
                // "override".
                if(overridesFilter.apply(key) && value != null)
                    return value;

                String s = lookup.apply(key);
                if(s == null)
                    return value;

                return ColorParser.parse(s);
            }
        };
    }

    public static Merger<String, String, String> stringResolver(final Filter<String> overridesFilter, final Lookup<String, String> lookup) {
        return new Merger<String, String, String>() {
            @Override
            public String merge(String key, String value) {
                // Same order as integerResolver, but the found string is returned as is.
                if(overridesFilter.apply(key) && value != null)
                    return value;

                String s = lookup.apply(key);
                if(s == null)
                    return value;

                return s;
            }
        };
    }

    public static Merger<String, HtmlText, HtmlText> htmlTextResolver(final Filter<String> overridesFilter, final Lookup<String, String> lookup) {
        return new Merger<String, HtmlText, HtmlText>() {
            @Override
            public HtmlText merge(String key, HtmlText value) {
                // Same order as integerResolver, but the found string is parsed into an HtmlText.
                if(overridesFilter.apply(key) && value != null)
                    return value;

                String s = lookup.apply(key);
                if(s == null)
                    return value;

                return HtmlText.parse(s);
            }
        };
    }

    private static TextCase textCaseFor(Filter<String> overridesFilter, Lookup<String, String> lookup, LocationConfig parent) {
        // An override keeps the parent's case, or NORMAL when there is no parent. Otherwise only
        // "lowercase" in any letter case selects LOWERCASE; a missing or other value gives NORMAL
        // even when the parent was lowercase.
        if(overridesFilter.apply("textoption"))
            return parent == null ? TextCase.NORMAL : parent.textCase;

        String s = lookup.apply("textoption");

        return TextCase.LOWERCASE.toString().equalsIgnoreCase(s) ? TextCase.LOWERCASE : TextCase.NORMAL;
    }

    public static Filter<String> overrideFilter(final Set<String> overrideKeys) {
        return new Filter<String>() {
            @Override
            public boolean apply(String key) {
                return overrideKeys.contains(key);
            }
        };
    }

    public static Set<String> mergeOverrides(JSONObject json, LocationConfig parent) {
        // Only key names are merged here; their values are read later through brandingLookup.
        JSONObject overrides = json.optJSONObject("override");

        Set<String> overrideKeys;

        if(parent == null) {
            if(overrides == null)
                return Collections.emptySet();

            overrideKeys = new HashSet<>(overrides.length());
        }
        else {
            // The parent's set is shared rather than copied when this JSON adds no overrides;
            // otherwise a fresh set is built, so the parent's set is left unchanged.
            if(overrides == null)
                return parent.overrideKeys;

            overrideKeys = new HashSet<>(parent.overrideKeys);
        }

        Iterator<String> keysIter = overrides.keys();
        while(keysIter.hasNext())
            overrideKeys.add(keysIter.next());

        return overrideKeys;
    }

    public static Lookup<String, String> rootLookup(final Filter<String> overridesFilter, final JSONObject json) {
        return new Lookup<String, String>() {
            @Override
            public String apply(String key) {
                // optString with a null default returns null for an absent key, which the
                // resolvers treat as not set.
                return json != null ? json.optString(key, null) : null;
            }
        };
    }

    public static Lookup<String, String> brandingLookup(final Filter<String> overridesFilter, final JSONObject json) {
        return new Lookup<String, String>() {
            @Override
            public String apply(String key) {
                // Overridden keys are read from the "override" object and all others from
                // "branding"; a missing group or key gives null.
                JSONObject group = json.optJSONObject(overridesFilter.apply(key) ? "override" : "branding");
                return group != null ? group.optString(key, null) : null;
            }
        };
    }

	public BitmapDescriptor getIcon(float density) {
		// Density matters only on the first call; later calls return the cached icon whatever
		// density they pass.
		if(icon == null)
			icon = BitmapDescriptorFactory.fromBitmap(createMarkerIcon(density));

		return icon;
	}


	public String toDisplayCase(String s) {
		return s == null || textCase != TextCase.LOWERCASE ? s : s.toLowerCase(Locale.US);
	}
}
