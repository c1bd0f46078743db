package com.privotec.publishingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.quabelix.cocoballerina.example.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTAdapterMoPubRewardedAdsTest {
    /**
     * The final assertion compares the whole list, so both the order and the number of calls
     * matter.
     */
    private final List<String> mHeard = new ArrayList<>();

    /** AdMob mediation's side: records what the adapter reports. */
    private final MediationRewardedVideoAdListener mAdMob = new MediationRewardedVideoAdListener() {
        public void onInitializationSucceeded(MediationRewardedVideoAdAdapter adapter) { mHeard.add("initialized"); }
        public void onAdLoaded(MediationRewardedVideoAdAdapter adapter) { mHeard.add("loaded"); }
        public void onAdFailedToLoad(MediationRewardedVideoAdAdapter adapter, int errorCode) { mHeard.add("failed " + errorCode); }
        public void onAdOpened(MediationRewardedVideoAdAdapter adapter) { mHeard.add("opened"); }
        public void onVideoStarted(MediationRewardedVideoAdAdapter adapter) { mHeard.add("started"); }
        public void onAdClicked(MediationRewardedVideoAdAdapter adapter) { mHeard.add("clicked"); }
        public void onAdClosed(MediationRewardedVideoAdAdapter adapter) { mHeard.add("closed"); }
        public void onRewarded(MediationRewardedVideoAdAdapter adapter, RewardItem item) {
            mHeard.add("rewarded " + item.getType() + " " + item.getAmount());
        }
    };

    @Test
    public void admobMediationInitializesLoadsShowsAndIsRewardedWithMoPubsLabelAndAmount() throws Exception {
        GameHost host = new GameHost();
        try {
            host.launch(new JSONObject("{\"global\":{\"audience\":\"children\"}}"));
            TTAdapterMoPubRewardedAds adapter = new TTAdapterMoPubRewardedAds();
            Bundle serverParameters = new Bundle();
            // A fresh unit name on each run, so nothing kept for a unit by an earlier run applies
            // here.
            serverParameters.putString("parameter", "admob-unit-" + System.nanoTime());
            adapter.initialize(host.mActivity, null, "player", mAdMob, serverParameters, new Bundle());
            assertTrue(adapter.isInitialized());
            assertTrue(mHeard.isEmpty()); // initialized once MoPub's start has finished

            // Only the first load fails (the NO_FILL entry below); the second one loads.
            MoPubRewardedVideos.sFailNextLoad = true;
            adapter.loadAd(null, serverParameters, new Bundle());
            GameHost.idle();
            adapter.loadAd(null, serverParameters, new Bundle());
            GameHost.idle();
            adapter.loadAd(null, serverParameters, new Bundle()); // already loaded: answered at once
            adapter.showVideo();
            GameHost.idle();
            adapter.showVideo(); // nothing loaded
            // The adapter reports MoPub errors to AdMob as the hashCode of MoPub's error constant.
            // The last entry comes from the show with nothing loaded. "started" is expected before
            // "opened".
            assertEquals(Arrays.asList("initialized", "failed " + MoPubErrorCode.NO_FILL.hashCode(), "loaded", "loaded",
                    "started", "opened", "rewarded reward 1", "closed", "failed " + MoPubErrorCode.MRAID_LOAD_ERROR.hashCode()), mHeard);
        } finally {
            // Runs in finally, so a failed assertion still shuts the host down before the next
            // test.
            host.quit();
            host.stop();
        }
    }
}
