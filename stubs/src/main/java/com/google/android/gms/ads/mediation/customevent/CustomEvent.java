/*
 * Stand-in (stubs/) for com.google.android.gms.ads.mediation.customevent.CustomEvent of
 * play-services-ads (not served): the lifecycle of a mediation custom event.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
