/*
 * Base activity that applies the app theme and locale before the activity is built, and installs
 * an optional toolbar found by R.id.toolbar as the action bar. It gives each activity instance an
 * identifier that survives recreation through its saved-state bundle. Subclasses supply their root
 * view from createContentView and can react to returning from a pause through onResumeAfterPause.
 * The Up button closes the activity.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import icepick.Icepick;

import java.util.UUID;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.UiUtils;

@SuppressLint("Registered")
public abstract class BaseActivityOldC extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Package-private so the saver class in this package can read and write it; random on a fresh
     * start, restored from the bundle after recreation.
     */
    String mUUID;

    /**
     * Not saved, so after recreation the first resume reports false, like a first launch.
     */
    private boolean wasPaused = false;

    protected final Toolbar getToolbar() {
        return toolbar;
    }

    protected final int getPopupTheme() {
        return UiUtils.getPopupTheme(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(UiUtils.createLocaleContext(newBase, false));
    }

    protected View createContentView() {
        return null;
    }

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so that views created from here on use it.
        UiUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);

        setContentView(createContentView());

        // Restoring must come before the null check below, because a recreated activity keeps the
        // restored mUUID and only a fresh start draws a new one.
        Icepick.restoreInstanceState(this, savedInstanceState);

        if (savedInstanceState == null) {
            mUUID = UUID.randomUUID().toString();
        }

        // The toolbar is optional; without R.id.toolbar the toolbar title setters below silently
        // do nothing.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setPopupTheme(getPopupTheme());
        }
    }

    protected void onResumeAfterPause(boolean wasPaused) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is read before it is cleared, so onResumeAfterPause sees true only when onPause
        // ran since the previous resume.
        onResumeAfterPause(wasPaused);
        wasPaused = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    public void setToolbarTitle(CharSequence title) {
        if (toolbar == null) return;
        toolbar.setTitle(title);
    }

    public void setToolbarSubtitle(CharSequence msg) {
        if (toolbar == null) return;
        toolbar.setSubtitle(msg);
    }

}
