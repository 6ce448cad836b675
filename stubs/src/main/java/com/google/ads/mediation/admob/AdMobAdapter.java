/*
 * Stand-in (stubs/) for com.google.ads.mediation.admob.AdMobAdapter of play-services-ads (not
 * served): only the class that keys the AdMob network extras of a request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
