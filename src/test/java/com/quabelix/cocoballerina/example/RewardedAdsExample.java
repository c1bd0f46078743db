package com.quabelix.cocoballerina.example;

import android.os.Bundle;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.privotec.publishingsdk.TTAdapterMoPubRewardedAds;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.rewardedads.RewardedAdsImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Rewarded ads as the PSDK starts them from "rewardedAds", then AdMob's mediation drives the MoPub adapter. */
public class RewardedAdsExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Rewarded ads");
        GameDelegates game = host.mDelegates;
        // this launch's providers registered at the PSDK's start; Fyber asks for its first ad 10 s after it.
        // (MoPub's SDK, like the others, lives as long as the process: it still holds the ad it loaded at the first launch.)
        int started = game.mCalls.lastIndexOf("registerProvider(FlurryAds)");
        for (String provider : new String[] {"FlurryAds", "Fyber", "Vungle"}) {
            // A second wait gives up to 20 s in all, which covers Fyber's first request 10 s after
            // start.
            if (!GameHost.waitFor(() -> game.heardSince(started, "adIsReady(" + provider + ")"))) {
                GameHost.waitFor(() -> game.heardSince(started, "adIsReady(" + provider + ")"));
            }
        }
        // showAd() shows the first ready provider in the configuration's order
        RewardedAdsImpl ads = ServiceManager.instance().getRewardedAds();
        int from = game.mCalls.size();
        // Java evaluates the concatenation left to right, so isAdReady() runs before showAd().
        System.out.println("game calls isAdReady() -> " + ads.isAdReady() + ", showAd() -> " + ads.showAd());
        // Waits for FlurryAds to report ready again after the show.
        GameHost.waitFor(() -> game.heardSince(from, "adIsReady(FlurryAds)"));

        GameHost.title("AdMob mediation adapter for MoPub rewarded videos");
        List<String> heard = new ArrayList<>();
        // A dynamic proxy records the name of every listener call in order and returns null for
        // each.
        MediationRewardedVideoAdListener admob = (MediationRewardedVideoAdListener) Proxy.newProxyInstance(
                RewardedAdsExample.class.getClassLoader(), new Class<?>[] {MediationRewardedVideoAdListener.class}, (proxy, method, args) -> {
                    RewardItem reward = args.length > 1 && args[1] instanceof RewardItem ? (RewardItem) args[1] : null;
                    System.out.println("admob <- " + method.getName() + (reward != null ? "(" + reward.getType() + ", " + reward.getAmount() + ")" : ""));
                    heard.add(method.getName());
                    return null;
                });
        TTAdapterMoPubRewardedAds adapter = new TTAdapterMoPubRewardedAds();
        Bundle serverParameters = new Bundle();
        // The ad unit goes to the adapter under the key "parameter".
        serverParameters.putString("parameter", "coco-admob-mopub-unit");
        System.out.println("admob calls initialize(ad unit coco-admob-mopub-unit), loadAd()");
        adapter.initialize(host.mActivity, null, "player-1", admob, serverParameters, new Bundle());
        adapter.loadAd(null, serverParameters, new Bundle());
        // Waits until the proxy has heard onAdLoaded before showVideo(), so the video is shown
        // only once an ad has loaded.
        GameHost.waitFor(() -> heard.contains("onAdLoaded"));
        System.out.println("admob calls showVideo()");
        adapter.showVideo();
        GameHost.waitFor(() -> heard.contains("onAdClosed"));
    }
}
