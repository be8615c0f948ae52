/*
 * Tests for StoreParser and OpenHours: which keys parseStore requires, the defaults it fills, and
 * how hours map between the JSON day numbering and java.util.Calendar. def builds a full, valid
 * store on each call, so a test can remove or break one key without affecting other cases.
 */
package com.talratia.model;

import static org.junit.Assert.*;

import com.talratia.HttpRunner;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpRunner.class)
public class StoreParserTest {
    private static JSONObject def() throws JSONException {
        JSONArray hours = new JSONArray();
        // Hours are listed from day 7 down to 1, so finding Monday by its Calendar day shows hours
        // are keyed by dayOfWeek, not by list position. Day 7 opens and closes at midnight, which
        // makes it closed all day; days 1 to 6 run from 08:00 to 17:30.
        for (int d = 7; d >= 1; d--) {
            String t = d == 7 ? "00:00:00.000" : "08:00:00.000";
            hours.put(new JSONObject().put("dayOfWeek", d).put("openTime", t).put("closeTime", d == 7 ? t : "17:30:00.000"));
        }
        return new JSONObject("{brandName:B,name:N,latitude:39.8,longitude:-89.6,number:'7',objectId:{idSnapshot:{id:101}},"
                + "street:S,city:C,state:IL,zipCode:'62701',phone:P,chooseEmployee:true,currentEstimatedWaitTime:15}").put("hours", hours);
    }

    // every required key, the objectId path, storeFormFields with useCustomFields and exactly seven hours; one bad store fails the list
    @Test
    public void requiredKeys() throws Exception {
        StoreParser p = new StoreParser();
        String[] keys = {"brandName", "name", "latitude", "longitude", "number", "objectId", "street", "city", "state",
                "zipCode", "phone", "chooseEmployee", "currentEstimatedWaitTime", "hours", "useCustomFields", "day"};
        for (String k : keys) {
            JSONObject d = def();
            // day drops the first hours entry, day 7, leaving six. useCustomFields set to true
            // without storeFormFields must fail, and every other key is removed on its own.
            if (k.equals("day")) {
                d.getJSONArray("hours").remove(0);
            } else if (k.equals("useCustomFields")) {
                d.put(k, true);
            } else {
                d.remove(k);
            }
            try {
                p.parseStore(d);
                // fail(k) names the key that was wrongly accepted; the catch takes only
                // JSONException, so any other exception also fails the test.
                fail(k);
            } catch (JSONException expected) {
            }
        }
        try {
            // A valid store followed by an empty object makes the whole parseStores call fail
            // rather than return one store.
            p.parseStores(new JSONArray().put(def()).put(new JSONObject()));
            fail();
        } catch (JSONException expected) {
        }
    }

    // optional keys take their defaults and hours are keyed by their own 1=Monday day
    @Test
    public void defaultsAndHours() throws Exception {
        Store s = new StoreParser().parseStores(new JSONArray().put(def())).get(0);
        assertEquals(101, s.getStoreId());
        // formatAddress(true) puts the street on its own line above city, state and zip.
        assertEquals("S\nC, IL 62701", s.formatAddress(true));
        // maxWaitTimeForDisplay is absent from def, so the default is 999; nextAppointmentTime
        // likewise defaults to null.
        assertEquals(999, s.getMaxWaitTimeForDisplay());
        assertNull(s.getNextAppointmentTime());
        // Calendar.SUNDAY finds the entry with day 7, and MONDAY the one with day 1.
        assertEquals(7, s.getHoursForCalendarDay(Calendar.SUNDAY).getDayOfWeek());
        assertTrue(s.getHoursForCalendarDay(Calendar.SUNDAY).isClosedAllDay());
        assertEquals(1, s.getHoursForCalendarDay(Calendar.MONDAY).getDayOfWeek());
        assertFalse(s.getHoursForCalendarDay(Calendar.MONDAY).isClosedAllDay());
    }

    // toJsonDay gives the 1=Monday day and toCalendarDay the Calendar day; times land on the next such date from today
    @Test
    public void openHoursDays() throws Exception {
        assertEquals(1, OpenHours.toJsonDay(Calendar.MONDAY));
        assertEquals(7, OpenHours.toJsonDay(Calendar.SUNDAY));
        // Midnight today in the default time zone, the lower bound for where an OpenHours time may
        // land.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        for (int d = 1; d <= 7; d++) {
            // Over days 1 to 7, toCalendarDay and toJsonDay undo each other.
            assertEquals(d, OpenHours.toJsonDay(OpenHours.toCalendarDay(d)));
            OpenHours h = new OpenHours("08:00:00.000", "17:30:00.000", d);
            Calendar c = Calendar.getInstance();
            c.setTime(h.getOpenTime());
            assertEquals(OpenHours.toCalendarDay(d), c.get(Calendar.DAY_OF_WEEK));
            long ahead = h.getOpenTime().getTime() - midnight.getTimeInMillis();
            // The open time falls on the next date with that weekday counted from today's
            // midnight, so it lies between 0 and just under 7 days ahead.
            assertTrue(ahead >= 0 && ahead < 7 * 86400000L);
            // 34200000 ms is 9.5 hours, 08:00 to 17:30 on the same date.
            assertEquals(34200000L, h.getCloseTime().getTime() - h.getOpenTime().getTime());
            // formatShortTime drops zero minutes and uses a 12-hour clock with no AM or PM, giving
            // 8 and 5:30.
            assertEquals("8 5:30", h.formatShortTime(h.getOpenTime()) + " " + h.formatShortTime(h.getCloseTime()));
        }
    }
}
