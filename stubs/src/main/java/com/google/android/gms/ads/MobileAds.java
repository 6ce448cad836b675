/*
 * Stand-in (stubs/) for com.google.android.gms.ads.MobileAds of play-services-ads (not served):
 * initializes at once (on the main looper); the rewarded-video instance never loads a video.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import stubs.ads.NoFill;

public class MobileAds {
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        NoFill.later(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    /**
     * Dropped here; the library applies the configuration to later ad requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public static void setAppMuted(boolean muted) {
    }

    public static void setAppVolume(float volume) {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd() {
                private RewardedVideoAdListener listener;

                @Override
                public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
                    this.listener = listener;
                }

                @Override
                public boolean isLoaded() {
                    return false;
                }

                @Override
                public void loadAd(String adUnitId, AdRequest request) {
                    // The library loads a video; this stub only reports failure code 3
                    // (ERROR_CODE_NO_FILL), and only to the listener set when loadAd ran.
                    RewardedVideoAdListener l = listener;
                    NoFill.later(() -> {
                        if (l != null) {
                            l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        }
                    });
                }

                @Override
                public void show() {
                }

                @Override
                public void resume(Context context) {
                }

                @Override
                public void pause(Context context) {
                }

                @Override
                public void destroy(Context context) {
                    listener = null;
                }
            };
        }
        return rewardedVideoAd;
    }
}
