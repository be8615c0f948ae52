/*
 * Shows the screen that follows a cancelled check-in: the store name as title, a branding text
 * chosen by whether the store takes appointments, and one done button that closes the screen with
 * RESULT_OK. onCreate reads the store and wires the views. onResume then reapplies the brand color
 * and texts each time the screen returns, using the store read in onCreate.
 */
package com.talratia.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.model.Branding;
import com.talratia.purehealth.R;

public class Cancelled extends BaseActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cancelled);

        // Hide the check-in button
        getCheckInButton().setVisibility(View.GONE);

        // The store is read here because onResume uses it to pick and fill the template, and
        // onResume always runs after onCreate.
        store = getApp().getStore();

        ((TextView)findViewById(R.id.cancelled_title)).setText(store.getName());
        // In this layout the button with id checkin_button acts as the done button. The base
        // class's check-in button is the one hidden above.
        Button doneBtn = (Button) findViewById(R.id.checkin_button);
        doneBtn.setOnClickListener(v -> onCheckinClick(v));

        // The title is replaced only when branding supplies one; otherwise the activity keeps its
        // default title.
        String title = getAppState().getNciCancelTitle();
        if (title != null) {
            setTitle(title);
        }

    }

    private void onCheckinClick(View v) {
        onDone(v);
    }

    public void onDone(View view) {
        // RESULT_OK tells the caller the guest has acknowledged the cancellation.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Branding branding = getAppState();
        int baseColor = branding.overrides.primaryOrCheckIn;

        ((TextView)findViewById(R.id.cancelled_title)).setTextColor(baseColor);
        TextView template = (TextView) findViewById(R.id.cancelled_template);
        // The movement method must be set so that links inside the spanned template can be tapped.
        template.setMovementMethod(LinkMovementMethod.getInstance());
        // Appointment-based stores use the appointment version of the text, and toSpanned fills it
        // from the store.
        template.setText((store.isAppointmentBased()
                ? branding.getCancelledApptTemplate() : branding.getCancelledTemplate()).toSpanned(store));

        Button doneBtn = (Button) findViewById(R.id.checkin_button);
        // MULTIPLY tints the existing background drawable with the brand color rather than
        // replacing it.
        doneBtn.getBackground().setColorFilter(baseColor, PorterDuff.Mode.MULTIPLY);
        String doneText = getResources().getString(R.string.donebtn_text);
        doneBtn.setText(branding.applyOverride(doneText));
    }

}
