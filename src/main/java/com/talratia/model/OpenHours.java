/*
 * One day's opening and closing time, with dayOfWeek running from 1 for Monday to 7 for Sunday.
 * The time setters move a parsed time of day onto today's date and then forward to the next date
 * whose weekday matches dayOfWeek. For this reason dayOfWeek must be set before either time, and
 * the parsing constructor keeps that order. The static helpers convert between these day numbers
 * and Calendar's Sunday-first numbering.
 */
package com.talratia.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class OpenHours {
    protected Date closeTime;
    protected int dayOfWeek;    // 1 is Monday
    protected Date openTime;

    public OpenHours() { }

    public OpenHours(String openTimeText, String closeTimeText, int dayOfWeek) throws ParseException {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        setDayOfWeek(dayOfWeek);
        setOpenTime(fmt.parse(openTimeText));
        setCloseTime(fmt.parse(closeTimeText));
    }

    /** @see Calendar#DAY_OF_WEEK */
    public static int toJsonDay(int calendarDay) {
        // Converts Calendar numbering, where Sunday is 1 and Monday is 2, to the Monday-first
        // form: Calendar.MONDAY (2) gives 1 and Calendar.SUNDAY (1) gives 7. Other values pass
        // through unchanged.
        switch (calendarDay) {
            case Calendar.MONDAY: return Calendar.SUNDAY;
            case Calendar.TUESDAY: return Calendar.MONDAY;
            case Calendar.WEDNESDAY: return Calendar.TUESDAY;
            case Calendar.THURSDAY: return Calendar.WEDNESDAY;
            case Calendar.FRIDAY: return Calendar.THURSDAY;
            case Calendar.SATURDAY: return Calendar.FRIDAY;
            case Calendar.SUNDAY: return Calendar.SATURDAY;
            default: return calendarDay;
        }
    }

    /** @see Calendar#DAY_OF_WEEK */
    public static int toCalendarDay(int dayOfWeek) {
        // The inverse of toJsonDay: 1 (Monday) gives Calendar.MONDAY (2) and 7 (Sunday) gives
        // Calendar.SUNDAY (1).
        switch (dayOfWeek) {
            case Calendar.MONDAY: return Calendar.TUESDAY;
            case Calendar.TUESDAY: return Calendar.WEDNESDAY;
            case Calendar.WEDNESDAY: return Calendar.THURSDAY;
            case Calendar.THURSDAY: return Calendar.FRIDAY;
            case Calendar.FRIDAY: return Calendar.SATURDAY;
            case Calendar.SATURDAY: return Calendar.SUNDAY;
            case Calendar.SUNDAY: return Calendar.MONDAY;
            default: return dayOfWeek;
        }
    }

    public String formatShortTime(Date date) {
        String fullTime = formatTime(date);
        // formatTime gives h:mm, so 9:00 is shortened to 9 while 9:30 stays as it is.
        return fullTime.endsWith(":00") ? fullTime.substring(0, fullTime.length() - 3) : fullTime;
    }

    public String formatTime(Date time) {
        SimpleDateFormat fmt = new SimpleDateFormat("h:mm", Locale.US);
        return fmt.format(time);
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public Date getOpenTime() {
        return openTime;
    }

    public Date getCloseTime() {
        return closeTime;
    }

    /**
     * Equal open and close times mean closed all day. Both must be set.
     */
    public boolean isClosedAllDay() {
        return getOpenTime().equals(getCloseTime());
    }

    public void setOpenTime(Date openTime) {
        Calendar defaultCal = new GregorianCalendar(Locale.US);
        Calendar openCal = new GregorianCalendar(Locale.US);
        openCal.setTime(openTime);
        // Only the year, month and day are replaced; the parsed hour, minute and second are kept.
        openCal.set(Calendar.YEAR, defaultCal.get(Calendar.YEAR));
        openCal.set(Calendar.MONTH, defaultCal.get(Calendar.MONTH));
        openCal.set(Calendar.DAY_OF_MONTH, defaultCal.get(Calendar.DAY_OF_MONTH));
        // Example: if today is Wednesday (3) and dayOfWeek is 5, two days are added to reach
        // Friday; if dayOfWeek is 3, no day is added. Only a dayOfWeek from 1 to 7 can ever match.
        while (OpenHours.toJsonDay(openCal.get(Calendar.DAY_OF_WEEK)) != getDayOfWeek()) {
            openCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.openTime = openCal.getTime();
    }

    public void setCloseTime(Date closeTime) {
        Calendar defaultCal = new GregorianCalendar(Locale.US);
        Calendar closeCal = new GregorianCalendar(Locale.US);
        closeCal.setTime(closeTime);
        closeCal.set(Calendar.YEAR, defaultCal.get(Calendar.YEAR));
        closeCal.set(Calendar.MONTH, defaultCal.get(Calendar.MONTH));
        closeCal.set(Calendar.DAY_OF_MONTH, defaultCal.get(Calendar.DAY_OF_MONTH));
        // Uses the same forward search as setOpenTime, so both times land on the same date and can
        // be compared directly.
        while (OpenHours.toJsonDay(closeCal.get(Calendar.DAY_OF_WEEK)) != getDayOfWeek()) {
            closeCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.closeTime = closeCal.getTime();
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

}
