package com.privotec.publishingsdk.services;

public interface InterstitialsAdsProviders {
    void show();

    void stopAds();

    boolean cacheAd();

    String getName();
}
