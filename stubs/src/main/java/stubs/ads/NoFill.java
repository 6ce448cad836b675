/*
 * Stand-in (stubs/) helper shared by the ad SDK stand-ins (play-services-ads, MoPub, Vpon, MobFox):
 * every ad request ends in "no fill", told on the main looper after the call returns. No ad fills.
 */
package stubs.ads;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public final class NoFill {
    public static final String MESSAGE = "No fill (ads are stand-ins in this build)";

    private NoFill() {
    }

    public static void later(Runnable tell) {
        new Handler(Looper.getMainLooper()).post(tell);
    }

    /** play-services-ads: both failure callbacks, the newer one first. */
    public static void tell(AdListener listener) {
        later(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, NoFill.MESSAGE));
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
