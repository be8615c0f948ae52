/*
 * Modal dialog that collects the guest's choice about background location and passes it back to
 * the activity that opened it. Each of its two buttons closes it and calls
 * handleLocationPermission once.
 */
package com.talratia.views;

import android.app.AlertDialog;
import android.os.Bundle;

import com.talratia.activities.CheckInWaitActivity;
import com.talratia.purehealth.R;

/**
 * Explains, before check-in, why the app asks for location in the background (to tell the
 * location when the guest arrives). Either button closes it and hands the answer to
 * CheckInWaitActivity.handleLocationPermission, which goes on with check-in.
 */
public class CheckInDialog extends AlertDialog {
    private final CheckInWaitActivity activity;

    public CheckInDialog(CheckInWaitActivity activity) {
        super(activity);
        this.activity = activity;
        // Back presses and outside taps are ignored, so a button is the only way out, and the
        // activity always gets an answer.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin_dialog);
        findViewById(R.id.checkin_dialog_allow).setOnClickListener(view -> answer(true));
        findViewById(R.id.checkin_dialog_deny).setOnClickListener(view -> answer(false));
    }

    private void answer(boolean enabled) {
        dismiss();
        activity.handleLocationPermission(enabled);
    }
}
