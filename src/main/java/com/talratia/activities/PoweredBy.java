/*
 * Shows the licensing contact screen with call and email buttons tinted in the default branding
 * color. getAppLabel supplies the app's display name, which is used in the email subject. onCreate
 * sets up the layout, and onResume reapplies the tint each time the screen returns.
 */
package com.talratia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talratia.model.Branding;
import com.talratia.purehealth.R;

public class PoweredBy extends BaseActivity {
    /**
     * Overridden so this screen uses the default branding, not the current store's.
     */
    @Override
    public Branding getAppState() {
        return getApp().getDefaultBranding();
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a resource, so the plain nonLocalizedLabel is
        // used instead.
        return stringId == 0 ?  applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poweredby);

        View layoutBack = findViewById(R.id.poweredbyscroller);
        // Dithering smooths gradients in the scroller background.
        layoutBack.getBackground().setDither(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Branding branding = getAppState();
        Integer baseColor = branding.overrides.primaryOrCheckIn;

        Button licenseCall = (Button) findViewById(R.id.license_phone);
        // Both buttons get the same MULTIPLY tint from the brand color.
        licenseCall.getBackground().setColorFilter(baseColor, PorterDuff.Mode.MULTIPLY);

        Button licenseEmail = (Button) findViewById(R.id.license_email);
        licenseEmail.getBackground().setColorFilter(baseColor, PorterDuff.Mode.MULTIPLY);

    }

    /////// Click listeners ///////
    public void onPhoneClick(View view) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + "5550100"));
        startActivity(intent);
    }

    public void onEmailClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String companyEmail = "licensing@acme.example";
        // The subject is fixed text plus the app's label and " Android", so each branded app sends
        // its own name.
        String reason = "Acme Queue Licensing Information"
                + " - "
                + PoweredBy.getAppLabel(this)
                + " Android";
        // A mailto URI with a subject query lets the mail app open a draft already addressed and
        // titled.
        Uri data = Uri.parse("mailto:" + companyEmail + "?subject=" + reason);
        intent.setData(data);
        startActivity(intent);
    }

}
