/*
 * Stand-in (stubs/) for com.mopub.common.privacy.ConsentDialogListener of the MoPub SDK (not served).
 */
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

public interface ConsentDialogListener {
    void onConsentDialogLoaded();

    void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode);
}
