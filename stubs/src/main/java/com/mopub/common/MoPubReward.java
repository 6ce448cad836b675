/*
 * Stand-in (stubs/) for com.mopub.common.MoPubReward of the MoPub SDK (not served). No reward is
 * ever earned here.
 */
package com.mopub.common;

public final class MoPubReward {
    private MoPubReward() {
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward();
    }
}
