/*
 * Adapts one Flurry interstitial to the rewarded-ads bridge. init builds the interstitial from the
 * "flurryVideoSpace" key, attaches a FlurryAdsDelegate as both listener and provider delegate, and
 * starts the first fetch. If any step throws, mEnabled becomes false, and isAdReady, showAd and
 * onResume then leave the ad alone.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.ads.FlurryAdInterstitial;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public class FlurryAdsBridge extends AdsProviderBridgeImpl {
    private static final String TAG = FlurryAdsBridge.class.getSimpleName();

    private FlurryAdInterstitial flurryAdInterstitial;
    private FlurryAdsDelegate mFlurryAdsDelegate;

    public FlurryAdsBridge() {
    }

    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        // Set before the try, so a failure at any step inside it can turn the bridge back off.
        mEnabled = true;
        try {
            String flurryVideoSpace = keys.getString("flurryVideoSpace");
            flurryAdInterstitial = new FlurryAdInterstitial(activity, flurryVideoSpace);
            mFlurryAdsDelegate = new FlurryAdsDelegate(delegate);
            mProviderDelegate = mFlurryAdsDelegate;
            flurryAdInterstitial.setListener(mFlurryAdsDelegate);
            flurryAdInterstitial.fetchAd();
        } catch (Exception e) {
            Log.e(TAG, "FlurryAdsBridge failed initialization, Exception:  " + e.getMessage());
            mEnabled = false;
        }
    }

    public boolean internalIsAdReady() {
        // Asks the interstitial directly, without the mEnabled check that isAdReady makes.
        return flurryAdInterstitial.isReady();
    }

    public boolean isAdReady() {
        boolean retval = false;
        if (mEnabled) {
            retval = flurryAdInterstitial.isReady();
        }
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    public boolean showAd() {
        boolean retval = false;
        // Goes through isAdReady, so a disabled bridge or an unloaded ad returns false without
        // displaying.
        if (isAdReady()) {
            Log.d(TAG, "showAd.");
            flurryAdInterstitial.displayAd();
            retval = true;
        }
        return retval;
    }

    public void onResume(AppLifeCycleResumeState resumeState) {
        // After a resume, fetches again only when no ad is loaded, so a ready ad is not replaced.
        if (mEnabled && !flurryAdInterstitial.isReady()) {
            flurryAdInterstitial.fetchAd();
        }
    }

    public void onPaused() {
    }

    public String getName() {
        return "FlurryAds";
    }
}
