package com.privotec.publishingsdk.services;

/**
 * An interstitial ad network as the locations service uses it. It reports to the LocationInternalDelegate it was
 * created with, passing itself as the caller.
 */
public interface InterstitialsAdsProviders {
    /** shows the loaded ad */
    void show();

    /** the game stopped the ads: no more shows */
    void stopAds();

    /** @return true when a load was requested */
    boolean cacheAd();

    String getName();
}
