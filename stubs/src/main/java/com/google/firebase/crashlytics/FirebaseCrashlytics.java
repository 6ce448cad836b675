/*
 * Stand-in (stubs/) for com.google.firebase.crashlytics.FirebaseCrashlytics (not served): nothing is
 * sent anywhere; a recorded exception goes to the log only.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "recorded (not sent)", throwable);
    }
}
