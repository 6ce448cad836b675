/*
 * Stand-in (stubs/) for com.applovin.sdk.AppLovinPrivacySettings of the AppLovin SDK (not served).
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {
    }

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
    }
}
