/*
 * Stand-in (stubs/) for com.google.android.gms.ads.reward.RewardItem of play-services-ads (not
 * served). No reward is ever given here.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();
}
