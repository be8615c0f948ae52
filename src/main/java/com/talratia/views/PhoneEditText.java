/*
 * Phone field that reformats itself after every edit. A text watcher keeps only the digits, caps
 * them at 10 and rebuilds the formatted text. Validity is recomputed from the digit count and the
 * two flags, and the listener fires only when validity flips.
 */
package com.talratia.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A phone number field. It keeps at most 10 digits and formats them as "(###) ###-####", or as
 * "###-####" while there are no more than 7 digits and short numbers are allowed.
 */
public class PhoneEditText extends EditText {
    private boolean allowShortNumbers;
    private boolean optional;
    private boolean valid;
    private Runnable validityChangeListener;

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // For example, the digits 5551 give "(555) 1", or "555-1" when short numbers are
                // allowed.
                String formatted = format(editable.toString().replaceAll("[^0-9]", ""));
                if (!formatted.equals(editable.toString())) {
                    // Replacing the text runs this watcher again, which then finds nothing to do.
                    editable.replace(0, editable.length(), formatted);
                    // The cursor moves to the end because formatting shifts character positions.
                    setSelection(editable.length());
                } else {
                    // Validity is checked only once the text is stable.
                    updateValidity();
                }
            }
        });
    }

    /** The digits of the number, without any formatting. */
    public String getDigits() {
        return getText().toString().replaceAll("[^0-9]", "");
    }

    public void setAllowShortNumbers(boolean allowShortNumbers) {
        this.allowShortNumbers = allowShortNumbers;
        // Setting the bare digits makes the watcher reformat them under the new flag.
        // updateValidity covers the case where the text does not change.
        setText(getDigits());
        updateValidity();
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
        updateValidity();
    }

    /** The listener runs whenever the number turns from valid to invalid or back. */
    public void setValidityChangeListener(Runnable listener) {
        validityChangeListener = listener;
    }

    private String format(String digits) {
        // Extra digits, e.g. an 11-digit paste, are cut to the first 10.
        if (digits.length() > 10)
            digits = digits.substring(0, 10);
        int n = digits.length();
        // With short numbers allowed, 7 digits give "555-1234", and an eighth digit switches to
        // "(555) 123-45".
        if (allowShortNumbers && n <= 7)
            return n <= 3 ? digits : digits.substring(0, 3) + "-" + digits.substring(3);
        if (n == 0)
            return "";
        if (n <= 3)
            return "(" + digits;
        if (n <= 6)
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3);
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    private void updateValidity() {
        int n = getDigits().length();
        // Seven digits are valid only with short numbers allowed, and an empty field is valid only
        // when it is optional.
        boolean nowValid = n == 10 || (allowShortNumbers && n == 7) || (optional && n == 0);
        // valid starts false, so the listener first fires when the number first becomes valid.
        if (nowValid != valid) {
            valid = nowValid;
            if (validityChangeListener != null)
                validityChangeListener.run();
        }
    }
}
