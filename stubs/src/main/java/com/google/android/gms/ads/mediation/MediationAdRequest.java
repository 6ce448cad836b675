/*
 * Stand-in (stubs/) for com.google.android.gms.ads.mediation.MediationAdRequest of play-services-ads
 * (not served): what a mediation custom event is asked with. The stand-in SDK never mediates.
 */
package com.google.android.gms.ads.mediation;

import android.location.Location;

public interface MediationAdRequest {
    Location getLocation();

    boolean isTesting();
}
