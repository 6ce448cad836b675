/*
 * Stand-in (stubs/) for com.mopub.common.MoPub of the MoPub SDK (not served): initializes at once
 * (on the main looper); its privacy manager knows of no consent server.
 */
package com.mopub.common;

import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

import stubs.ads.NoFill;

public class MoPub {
    private static PersonalInfoManager personalInfoManager;

    private MoPub() {
    }

    public static synchronized boolean isSdkInitialized() {
        return personalInfoManager != null;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     SdkInitializationListener listener) {
        synchronized (MoPub.class) {
            if (personalInfoManager == null) {
                personalInfoManager = new PersonalInfoManager();
            }
        }
        NoFill.later(() -> {
            if (listener != null) {
                listener.onInitializationFinished();
            }
        });
    }

    /** Null until the SDK is initialized. */
    public static synchronized PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
