/*
 * Stand-in (stubs/) for com.google.ads.consent.ConsentInfoUpdateListener of the consent-library
 * (not served).
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
