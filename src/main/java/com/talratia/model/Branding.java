/*
 * Resolves app text, templates and flags from a two-level JSON branding chain: init loads a
 * defaults level from one raw file and a current level whose parent is the defaults. Most lookups
 * start in the receiving level's JSON and fall back to the parent when a key is missing. Localized
 * keys go through AppUtils.optLocalized and are cached per locale, while unlocalized ones are
 * cached in one map per instance. Converters turn the raw string into a String, Boolean or
 * HtmlText, and many message getters fall back to Android string resources when neither level
 * supplies a value. init must run before current or getDefaults is used.
 */
package com.talratia.model;

import android.content.res.Resources;

import com.talratia.NCIApp;
import com.talratia.purehealth.R;

import commons.android.resource.io.util.RawResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Branding {
    /**
     * Assigned by init and null before init runs.
     */
    public static Branding current;
    private static Branding defaults;

    /**
     * Turns a raw string from the JSON into the typed value callers receive; the converted result
     * is what gets cached, so a found value is converted once per cache entry.
     */
    interface Converter<T,V> {
        V apply(T input);
    }

    private static final Converter<String, String> stringConverter = new Converter<String, String>() {
        @Override
        public String apply(String input) {
            return input;
        }
    };

    /**
     * Only the exact, case-sensitive string "true" yields true; "TRUE", "1" or any other text
     * yields false.
     */
    private static final Converter<String, Boolean> boolConverter = new Converter<String, Boolean>() {
        @Override
        public Boolean apply(String input) {
            return "true".equals(input);
        }
    };

    private static final Converter<String, HtmlText> templateConverter = new Converter<String, HtmlText>() {
        @Override
        public HtmlText apply(String input) {
            return HtmlText.parse(input);
        }
    };

    /**
     * Cache for findTyped, keyed by the key alone: the first call for a key fixes its value,
     * whichever excludeBranding flag and converter that call used. Misses are stored as
     * AppUtils.jsonNull, so a missing key is never looked up twice.
     */
    private final Map<String, Object> valueCache = new HashMap<>();
    /**
     * Per-locale caches for getLocalized, keyed by Locale.toString(), e.g. "en_US"; each maps a
     * key to its converted value or array.
     */
    private final Map<String, Map<String, Object>> localeCache = new HashMap<>();
    private final JSONObject json;
    private final Branding parent;

    public LocationConfig overrides;

    public Branding(JSONObject json, Branding parent) {
        this.json = json;
        this.parent = parent;

        // Builds a LocationConfig from the same JSON, chained to the parent's overrides the same
        // way this level is chained to its parent; the defaults level passes null.
        this.overrides = new LocationConfig(json, parent == null ? null : parent.overrides);
    }

    private String getResourceString(int resId) {
        return NCIApp.getInstance().getResources().getString(resId);
    }

    /**
     * Looks up an unlocalized value through findOverrideValue when excludeBranding is set,
     * otherwise through findJsonValue, then converts it and caches it in valueCache. A found value
     * must be a String, since it is cast before conversion.
     */
    private <T> T findTyped(String key, boolean excludeBranding, Converter<String, T> converter) {
        Object v = valueCache.get(key);
        if (v == null) {
            final Object o;
            if (excludeBranding) {
                o = findOverrideValue(key, false);
            } else {
                o = findJsonValue(key);
            }
            // The sentinel is stored as it is rather than converted, so a miss is cached and
            // converters never receive it.
            v = o == AppUtils.jsonNull ? AppUtils.jsonNull : converter.apply((String) o);
            valueCache.put(key, v);
        }
        // A cached miss comes back as null; the unchecked cast relies on every caller for a key
        // asking for the same type as the first call did.
        return v == AppUtils.jsonNull ? null : (T) v;
    }

    /**
     * The level init builds from the default branding file: current's parent.
     */
    public static Branding getDefaults() {
        return defaults;
    }

    /**
     * Order matters: defaults must exist before current is built, because the child constructor
     * reads parent.overrides. Both failures are rethrown as Error rather than checked exceptions,
     * so callers of init need no handler.
     */
    public static void init(Resources resources) {
        try {
            String src = RawResources.readString(resources, R.raw.defaultbranding);
            defaults = new Branding(new JSONObject(src), null);

            src = RawResources.readString(resources, R.raw.branding);
            Branding.current = new Branding(new JSONObject(src), defaults);
        } catch (IOException e) {
            throw new Error("Unable to read required data file", e);
        } catch (JSONException e) {
            throw new Error("Unable to parse required data file", e);
        }
    }
    
    /**
     * Asks AppUtils.optLocalized at this level and, when that finds nothing (null or the
     * sentinel), recurses into the parent; a miss at every level comes back as AppUtils.jsonNull.
     */
    private Object findValue(Locale locale, String key) {
        Object o = AppUtils.optLocalized(locale, json, key);
        if ((o == null || o == AppUtils.jsonNull) && parent != null) {
            o = parent.findValue(locale, key);
        }

        return o == null ? AppUtils.jsonNull : o;
    }

    /**
     * Asks the parent first, so an ancestor's "override" entry wins over this level's. Ancestors
     * are called with acceptStock true, which limits them to their "override" object; only the
     * receiving level, called with false, also consults its own "branding" object. Example:
     * current asks defaults, which returns its override if present; otherwise current checks its
     * own override, then its branding.
     */
    private Object findOverrideValue(String key, boolean acceptStock) {
        if (parent != null) {
            Object found = parent.findOverrideValue(key, true);
            if (found != AppUtils.jsonNull) {
                return found;
            }
        }

        JSONObject obj = json.optJSONObject("override");
        // has() makes a present key end the search even when optString yields null; that null
        // becomes the sentinel instead of falling through to "branding".
        if (obj != null && obj.has(key)) {
            Object found = obj.optString(key, null);
            if (found == null) {
                return AppUtils.jsonNull;
            }
            return found;
        }
        if (!acceptStock) {
            obj = json.optJSONObject("branding");
            if (obj != null && obj.has(key)) {
                Object found = obj.optString(key, null);
                if (found == null) {
                    return AppUtils.jsonNull;
                }
                return found;
            }
        }
        return AppUtils.jsonNull;
    }

    private Object findJsonValue(String key) {
        Object o = json.opt(key);

        // Only an absent key (opt returning null) falls through to the parent; any value present
        // at this level, even a JSON null, ends the search here.
        if (o == null && parent != null) {
            o = parent.findJsonValue(key);
        }

        return o == null ? AppUtils.jsonNull : o;
    }

    private boolean getBoolean(String key, boolean excludeBranding) {
        Boolean b = findTyped(key, excludeBranding, boolConverter);
        return b == null ? false : b;
    }

    /**
     * Creates and registers an empty map on the first use of a locale, so the returned map is the
     * live cache that getLocalized fills.
     */
    private Map<String, Object> getLocaleMap(Locale locale) {
        final String key = locale.toString();
        Map<String, Object> map = localeCache.get(key);
        if (map == null) {
            map = new HashMap<>();
            localeCache.put(key, map);
        }
        return map;
    }

    private String getStringOr(String key, String dflt) {
        String v = getConverted(key, stringConverter);
        return v == null ? dflt : v;
    }

    private <T> T getConverted(String key, Converter<String, T> converter) {
        return getLocalized(key, converter, null);
    }

    /**
     * A null locale means Locale.getDefault(), read on every call, so a change of default locale
     * switches to a different cache map.
     */
    private <T> T getLocalized(String key, Converter<String, T> converter, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        Map<String, Object> m = getLocaleMap(locale);
        Object v = m.get(key);
        // Unlike findTyped, a cached miss is looked up again on every call, so only hits are
        // effectively cached here.
        if (v == null || v == AppUtils.jsonNull) {
            final Object o = findValue(locale, key);
            // Arrays bypass the converter and are cached as JSONArray, which is why
            // getServiceFilters can pass a null converter; every non-array value must be a String.
            if (o instanceof JSONArray) {
                v = o;
            } else {
                v = o == AppUtils.jsonNull ? AppUtils.jsonNull : converter.apply((String) o);
            }
            m.put(key, v);
        }
        return v == AppUtils.jsonNull ? null : (T) v;
    }

    public String getNciTitle() {
        return getConverted("ncititle", stringConverter);
    }

    public String getPersonalInfoLabel() {
        return getConverted("personalInfoLabel", stringConverter);
    }

    /**
     * Returns a new mutable list on each call; a missing key, or any element that cannot be read
     * as a string, yields an empty list rather than a partial one.
     */
    public List<String> getServiceFilters(Locale locale) {
        JSONArray raw = getLocalized("serviceFilters", null, locale);
        if (raw == null) {
            return new ArrayList<>();
        }
        try {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < raw.length(); i++) {
                list.add(raw.getString(i));
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public String getServiceSelectLabel() {
        return getConverted("serviceSelectLabel", stringConverter);
    }

    /**
     * The fallback resource string is formatted with min, and <min> is then replaced in whichever
     * text won. Example: with min 15 and a branded value "Opens in <min> min", the result is
     * "Opens in 15 min".
     */
    public String getAvailableRightNowMessage(int min) {
        return getStringOr("availablerightnowmsg",
                NCIApp.getInstance().getResources().getString(R.string.MinutesUnavailableAfterOpenRightNowText, min))
                .replace("<min>", String.valueOf(min));
    }

    /**
     * Unlike the right-now variant, the fallback resource is read without a format argument, so
     * only the <min> replacement puts the number in.
     */
    public String getAvailableSoonMessage(int min) {
        return getStringOr("availablesoonmsg",
                NCIApp.getInstance().getResources().getString(R.string.MinutesUnavailableAfterOpenText))
                .replace("<min>", String.valueOf(min));
    }

    public String getClosingRightNowMessage(int min) {
        return getStringOr("closingrightnowmsg",
                NCIApp.getInstance().getResources().getString(R.string.MinutesUnavailableBeforeCloseRightNowText, min))
                .replace("<min>", String.valueOf(min));
    }

    public String getClosingSoonMessage(int min) {
        return getStringOr("closingsoonmsg",
                NCIApp.getInstance().getResources().getString(R.string.MinutesUnavailableBeforeCloseText))
                .replace("<min>", String.valueOf(min));
    }

    public String getWaitExceedsClosingText() {
        return getConverted("waitExceedsClosingText", stringConverter);
    }

    /**
     * Reads "phi" unlocalized through findJsonValue and boolConverter; a missing key gives false.
     */
    public boolean isPhiEnabled() {
        return getBoolean("phi", false);
    }

    public String getByAppointmentMessage() {
        return getStringOr("byapptmsg", getResourceString(R.string.ByApptOnlyMessageText));
    }

    public String getByApptWalkInMessage() {
        return getStringOr("byapptwalkinmsg", getResourceString(R.string.ByApptOrWalkInMessageText));
    }

    public String getClosedMessage() {
        return getStringOr("closedmsg", getResourceString(R.string.ClosedMessageText));
    }

    public String getComingSoonMessage() {
        return getStringOr("comingsoonmsg", getResourceString(R.string.ComingSoonMessageText));
    }

    public String getBusinessHoursMessage() {
        return getStringOr("businesshoursmsg", getResourceString(R.string.Check_In_During_Business_Hours));
    }

    public String getLunchBreakMessage() {
        return getStringOr("lunchbreakmsg", getResourceString(R.string.LunchBreakMessageText));
    }

    public String getPartnerMessage() {
        return getStringOr("partnermsg", getResourceString(R.string.PartnerMessageText));
    }

    public String getUnavailableMessage() {
        return getStringOr("notavailablemsg", getResourceString(R.string.UnavailableMessageText));
    }

    public String getViewDetailsMessage() {
        return getStringOr("viewdetailsmsg", getResourceString(R.string.ViewDetailsMessageText));
    }

    public String getWaitlistFullMessage() {
        return getStringOr("waitlistfullmsg", getResourceString(R.string.MinutesUnavailableLongWaitBeforeCloseText));
    }

    /**
     * Without an overrides config the input is returned unchanged.
     */
    public String applyOverride(String input) {
        return overrides != null ? overrides.toDisplayCase(input) : input;
    }

    public String getCheckinDisabledMessage() {
        return getStringOr("checkindisabledmsg", getResourceString(R.string.checkInDisabled));
    }

    /**
     * Maps a filter name shown in the default language back to the English entry at the same
     * position of the serviceFilters list; with an English default locale the name is returned as
     * it is.
     */
    public String translateServiceFilter(String filterName) {
        Locale defaultLocale = Locale.getDefault();
        Locale english = Locale.ENGLISH;
        if (defaultLocale.getLanguage().equals(english.getLanguage())) {
            return filterName;
        }

        // an unknown filter name maps to the first entry
        int index = 0;
        List<String> localized = getServiceFilters(null);
        for (int i = 0; i < localized.size(); i++) {
            if (localized.get(i).equals(filterName)) {
                index = i;
                break;
            }
        }
        List<String> filters = getServiceFilters(english);
        // If the English list has no entry at that index, including when it is empty, the result
        // is the empty string.
        if (filters != null && filters.size() > index) {
            return filters.get(index);
        }
        return "";
    }

    public String getAppointmentSelectLabel() {
        return getConverted("appointmentSelectLabel", stringConverter);
    }

    /**
     * The appointment-specific template comes first; a null result falls back to the generic
     * cancel template.
     */
    public HtmlText getCancelApptTemplate() {
        HtmlText tmp = getConverted("cancelApptTemplate", templateConverter);
        return tmp == null ? getCancelTemplate() : tmp;
    }

    public HtmlText getCancelTemplate() {
        return getConverted("cancelTemplate", templateConverter);
    }

    public HtmlText getCancelledApptTemplate() {
        HtmlText tmp = getConverted("cancelledApptTemplate", templateConverter);
        return tmp == null ? getCancelledTemplate() : tmp;
    }

    public HtmlText getCancelledTemplate() {
        return getConverted("cancelledTemplate", templateConverter);
    }

    /**
     * Unlike most getters here, category is read unlocalized via findTyped and findJsonValue and
     * cached in valueCache.
     */
    public String getCategory() {
        return findTyped("category", false, stringConverter);
    }

    public String getCheckin() {
        return getConverted("checkin", stringConverter);
    }

    public String getCheckinContinue() {
        return getConverted("checkincontinue", stringConverter);
    }

    public String getCheckinFinish() {
        return getConverted("checkinfinish", stringConverter);
    }

    public HtmlText getCheckedInApptTemplate() {
        HtmlText tmp = getConverted("checkedInApptTemplate", templateConverter);
        return tmp == null ? getCheckedInTemplate() : tmp;
    }

    public HtmlText getCheckedInTemplate() {
        return getConverted("checkedInTemplate", templateConverter);
    }

    public String getClosingSoonText() {
        return getConverted("closingSoonText", stringConverter);
    }

    public String getDefaultQuery() {
        return getConverted("defaultQuery", stringConverter);
    }

    public String getEmployeeSelectLabel() {
        return getConverted("employeeSelectLabel", stringConverter);
    }

    public String getLocationType() {
        return getConverted("locationType", stringConverter);
    }

    public String getNciCancelTitle() {
        return getConverted("ncicanceltitle", stringConverter);
    }
}
