// Stand-in for the Flurry SDK's FlurryAdInterstitialListener (not served by any registry): hears an interstitial's fetch, display, video end and close.
package com.flurry.android.ads;

public interface FlurryAdInterstitialListener {
    void onFetched(FlurryAdInterstitial flurryAdInterstitial);

    void onRendered(FlurryAdInterstitial flurryAdInterstitial);

    void onDisplay(FlurryAdInterstitial flurryAdInterstitial);

    void onClose(FlurryAdInterstitial flurryAdInterstitial);

    void onAppExit(FlurryAdInterstitial flurryAdInterstitial);

    void onClicked(FlurryAdInterstitial flurryAdInterstitial);

    void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial);

    void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType adErrorType, int errorCode);
}
