/*
 * Rewarded-ad events keyed by provider name; RewardedAdsImpl receives them from the bridges and
 * forwards each one to the game's instance.
 */
package com.privotec.publishingsdk.rewardedads;

public interface AdsProviderDelegate {
    void registerProvider(String provider);

    void adIsReady(String provider);

    void adIsNotReady(String provider);

    void adWillShow(String provider);

    void adShouldReward(String provider);

    void adShouldNotReward(String provider);

    void adDidClose(String provider);
}
