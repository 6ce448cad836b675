/*
 * Stand-in (stubs/) for com.mopub.common.logging.MoPubLog of the MoPub SDK (not served): to the log.
 */
package com.mopub.common.logging;

import android.util.Log;

public final class MoPubLog {
    private MoPubLog() {
    }

    public static void d(String message) {
        Log.d("MoPub", message);
    }
}
