/*
 * Asks the user for a review. Either answer records today's date; only onReview also records the
 * version, so the prompt is not offered again for that version.
 */
package com.talratia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.talratia.purehealth.R;

import java.util.Date;

/**
 * Asks for a review after enough check-ins (NCIApp.shouldShowReviewPrompt) and records the answer.
 */
public class ReviewPrompt extends BaseActivity {
    /** The version that NCIApp.shouldShowReviewPrompt compares with the reviewed version. */
    private static final String APP_VERSION = "2.2.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviewprompt);
        setTitle(R.string.screens_review_prompt_title);
    }

    /** Opens the app's listing in the app store; a review is not asked for again in this version. */
    public void onReview(View view) {
        // The listing address is built from this app's package name and opened by whatever app
        // handles the view intent.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        getApp().setReviewedAppVersion(APP_VERSION);
        getApp().setLastReviewDate(new Date());
        finish();
    }

    /** The prompt may come back once enough months have passed. */
    public void onNotNow(View view) {
        // Only the date is recorded, so the reviewed version stays as it was.
        getApp().setLastReviewDate(new Date());
        finish();
    }
}
