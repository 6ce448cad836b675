/*
 * Base type for banner providers. It holds the activity weakly, the event listener and whether the
 * banner fills the primary slot, and createBanner picks the provider from the Admob preference.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

import tw.mivetra.easyreader.helper.PluginsHelper;

public abstract class BannerUtils {
    /**
     * Held weakly so a banner object does not keep its Activity from being garbage collected;
     * getActivity can therefore return null.
     */
    protected WeakReference activityRef;
    protected MyBannerAdListener listener = null;
    private final boolean isPrimary;

    /**
     * With preferredAdmob true, the primary slot gets GpsBanner and the secondary slot gets
     * AppLovinBanner; with it false the two swap.
     */
    public static BannerUtils createBanner(Activity activity, boolean primary) {
        boolean defAdmob = PluginsHelper.getInstance(activity).preferredAdmob();
        if (primary) {
            return defAdmob ? new GpsBanner(activity, true) : new AppLovinBanner(activity, true);
        } else {
            return defAdmob ? new AppLovinBanner(activity, false) : new GpsBanner(activity, false);
        }
    }

    BannerUtils(Activity activity, boolean isPrimary) {
        this.activityRef = new WeakReference(activity);
        this.isPrimary = isPrimary;
    }

    public abstract View createView();

    public void destroyView(View view) {
    }

    public Activity getActivity() {
        return (Activity)this.activityRef.get();
    }

    public boolean isPrimary() {
        return this.isPrimary;
    }

    public abstract void hideView(View view);

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public abstract void pauseView(View view);

    public void setListener(MyBannerAdListener listener) {
        this.listener = listener;
    }

    public abstract void showView(View view);

    /**
     * False once the activity is collected or finishing.
     */
    public boolean isActivityAlive() {
        Activity act = (Activity)this.activityRef.get();
        return act != null && !act.isFinishing();
    }
}
