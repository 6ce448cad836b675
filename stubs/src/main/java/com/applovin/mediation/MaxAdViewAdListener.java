/*
 * Stand-in (stubs/) for com.applovin.mediation.MaxAdViewAdListener of the AppLovin SDK (not served).
 */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
