/*
 * Stand-in (stubs/) for com.google.android.gms.ads.reward.RewardedVideoAd of play-services-ads (not
 * served); MobileAds hands out the one instance, which never loads a video.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean isLoaded();

    void loadAd(String adUnitId, AdRequest request);

    void show();

    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);
}
