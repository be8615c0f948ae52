package com.talratia.model;

import android.content.res.ColorStateList;
import android.graphics.Color;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Locale.US keeps these formats in ASCII digits and English AM/PM whatever the device locale
     * is. They format and parse in the device's default time zone, and none of them carries an
     * offset.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final DateFormat dateTimeFormat
            = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final DateFormat timeFormat
            = new SimpleDateFormat("h:mm a", Locale.US);

    public static final Object jsonNull = JSONObject.NULL;

    /**
     * ColorStateList picks the first state set that matches, so the empty set, which matches
     * anything, has to stay last. If it moved up, the pressed, focused and disabled colors would
     * never show.
     */
    public static ColorStateList makeColorStateList(int baseColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        float brightness = hsv[2];
        // Pressed and focused states use 80% of the base color's brightness.
        hsv[2] = brightness * 0.80f;
        // Only the V channel changes, so a fully bright base (V = 1.0) gives a pressed color at V
        // = 0.8 with the same hue and saturation.
        int selectedColor = Color.HSVToColor(hsv);
        // Disabled state is the base color at half opacity.
        int disabledColor = Color.argb((int)(255*0.50f), Color.red(baseColor),
                Color.green(baseColor), Color.blue(baseColor));

        // States: pressed, focused, disabled, default
        return new ColorStateList(new int[][] { { android.R.attr.state_pressed },
                { android.R.attr.state_focused }, { -android.R.attr.state_enabled },
                new int[0]}, new int[] { selectedColor, selectedColor, disabledColor, baseColor });
    }

    public static String capitalize(String text) {
        return text == null || text.length() == 0 ? text :
                text.substring(0,1).toUpperCase(Locale.US) + text.substring(1);
    }

    /**
     * Returns null when every value is null or when no values are passed.
     */
    public static<T> T firstNonNull(T... values) {
        for (T v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    public static Date copyDate(Date value) {
        return value == null ? null : new Date(value.getTime());
    }

    /**
     * True when both are null or the same reference. Otherwise the result is a.equals(b), so
     * equality follows a's equals and need not be symmetric.
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    /** Picks the given key from a JSON object i18n-style. That is, if the
     * parent object contains the locale's language or country substrings
     * as keys, <em>and</em> those descendents have the given key, that value
     * will be returned in preferance to the key's value that exists at the
     * parent's level.
     *
     * @param locale the locale, whose language and country will be consulted
     * @param obj the object that might contain the values
     * @param key the key
     * @return the possibly localized value
     */
    public static Object optLocalized(Locale locale, JSONObject obj, String key) {
        // The parent-level value is the fallback. It is replaced only by a nested value that
        // exists.
        Object ret = obj.opt(key);

        // Country objects are only looked up inside the language object. With
        // {"key":"A","fr":{"key":"B","CA":{"key":"C"}}}, fr_CA gives "C", fr_FR gives "B" and de
        // gives "A". If the language object is missing, the country is never consulted.
        for (String langKey : new String[] { locale.getLanguage(), locale.getCountry() }) {
            JSONObject levelObj = obj.optJSONObject(langKey);
            if (levelObj == null) {
                break;
            } else {
                obj = levelObj;
                if (obj.has(key)) {
                    ret = obj.opt(key);
                }
            }
        }
        // A missing key yields JSONObject.NULL, never Java null.
        return ret == null ? jsonNull : ret;
    }

    private static String formatDate(DateFormat format, Date date) {
        return date == null ? null : format.format(date);
    }

    public static String formatDay(Date date) {
        return formatDate(dateFormat, date);
    }

    public static String formatDateTime(Date date) {
        return formatDate(dateTimeFormat, date);
    }

    public static String formatTime(Date date) {
        return formatDate(timeFormat, date);
    }


    /**
     * The sign is flipped so that zones west of UTC are positive. For example, UTC-5 gives 300,
     * and 240 while daylight time is in effect. Daylight time is always treated as a 60-minute
     * shift.
     */
    public static int getTimeZoneOffsetMinutes() {
        TimeZone tz = TimeZone.getDefault();
        int stdOffsetMilis = tz.getRawOffset();
        int stdOffsetMinutes = -stdOffsetMilis / 60000;
        return tz.inDaylightTime(new Date()) ? stdOffsetMinutes - 60 : stdOffsetMinutes;
    }

    public static boolean isPresent(Object value) {
        // Java null, JSONObject.NULL and the literal string "null" all count as absent.
        return value != null && value != AppUtils.jsonNull && !value.equals("null");
    }

    /**
     * A path such as "a.b.c" returns obj.a.b.c. Every segment must name a JSON object, or
     * JSONException is thrown.
     */
    public static JSONObject getNestedObject(JSONObject obj, String path) throws JSONException {
        while (path.indexOf('.') >= 0) {
            int pos = path.indexOf('.');
            String name = path.substring(0, pos);
            path = path.substring(pos + 1);
            obj = obj.getJSONObject(name);
        }
        return obj.getJSONObject(path);
    }

    /**
     * Returns null on null input or a parse failure. DateFormat.parse accepts a valid leading date
     * and ignores any trailing text.
     */
    public static Date parseDate(DateFormat format, String value) {
        if (format == null || value == null) {
            return null;
        }
        try {
            return format.parse(value);
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Values stay as org.json types (JSONObject, JSONArray, JSONObject.NULL) and are not converted
     * to Java collections.
     */
    public static Map<String,Object> parseJsonMap(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Map<String,Object> ret = new HashMap<>(jsonObject.length());
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            ret.put(key, jsonObject.get(key));
        }
        return ret;
    }

    public static Date parseDay(String value) {
        return parseDate(dateFormat, value);
    }

    public static Date parseDateTime(String value) {
        return parseDate(dateTimeFormat, value);
    }


}
