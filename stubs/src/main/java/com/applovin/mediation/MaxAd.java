/*
 * Stand-in (stubs/) for com.applovin.mediation.MaxAd of the AppLovin SDK (not served). The
 * stand-in SDK never fills, so no ad is ever made.
 */
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    String getCreativeId();
}
