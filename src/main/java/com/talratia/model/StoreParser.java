/*
 * Turns server JSON into Store objects. Fields read with get methods are required, and a missing
 * one makes parsing throw JSONException. Fields read with opt methods fall back to org.json
 * defaults such as false, 0 or an empty string. Custom form fields are required only when
 * useCustomFields is set. Hours must come as exactly seven entries keyed by their dayOfWeek, and
 * parseStores applies parseStore to each array element in order.
 */
package com.talratia.model;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreParser {
    public Store parseStore(JSONObject definition) throws ParseException, JSONException {
        Store store = new Store();

        store.setBrandName(definition.getString("brandName"));
        store.setName(definition.getString("name"));
        store.setLocation(new LatLng(definition.getDouble("latitude"), definition.getDouble("longitude")));
        store.setNumber(definition.getString("number"));
        store.setStoreId(AppUtils.getNestedObject(definition, "objectId.idSnapshot").getLong("id"));
        store.setStreet(definition.getString("street"));
        // optString gives an empty string for a missing street2, which formatAddress then leaves
        // out.
        store.setStreet2(definition.optString("street2"));
        store.setCity(definition.getString("city"));
        store.setState(definition.getString("state"));
        store.setZipCode(definition.getString("zipCode"));
        store.setPhone(definition.getString("phone"));
        store.setChooseEmployee(definition.getBoolean("chooseEmployee"));
        store.setCurrentEstimatedWaitTime(definition.getInt("currentEstimatedWaitTime"));

        store.setStateFlag(definition.optInt("stateFlag", 0));
        store.setProximity(definition.optString("proximity"));

        store.setMinutesUntilClose(definition.optInt("minutesUntilClose"));
        store.setMinutesAfterOpen(definition.optInt("minutesAfterOpen"));

        // With no value the display cap is 999, so getWaitTimeDisplay shows any wait above 999 as
        // 999+.
        store.setMaxWaitTimeForDisplay(definition.optInt("maxWaitTimeForDisplay", 999));
        store.setMinutesUnavailableAfterOpening(definition.optInt("minutesUnavailableAfterOpening"));
        store.setMinutesUnavailableBeforeClosing(definition.optInt("minutesUnavailableBeforeClosing"));
        store.setAppointmentBased(definition.optBoolean("appointmentBased"));
        store.setCollectBirthDate(definition.optBoolean("collectBirthDate"));
        store.setCollectMultipleNames(definition.optBoolean("collectMultipleNames"));
        store.setBeforeOpenSameDay(definition.optBoolean("beforeOpenSameDay"));
        store.setCheckInBeforeOpenAllowed(definition.optBoolean("checkInBeforeOpenAllowed"));
        store.setCheckInAllowedNow(definition.optBoolean("checkInAllowedNow"));
        store.setCheckInDisabled(definition.optBoolean("checkInDisabled"));
        store.setShouldEncryptCustomers(definition.optBoolean("shouldEncryptCustomers"));

        // optString hands parseDateTime an empty string when the key is absent.
        store.setNextAppointmentTime(AppUtils.parseDateTime(definition.optString("nextAppointmentTime")));

        store.setMapIconOffsetDirection(definition.optInt("mapIconOffsetDirection", 0));
        store.setInviteEnabled(definition.optBoolean("inviteEnabled"));
        store.setRequireArrivalConfirmationBeforeInvite(definition.optBoolean("requireArrivalConfirmationBeforeInvite"));
        store.setRequireMessagingForInvite(definition.optBoolean("requireMessagingForInvite"));

        store.setUseCustomFields(definition.optBoolean("useCustomFields"));
        // storeFormFields is read only for stores using custom fields, and there getJSONArray
        // makes it required.
        if (store.isUseCustomFields()) {
            store.setStoreFormFields(definition.getJSONArray("storeFormFields"));
        }

        store.setBrandInfo(definition.optJSONObject("brandInfo"));

        JSONArray hoursArray = definition.getJSONArray("hours");
        // Exactly seven entries are required; any other count throws before any hours are built.
        if (hoursArray.length() != 7) {
            throw new JSONException("Wrong number of hours: " + hoursArray.length());
        }
        SparseArray<OpenHours> hours = new SparseArray<OpenHours>(7);
        for (int i = 0; i < 7; i++) {
            // Each entry must be a JSON object, or the cast fails with ClassCastException.
            JSONObject hoursDef = (JSONObject) hoursArray.get(i);
            OpenHours hour = new OpenHours(hoursDef.getString("openTime"), hoursDef.getString("closeTime"), hoursDef.getInt("dayOfWeek"));
            // Entries are keyed by their own dayOfWeek, not by their array position. If two
            // entries share a day, the later one is kept and some other day has no entry.
            hours.put(hour.getDayOfWeek(), hour);
        }
        store.setHours(hours);

        return store;
    }
    public List<Store> parseStores(JSONArray array) throws ParseException, JSONException {
        int len = array.length();
        List<Store> stores = new ArrayList<Store>(len);
        for (int i = 0; i < len; i++) {
            // The first store that fails to parse ends the whole call with its exception, and no
            // partial list is returned.
            stores.add(parseStore(array.getJSONObject(i)));
        }
        return stores;
    }
}
