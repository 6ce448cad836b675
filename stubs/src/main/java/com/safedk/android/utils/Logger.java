/*
 * Stand-in (stubs/) for com.safedk.android.utils.Logger, a bridge class that the SafeDK build-time
 * instrumentation adds (not served): the trace line it writes before each instrumented call.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
