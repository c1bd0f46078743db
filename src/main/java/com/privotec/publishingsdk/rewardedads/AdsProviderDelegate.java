package com.privotec.publishingsdk.rewardedads;

/**
 * Hears the rewarded ad providers' events; each call names the provider.
 * The rewarded ads service implements it for its bridges and passes every event on to the game's one.
 */
public interface AdsProviderDelegate {
    void registerProvider(String provider);

    void adIsReady(String provider);

    void adIsNotReady(String provider);

    void adWillShow(String provider);

    void adShouldReward(String provider);

    void adShouldNotReward(String provider);

    void adDidClose(String provider);
}
