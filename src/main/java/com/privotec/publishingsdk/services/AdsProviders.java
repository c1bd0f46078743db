package com.privotec.publishingsdk.services;

import android.view.View;

public interface AdsProviders {
    // width and height in dp, known once the view is created
    int getWidth();

    int getHeight();

    void requestAd();

    void setAdKey(String adKey);

    View createAdView(AdsProvidersDelegate delegate);
}
