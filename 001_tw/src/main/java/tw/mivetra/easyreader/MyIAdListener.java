/*
 * Maps AppLovin MaxAdListener callbacks, and direct notifyLoaded and notifyFailed calls, onto five
 * abstract hooks for subclasses. Each forwards only while the weakly held activity exists and is
 * not finishing, and runs on the calling thread with no thread switch. Load failures from either
 * path reach onFailed and loads from either path reach onLoaded; ad and error details are not
 * passed to the hooks.
 */
package tw.mivetra.easyreader;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import java.lang.ref.WeakReference;

public abstract class MyIAdListener implements MaxAdListener {

    private final WeakReference activityRef;

    public MyIAdListener(Activity a) {
        this.activityRef = new WeakReference<Activity>(a);
    }

    protected boolean isAlive() {
        Activity a = (Activity) activityRef.get();
        return a != null && !a.isFinishing();
    }

    /**
     * Final, so code outside the Max callbacks reaches onFailed only through the same liveness
     * check.
     */
    public final void notifyFailed() {

        Activity a = (Activity) activityRef.get();
        if (a == null) return;

        if (!isAlive()) {
            return;
        }

        onFailed();
    }

    public final void notifyLoaded() {

        Activity a = (Activity) activityRef.get();
        if (a == null) return;

        if (!isAlive()) {
            return;
        }

        onLoaded();
    }


    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

        Activity a = (Activity) activityRef.get();
        if (a == null) return;

        if (!isAlive()) {
            return;
        }

        onDisplayFailed();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

        Activity a = (Activity) activityRef.get();
        if (a == null) return;

        if (!isAlive()) {
            return;
        }

        onDisplayed();
    }


    @Override
    public void onAdHidden(MaxAd ad) {

        Activity a = (Activity) activityRef.get();
        if (a == null) return;

        if (!isAlive()) {
            return;
        }

        onHidden();
    }

    /**
     * Clicks are ignored; no hook is called.
     */
    @Override
    public void onAdClicked(MaxAd ad) {

    }

    /**
     * The ad unit id and error are discarded because onFailed takes no arguments.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

        Activity a = (Activity) activityRef.get();
        if (a == null) return;

        if (!isAlive()) {
            return;
        }

        onFailed();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {

        Activity a = (Activity) activityRef.get();
        if (a == null) return;

        if (!isAlive()) {
            return;
        }

        onLoaded();
    }

    /**
     * Returns null once the activity has been garbage-collected.
     */
    public Activity getActivity() {
        return (Activity) activityRef.get();
    }

    public abstract void onHidden();

    public abstract void onDisplayFailed();

    public abstract void onDisplayed();

    public abstract void onLoaded();

    public abstract void onFailed();
}
