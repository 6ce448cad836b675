/*
 * Stand-in (stubs/) helper of the AppLovin SDK stand-in: the error every load ends with, told on
 * the main looper. No ad ever fills.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

final class NoFill {
    static final MaxError ERROR = new MaxError() {
        @Override
        public int getCode() {
            return 204; // no fill
        }

        @Override
        public String getMessage() {
            return "No fill (ads are stand-ins in this build)";
        }
    };

    private NoFill() {
    }

    static void tell(String adUnitId, MaxAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoadFailed(adUnitId, ERROR);
            }
        });
    }
}
