package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reports Flurry interstitial callbacks as provider events named "FlurryAds", and registers that
 * name when built.
 */
public class FlurryAdsDelegate extends ProvidersDelegate implements FlurryAdInterstitialListener {
    private static final String TAG = FlurryAdsDelegate.class.getSimpleName();

    public FlurryAdsDelegate(AdsProviderDelegate delegate) {
        // Checked only when assertions are enabled.
        assert (delegate != null);
        mDelegate = delegate;
        mEnabled = true;
        mDelegate.registerProvider("FlurryAds");
    }

    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        // Callback for when an interstitialAd has successfully been fetched into memory,
        // and is ready to display to the user.
        mDelegate.adIsReady("FlurryAds");
        Log.d(TAG, "Ad is ready.");
    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
        mDelegate.adWillShow("FlurryAds");
        Log.d(TAG, "ad will show.");
    }

    /**
     * A shown ad is spent, so readiness is dropped and the next fetch starts at once.
     */
    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
        mDelegate.adDidClose("FlurryAds");
        Log.d(TAG, "ad did close.");
        mDelegate.adIsNotReady("FlurryAds");
        flurryAdInterstitial.fetchAd();
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {
        // Callback for when a user clicks on a FlurryAdInterstitial and will leave the
        // application (ex: when the user clicks on an ad that launches the app store).
    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
        // Callback for when an FlurryAdInterstitial is clicked by a user.
    }

    /**
     * Reward depends only on the video completing. A close without completion sends no
     * adShouldNotReward.
     */
    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {
        mDelegate.adShouldReward("FlurryAds");
        Log.d(TAG, "Ad should reward.");
    }

    /**
     * Only FETCH errors retry. Each failure creates its own one-thread pool for a single retry 30
     * seconds later.
     */
    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType adErrorType, int errorCode) {
        // This method is called when the Interstitial ad fails to request or display an ad.
        if (adErrorType == FlurryAdErrorType.FETCH) {

            mDelegate.adIsNotReady("FlurryAds");
            Log.d(TAG, "Ad is not ready. Will try to fetch ad in again in (about) 30 seconds.");

            // Create a new scheduled executor to run after 30 seconds
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

            // Schedule the new executor to attempt to fetch an ad again.
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    flurryAdInterstitial.fetchAd();
                }
            }, 30, TimeUnit.SECONDS);
            // The pending retry still runs; the pool's thread ends afterwards
            scheduledExecutorService.shutdown();
        }
    }

    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {
        // Callback for when an interstitialAd has been rendered successfully. Ad is now ready to be displayed.
    }
}
