/*
 * Shows the licensing splash with a two-stage image animation, and continuing goes to the
 * PoweredBy screen. The handler is created in onStart. onResume posts the waiting stage 1250 ms
 * ahead, and that stage posts the playing stage 1250 ms after it starts. Three quick taps on the
 * title open a hidden dialog that switches the server base URL and restarts the app from Splash.
 * Colors always come from the default branding.
 */
package com.talratia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talratia.model.Branding;
import com.talratia.purehealth.R;

public class LicensePreview extends BaseActivity implements Animation.AnimationListener {
    ImageView playingImage;
    ImageView waitingImage;
    Animation playingAnimation;
    Animation waitingAnimation;

    private int tapCount = 0;
    private long lastTapTime = 0;

    private Handler handler = null;

    /**
     * Overridden so this screen uses the default branding, not the current store's.
     */
    @Override
    public Branding getAppState() {
        return getApp().getDefaultBranding();
    }

    private void showServerDialog() {
        AlertDialog alert;
        DialogInterface.OnClickListener onSwitch;
        String yesText;
        // When the app reports default or overridden, the dialog offers production; otherwise it
        // offers the test server.
        if (getApp().isDefaultOrOverridden()) {
            alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Use production server?");
            alert.setMessage("Would you like to use the production server?");
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", (d,w) -> d.dismiss());
            onSwitch = (d,w) -> switchToProduction(d,w);
            yesText = "Use Prod";
        } else {
            alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Use test server?");
            alert.setMessage("Would you like to use the test server?");
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", (d,w) -> d.dismiss());
            onSwitch = (d,w) -> switchToTest(d,w);
            yesText = "Use Test";
        }
        // The positive button's label and action come from whichever branch ran.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, yesText, onSwitch);
        alert.show();
    }

    private void showPlaying() {
        showPlayingAnimation();
    }

    private void startWaitingStage() {
        startWaitingAnimation();
    }

    /**
     * Counts quick taps on the title and opens the server dialog on the third.
     */
    private void onTitleTap(View v) {
        long time = System.currentTimeMillis();
        // if the last tap was NOT recent, reset the count.
        if (lastTapTime == 0 || (time-lastTapTime) > 1000) {
            lastTapTime = time;
            tapCount = 1;
        } else {
            // otherwise, it was recent, so count it.
            tapCount++;
            // three quick taps open the server dialog
            if (tapCount == 3) {
                showServerDialog();
            }
        }

    }

    private void switchToProduction(DialogInterface d, int i) {
        // Saves the chosen base URL as the override, then restarts from Splash and finishes so
        // Back does not return here.
        getApp().setOverrideBase(getApp().getBaseUrl());
        d.dismiss();
        startActivity(new Intent(this, Splash.class));
        finish();

    }

    private void switchToTest(DialogInterface d, int i) {
        getApp().setOverrideBase(getApp().getTestUrl());
        d.dismiss();
        startActivity(new Intent(this, Splash.class));
        finish();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.licensepreview);

        View layoutBack = findViewById(R.id.licensingpreviewscroller);
        // Dithering smooths gradients in the scroller background.
        layoutBack.getBackground().setDither(true);

        playingImage = (ImageView)findViewById(R.id.playingimg);
        waitingImage = (ImageView)findViewById(R.id.waitingimg);


        waitingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation1);
        // Each animation is reset and reports to this activity, whose listener callbacks do
        // nothing.
        waitingAnimation.reset();
        waitingAnimation.setAnimationListener(this);

        playingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation2);
        playingAnimation.reset();
        playingAnimation.setAnimationListener(this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    protected void startWaitingAnimation() {
        waitingImage.startAnimation(waitingAnimation);
        // schedule ourselves for the start of the next animation.
        handler.postAtTime(() -> showPlaying(), SystemClock.uptimeMillis() + 1000 + 250);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Created in onStart so it exists before onResume posts to it.
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume restarts the sequence: only the waiting image shows and both animations are
        // cleared.
        playingImage.setVisibility(View.GONE);
        waitingImage.setVisibility(View.VISIBLE);

        playingImage.clearAnimation();
        waitingImage.clearAnimation();

        // schedule ourselves for the start of the next animation.
        handler.postAtTime(() -> startWaitingStage(), SystemClock.uptimeMillis() + 1000 + 250);

        Branding branding = getAppState();

        Integer baseColor = branding.overrides.primaryOrCheckIn;

        Button continueBtn = (Button) findViewById(R.id.license_continue);
        Drawable d = continueBtn.getBackground();
        d.setColorFilter(baseColor, PorterDuff.Mode.MULTIPLY);

        ((TextView) findViewById(R.id.license_transform)).setTextColor(baseColor);
        ((TextView) findViewById(R.id.license_worldwaits)).setTextColor(baseColor);

        // The title's tap listener feeds the triple-tap counter.
        findViewById(R.id.license_transform).setOnClickListener(v -> onTitleTap(v));
    }

    protected void showPlayingAnimation() {
        playingImage.setVisibility(View.VISIBLE);
        waitingImage.setVisibility(View.GONE);
        playingImage.startAnimation(playingAnimation);
    }

    @Override
    public void goNext(View view) {
        super.goNext(view);

        {
            Intent intent = new Intent(this, PoweredBy.class);
            // Passes the back-button text this screen received on to PoweredBy.
            String backBtnText = getExtraString("BackButtonTextKey");
            intent.putExtra("BackButtonTextKey", backBtnText);
            startActivity(intent);
        }

        finish();
    }
}
