/*
 * Stand-in (stubs/) for com.mopub.mobileads.MoPubRewardedVideoManager of the MoPub SDK (not
 * served): where custom events report rewarded-video events; nothing listens here.
 */
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

/**
 * Each method drops its call, while MoPub's class passes these events on to the app's
 * rewarded-video listener.
 */
public final class MoPubRewardedVideoManager {
    private MoPubRewardedVideoManager() {
    }

    public static void onRewardedVideoLoadSuccess(Class<?> customEventClass, String adUnitId) {
    }

    public static void onRewardedVideoLoadFailure(Class<?> customEventClass, String adUnitId, MoPubErrorCode errorCode) {
    }

    public static void onRewardedVideoStarted(Class<?> customEventClass, String adUnitId) {
    }

    public static void onRewardedVideoPlaybackError(Class<?> customEventClass, String adUnitId, MoPubErrorCode errorCode) {
    }

    public static void onRewardedVideoClicked(Class<?> customEventClass, String adUnitId) {
    }

    public static void onRewardedVideoClosed(Class<?> customEventClass, String adUnitId) {
    }

    public static void onRewardedVideoCompleted(Class<?> customEventClass, String adUnitId, MoPubReward reward) {
    }
}
