/*
 * Stand-in (stubs/) for com.mopub.common.LifecycleListener of the MoPub SDK (not served): the
 * activity events a custom event may follow.
 */
package com.mopub.common;

import android.app.Activity;

public interface LifecycleListener {
    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onBackPressed(Activity activity);
}
