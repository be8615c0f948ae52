/*
 * Shared base for the app's screens. onCreate copies the application's current store into the
 * store field, and getAppState and getBranding look up that store's branding. The field is never
 * updated afterwards, so a screen keeps the store it was created with even if the application's
 * store changes. The other helpers find views by the layouts' shared ids, show alert dialogs from
 * any thread by posting to the UI thread, keep an online flag and run one delayed task at a time.
 */
package com.talratia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.NCIApp;
import com.talratia.model.Branding;
import com.talratia.model.Store;
import com.talratia.purehealth.R;

/**
 * The app's base screen: the current store, its branding, and the helpers the screens share.
 */
public class BaseActivity extends com.icsusa.android.shared.activities.BaseActivity {
    /** The current store, taken from the app when the screen is created. */
    protected Store store;

    /**
     * Starts true and changes only through setOnline; nothing here checks the network.
     */
    private boolean online = true;
    /**
     * Created with the activity on the main thread, so delayed tasks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The one task scheduleDelayed tracks, so that a later call can cancel it before posting its
     * own.
     */
    private Runnable pendingDelayed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the rest of a subclass's onCreate, which reads store and branding after
        // calling super.
        store = getApp().getStore();
    }

    public NCIApp getApp() {
        return (NCIApp) getApplication();
    }

    /** The branding this screen shows: the current store's. */
    public Branding getAppState() {
        return getApp().getInfoFor(store);
    }

    public Branding getBranding() {
        return getAppState();
    }

    public View getHeaderView() {
        return findViewById(R.id.header);
    }

    public View getFooterView() {
        return findViewById(R.id.footer);
    }

    public View getButtonBar() {
        return findViewById(R.id.button_bar);
    }

    /** The area holding the check-in button, not the button itself. */
    public View getCheckInButton() {
        return findViewById(R.id.checkin_button_area);
    }

    public void setupButton(int viewId, int stringResId) {
        // The view must be a Button; any other view type makes the cast fail.
        Button button = (Button) findViewById(viewId);
        button.setText(stringResId);
        button.setVisibility(View.VISIBLE);
    }

    public void setViewText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    public void setTextResource(int viewId, int stringResId) {
        ((TextView) findViewById(viewId)).setText(stringResId);
    }

    /** Leaves this screen; subclasses go on to their next screen. */
    public void goNext(View view) {
        finish();
    }

    public void onPoweredByClick(View view) {
        startActivity(new Intent(this, LicensePreview.class));
    }

    /** May be called from any thread. */
    public void showMessage(final String message) {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    /** May be called from any thread. */
    public void showError(final String message) {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    public void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Runs the task after the delay on the UI thread, replacing a pending one. */
    public void scheduleDelayed(Runnable task, long ms) {
        handler.removeCallbacks(pendingDelayed);
        pendingDelayed = task;
        handler.postDelayed(task, ms);
    }

    /** Enables the button again once the request that disabled it is over. */
    public void restoreButton(final Button button) {
        runOnUiThread(() -> button.setEnabled(true));
    }

    /** Enables or disables the buttons of the button bar. */
    public void setControlsEnabled(boolean enabled) {
        View bar = getButtonBar();
        bar.setEnabled(enabled);
        // Only direct children are changed, so buttons nested deeper keep their state. The layout
        // must contain a button_bar view.
        if (bar instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) bar;
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    /**
     * Gives null when the intent carries no extra under that key.
     */
    public String getExtraString(String key) {
        return getIntent().getStringExtra(key);
    }
}
