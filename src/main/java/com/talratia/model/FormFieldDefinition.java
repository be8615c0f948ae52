/*
 * Describes one field of a guest form: its width, type, limits and display text. Definitions come
 * either from three built-in lists created on first use or from server JSON through parseFields
 * and parseField. Limits and defaults are fixed at construction. Label, placeholder and
 * description are looked up in the typeInfo JSON for the current default locale, fall back to the
 * defaults and are kept in a per-instance cache keyed by locale. typeInfo is parsed again on every
 * cache miss and for choices, options, the key and isSmall.
 */
package com.talratia.model;

import android.app.Application;

import com.talratia.NCIApp;
import com.talratia.purehealth.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form field's layout, validation limits and display text. Translations come from the typeInfo
 * JSON: getLabel reads "l", getPlaceholder "h", getDescription "m", getChoices "c" and getOptions
 * "o".
 */
public class FormFieldDefinition {
    /**
     * Maps locale string to key to resolved value. A key with no translation is stored as
     * AppUtils.jsonNull, so typeInfo is not parsed again for that key and locale.
     */
    private final Map<String, Map<String,Object>> localeCache;
    /**
     * Compared with "guests" by isNotGuestCount.
     */
    private final String name;
    private final FieldWidth width;
    private final String defaultLabel;
    private final String placeholder;
    /**
     * Raw JSON text, kept unparsed; parseTypeInfo reads it on demand.
     */
    private final String typeInfo;
    private final boolean required;
    private final FieldType type;
    /**
     * Length limits are null when parsed from the API with no limit, but the built-in lists pass
     * -1, so callers may see either for "no limit".
     */
    private final Integer maxLength;
    /**
     * Value limits are kept as strings so one field can hold numbers ("1" to "5" for NUMBER) or
     * date-style values ("1899-01-01", "PT0S" for DATE).
     */
    private final String maxValue;
    private final Integer minLength;
    private final String minValue;

    public FormFieldDefinition(FieldWidth width, String defaultLabel, Integer maxLength, String maxValue, Integer minLength, String minValue, String name, String placeholder, boolean required, FieldType type, String typeInfo) {
        this.width = width;
        this.defaultLabel = defaultLabel;
        this.maxLength = maxLength;
        this.maxValue = maxValue;
        this.minLength = minLength;
        this.minValue = minValue;
        this.name = name;
        this.placeholder = placeholder;
        this.required = required;
        this.type = type;
        this.typeInfo = typeInfo;
        // Each definition starts with an empty cache, so translations are resolved separately for
        // each instance.
        localeCache = new HashMap<>();
    }

    public static enum FieldWidth {
        /**
         * The numbers are the API's displayType codes, read through fromCode.
         */
        FULL(0), HALF(1), JOIN_RIGHT(2), JOIN_LEFT(3), BREAK_HALF(4);

        private final int code;

        FieldWidth(int code) {
            this.code = code;
        }

        /**
         * An unknown code gives FULL instead of failing.
         */
        static FieldWidth fromCode(int code) {
            // For example, code 3 gives JOIN_LEFT and code 7 gives FULL.
            for (FieldWidth dt: FieldWidth.values()) {
                if (dt.code == code) {
                    return dt;
                }
            }
            return FULL;
        }
    }

    public static enum FieldType {
        TEXT("text"),
        NAME("name"),
        PHONE("phone"),
        DATE("date"),
        NUMBER("number"),
        DIGITS("digits"),
        EMAIL("email"),
        CHECKBOX("checkbox"),
        SELECT("select"),
        LABEL("label");

        /**
         * The lowercase text the API sends in formField.type.
         */
        private final String key;

        private FieldType(String key) {
            this.key = key;
        }

        /**
         * Matching is exact and case-sensitive; an unknown or null key gives TEXT.
         */
        static FieldType fromKey(String s) {
            for (FieldType dt: FieldType.values()) {
                if (dt.key.equals(s)) {
                    return dt;
                }
            }
            return TEXT;
        }
    }

    /**
     * Built once on first call and shared. Arrays.asList gives fixed-size lists, so callers cannot
     * add or remove fields.
     */
    private static List<FormFieldDefinition> halfFields;
    private static List<FormFieldDefinition> fullFields;

    public static List<FormFieldDefinition> loadFullFields() {
        if (fullFields == null) {
            // Full-width layout: a required name of 1 to 35 characters and an optional phone of 7
            // to 10 characters with a placeholder pattern.
            Application app = NCIApp.getInstance();
            // Default labels are read from resources on first call and kept, so a later locale
            // change only affects text found in typeInfo.
            fullFields = Arrays.asList(new FormFieldDefinition(
                            FieldWidth.FULL,
                            app.getString(R.string.Name),
                            35, null, 1, null,
                            "name",
                            app.getString(R.string.First_Last),
                            true,
                            FieldType.NAME,
                            "{\"fr\":{\"h\":\"Prénom, Nom de famille\",\"l\":\"Nom\"},\"es\":{\"h\":\"Nombre, Apellido\",\"l\":\"Nombre\"}}"),
                    new FormFieldDefinition(
                            FieldWidth.FULL,
                            app.getString(R.string.Phone),
                            10,
                            null,
                            7,
                            null,
                            "phone",
                            "(###) ###-####",
                            false,
                            FieldType.PHONE,
                            "{\"fr\":{\"l\":\"Téléphone\"},\"es\":{\"l\":\"Teléfono\"}}"));
        }
        return fullFields;
    }

    public static List<FormFieldDefinition> loadHalfFields() {
        if (halfFields == null) {
            // Half-width layout: required first and last names of 1 to 35 characters, an optional
            // phone of 7 to 10, and a required birth date whose -1 lengths mean no length limit
            // and whose value bounds are the strings shown.
            Application app = NCIApp.getInstance();

            halfFields = Arrays.asList(new FormFieldDefinition(
                    FieldWidth.HALF, 
                    app.getString(R.string.First_Name),
                    35, null, 1, null, 
                            "name", 
                            null, 
                            true, 
                            FieldType.NAME,
                            "{\"fr\":{\"l\":\"Prénom\"},\"es\":{\"l\":\"Nombre\"}}"),
                    new FormFieldDefinition(
                            FieldWidth.HALF, 
                            app.getString(R.string.Last_Name), 
                            35, null, 1, null, 
                            "lastName", 
                            null, 
                            true, 
                            FieldType.NAME,
                            "{\"fr\":{\"l\":\"Nom de famille\"},\"es\":{\"l\":\"Apellido\"}}"),
                    new FormFieldDefinition(
                            FieldWidth.HALF,
                            app.getString(R.string.Phone),
                            10,
                            null,
                            7,
                            null,
                            "phone",
                            "(###) ###-####",
                            false, 
                            FieldType.PHONE,
                            "{\"fr\":{\"l\":\"Téléphone\"},\"es\":{\"l\":\"Teléfono\"}}"),
                    new FormFieldDefinition(
                            FieldWidth.HALF, 
                            app.getString(R.string.Birthdate), 
                            -1, "PT0S", -1, "1899-01-01",
                            "birthDate", 
                            app.getString(R.string.Mth_dd_yyyy), 
                            true, 
                            FieldType.DATE,
                            "{\"fr\":{\"h\":\"jj mmm aaaa\",\"l\":\"Date de naissance\"},\"es\":{\"h\":\"MM, dd AAAA\",\"l\":\"Fecha de nacimiento\"}}"));
        }
        return halfFields;
    }

    private static List<FormFieldDefinition> waitListFields;

    public static List<FormFieldDefinition> loadWaitListFields() {
        if (waitListFields == null) {
            // Unlike the other lists, the phone field here uses BREAK_HALF and DIGITS rather than
            // HALF and PHONE.
            Application app = NCIApp.getInstance();
            // The first entry is a LABEL with no input. Last name is exactly one character, guest
            // count is one character between "1" and "5", and phone is exactly 4 digits.
            waitListFields = Arrays.asList(
                new FormFieldDefinition(
                        FieldWidth.FULL,
                        app.getString(R.string.Your_name_will_be_added_to_the_wait_list),
                        -1, null, -1, null, 
                        "label", 
                        null, 
                        false,
                        FieldType.LABEL, 
                        "{\"fr\":{\"l\":\"Votre nom sera ajouté à la liste d'attente et à l'écran de l'accueil pour le point de service que vous avez sélectionné.\"},\"es\":{\"l\":\"Su nombre se añadirá a la lista de espera y a nuestro monitor de recepción para la clínica que seleccionó.\"}}"),
                new FormFieldDefinition(
                        FieldWidth.HALF, 
                        app.getString(R.string.First_Name), 
                        35, null, 1, null,
                        "name", null, true, FieldType.NAME,
                        "{\"fr\":{\"l\":\"Prénom\"},\"es\":{\"l\":\"Nombre\"}}"),
                new FormFieldDefinition(
                        FieldWidth.HALF, 
                        app.getString(R.string.Last_initial), 
                        1, null, 1, null,
                        "lastName", null, true, FieldType.NAME,
                        "{\"fr\":{\"l\":\"Initiale du nom de famille\"},\"es\":{\"l\":\"Inicial de Apellido\"}}"),
                new FormFieldDefinition(
                        FieldWidth.HALF, 
                        app.getString(R.string.pound_Guests), 
                        1, "5", 1, "1", 
                        "guests", 
                        null, false, 
                        FieldType.NUMBER,
                        "{\"fr\":{\"l\":\"# Clients\"}, \"es\":{\"l\":\"# Invitados\"}}"),
                new FormFieldDefinition(
                        FieldWidth.BREAK_HALF, 
                        app.getString(R.string.Phone_Last_4_Digits), 
                        4, null, 4, null,
                        "phone", 
                        "####", 
                        false, 
                        FieldType.DIGITS,
                        "{\"fr\":{\"l\":\"Téléphone (derniers 4 chiffres)\"},\"es\":{\"l\":\"Teléfono (últimos 4 dígitos)\"}}"));
        }
        return waitListFields;
    }

    /**
     * Returns the cache bucket for a locale, creating it on first use. Buckets are never removed.
     */
    private Map<String, Object> localeMap(Locale locale) {
        // The key is Locale.toString, so "fr_CA" and "fr" get separate buckets and each one
        // resolves its own translations.
        final String key = locale.toString();
        Map<String, Object> map = localeCache.get(key);
        if (map == null) {
            map = new HashMap<>();
            localeCache.put(key, map);
        }
        return map;
    }

    /**
     * Resolves key for the current default locale and falls back to dflt when there is no
     * translation. A found value that is not a String makes the cast throw.
     */
    private String localizedOr(String key, String dflt) {
        Map<String, Object> m = localeMap(Locale.getDefault());
        // A miss, including the first call for each key and locale, triggers a lookup; the result
        // is stored so that later calls skip parsing.
        Object cached = m.get(key);
        if (cached == null) {
            cached = lookupLocalized(key);
            m.put(key, cached);
        }
        // Compared by reference with AppUtils.jsonNull. For example, with no "m" for the locale,
        // getDescription returns its default, null.
        return cached == AppUtils.jsonNull ? dflt : (String) cached;
    }

    /**
     * A missing or unparsable typeInfo is treated like an absent key.
     */
    private Object lookupLocalized(String key) {
        // Nothing is parsed when typeInfo is absent; the jsonNull marker is returned so that
        // localizedOr falls back.
        JSONObject ti = parseTypeInfo();
        if (ti == null) {
            return AppUtils.jsonNull;
        }
        return AppUtils.optLocalized(Locale.getDefault(), ti, key);
    }

    /**
     * Sorts fields by displayOrder. If two entries share a displayOrder, only the later one is
     * kept. A missing displayOrder or a non-object entry throws JSONException.
     */
    static List<FormFieldDefinition> parseFields(JSONArray data) throws JSONException {
        // The TreeMap orders by displayOrder ascending, so entries with orders 3, 1, 2 come out as
        // 1, 2, 3.
        TreeMap<Integer, FormFieldDefinition> ffs = new TreeMap<>();
        final int length = data.length();

        for (int i = 0; i < length; i++) {
            JSONObject o = data.getJSONObject(i);
            // getInt throws when displayOrder is missing, so one bad entry fails the whole list.
            int key = o.getInt("displayOrder");
            FormFieldDefinition ff = parseField(o);
            // A duplicate key replaces the earlier entry, which is why only the later one
            // survives.
            ffs.put(key, ff);
        }

        // Copied into a new ArrayList, so unlike the built-in lists the result can be changed.
        return new ArrayList<>(ffs.values());
    }

    /**
     * name, displayType, formField and formField.type are required and throw when absent.
     * Everything else is optional.
     */
    private static FormFieldDefinition parseField(JSONObject o) throws JSONException {
        // An entry without formField throws here, before any other part is read.
        JSONObject ff = o.getJSONObject("formField");

        // -1 means "no limit", so an explicit -1 from the API also becomes null below.
        int apiMaxLength = ff.optInt("maxLength", -1);
        // A value that cannot be read as a number also falls back to -1 and so becomes null.
        int apiMinLength = ff.optInt("minLength", -1);

        String apiMaxValue = ff.optString("maxValue", null);
        String apiMinValue = ff.optString("minValue", null);

        // displayType goes through fromCode, so an unknown code gives FULL. type goes through
        // fromKey, so an unknown type gives TEXT. A missing "required" reads as false.
        return new FormFieldDefinition(
                FieldWidth.fromCode(o.getInt("displayType")),
                ff.optString("label", null),
                apiMaxLength == -1 ? null : apiMaxLength, apiMaxValue == "null" ? null : apiMaxValue,
                apiMinLength == -1 ? null : apiMinLength, apiMinValue == "null" ? null : apiMinValue,
                o.getString("name"),
                ff.optString("placeholder", null),
                ff.optBoolean("required"),
                FieldType.fromKey(ff.getString("type")),
                ff.optString("typeInfo", null));
    }

    public List<String> getChoices() {
        // Reads the "c" array from typeInfo; the list is empty when that array is absent.
        return readStringList("c");
    }

    public FieldWidth getWidth() {
        return this.width;
    }

    public String getLabel() {
        // The fallback is the constructor's defaultLabel; for fields parsed from the API that is
        // formField.label, which may be null.
        return localizedOr("l", defaultLabel);
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public String getDescription() {
        return localizedOr("m", null);
    }

    public Integer getMinLength() {
        return minLength;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getName() {
        return name;
    }

    /**
     * An empty first entry is always inserted, so the list is never empty: ["A","B"] becomes
     * ["","A","B"]. The copy keeps the inserted entry out of the source list.
     */
    public List<String> getOptions() {
        // readStringList can return the immutable Collections.emptyList, so the copy is also what
        // makes the insert possible. For example, with no "o" array the result is [""].
        List<String> list = new ArrayList<>(readStringList("o"));
        list.add(0, "");
        return list;
    }

    public String getPlaceholder() {
        // The fallback is the constructor value, such as "(###) ###-####" for the built-in phone
        // fields when typeInfo has no "h".
        return localizedOr("h", placeholder);
    }

    public FieldType getType() {
        return this.type;
    }

    /**
     * Null only when typeInfo is missing or not a JSON object. When there is no "k", optString
     * gives "".
     */
    public String getTypeInfoKey() {
        JSONObject o = parseTypeInfo();
        return o == null ? null : o.optString("k");
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Returns an empty list when typeInfo or the named array is absent. The result is a new list
     * except in those empty cases.
     */
    private List<String> readStringList(String arrayName) {
        JSONObject ti = parseTypeInfo();
        if (ti == null) {
            return Collections.emptyList();
        }
        // optJSONArray gives null both when the name is missing and when its value is not an
        // array.
        JSONArray array = ti.optJSONArray(arrayName);
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>(array.length());
        for (int i=0; i<array.length(); i++) {
            // optString turns entries that are not strings into text; for example, 5 becomes "5".
            String s = array.optString(i);
            if (s == null) {
                return Collections.emptyList();
            }
            list.add(s);
        }
        return list;
    }

    /**
     * Parsed fresh on every call. Text that does not start with "{" (leading whitespace included)
     * or fails to parse gives null instead of throwing.
     */
    private JSONObject parseTypeInfo() {
        // For example, "  {}" with leading spaces and "[]" both give null.
        if (typeInfo == null || !typeInfo.startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(typeInfo);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * True only when typeInfo parses and "small" is true.
     */
    public boolean isSmall() {
        JSONObject ti = parseTypeInfo();
        // optBoolean gives false when "small" is absent.
        return ti != null && ti.optBoolean("small");
    }

    /**
     * Guest-count fields are recognized by the name "guests", as used in
     * loadWaitListFields.
     */
    public boolean isNotGuestCount() {
        // Every other name, including "name" and "phone", counts as not a guest count.
        return !getName().equals("guests");
    }
}
