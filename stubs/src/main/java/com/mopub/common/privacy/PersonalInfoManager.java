/*
 * Stand-in (stubs/) for com.mopub.common.privacy.PersonalInfoManager of the MoPub SDK (not served):
 * there is no consent server, so whether GDPR applies stays unknown (null) and the consent dialog
 * never loads.
 */
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

import stubs.ads.NoFill;

public class PersonalInfoManager {
    public PersonalInfoManager() {
    }

    public Boolean gdprApplies() {
        return null;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        NoFill.later(() -> {
            if (listener != null) {
                listener.onConsentDialogLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public boolean isConsentDialogReady() {
        return false;
    }

    public boolean showConsentDialog() {
        return false;
    }
}
