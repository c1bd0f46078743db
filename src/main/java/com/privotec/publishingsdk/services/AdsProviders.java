package com.privotec.publishingsdk.services;

import android.view.View;

/** A banner ad network as the banners service uses it. */
public interface AdsProviders {
    /** the banner's width in dp, known once the view is created */
    int getWidth();

    /** the banner's height in dp, known once the view is created */
    int getHeight();

    void requestAd();

    void setAdKey(String adKey);

    /** @return the banner's view; the delegate hears the requests' outcome and taps */
    View createAdView(AdsProvidersDelegate delegate);
}
