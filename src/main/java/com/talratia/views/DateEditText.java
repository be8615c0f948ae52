/*
 * Text field that shows a date but is edited only through a picker. A click opens a
 * DatePickerDialog at the current date, or at today when there is none. The picked day comes back
 * through setDate, which formats the text and notifies the listener only when the value really
 * changes. minDate and maxDate limit only the picker; setDate accepts any date.
 */
package com.talratia.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A date field. It holds a Date between optional bounds, shows it as a medium date of the current
 * locale (for example "Jan 5, 1990", the "Mth dd, yyyy" placeholder), and picks it with a
 * DatePickerDialog on click instead of the keyboard.
 */
public class DateEditText extends EditText {
    public interface OnDateChangeListener {
        void onDateChange(DateEditText picker, Date oldDate, Date newDate);
    }

    private Date date;
    private Date minDate;
    private Date maxDate;
    private OnDateChangeListener onDateChangeListener;

    public DateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A non-focusable field never raises the keyboard, so the click listener is the only way
        // to edit it.
        setFocusable(false);
        setOnClickListener(view -> showPicker());
    }

    /** The same day at 00:00:00.000. */
    public static Date startOfDay(Date date) {
        // The default time zone applies, so the result is local midnight.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public Date getDate() {
        return date;
    }

    /** Shows the date (null clears it) and tells the listener when it changed. */
    public void setDate(Date newDate) {
        Date oldDate = date;
        date = newDate;
        // The text follows the default locale at the time of the call.
        setText(newDate == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(newDate));
        // Equality compares instants, so the same day at another time counts as a change. Going
        // from null to null is no change.
        if (onDateChangeListener != null && (oldDate == null ? newDate != null : !oldDate.equals(newDate)))
            onDateChangeListener.onDateChange(this, oldDate, newDate);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        onDateChangeListener = listener;
    }

    private void showPicker() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date != null ? date : new Date());
        DatePickerDialog dialog = new DatePickerDialog(getContext(),
                (view, year, month, dayOfMonth) -> setDate(new GregorianCalendar(year, month, dayOfMonth).getTime()),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The bounds are read each time the picker opens, so changing them affects the next
        // picker.
        if (minDate != null)
            dialog.getDatePicker().setMinDate(minDate.getTime());
        if (maxDate != null)
            dialog.getDatePicker().setMaxDate(maxDate.getTime());
        dialog.show();
    }
}
