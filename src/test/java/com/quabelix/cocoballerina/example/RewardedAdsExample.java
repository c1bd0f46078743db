package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.flurry.android.ads.FlurryAdInterstitial;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.fyber.requesters.RewardedVideoRequester;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.privotec.publishingsdk.TTAdapterMoPubRewardedAds;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.rewardedads.RewardedAdsImpl;
import com.vungle.warren.Vungle;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Jobs 10 and 14: rewarded ads from Flurry, Fyber, MoPub and Vungle as the PSDK starts them from "rewardedAds",
 * then the AdMob mediation adapter for MoPub rewarded videos driven as AdMob would.
 */
public class RewardedAdsExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Rewarded ads: the configured providers start");
        GameDelegates game = host.mDelegates;
        // this launch's providers registered at the PSDK's start; Fyber asks for its first ad 10 s after it.
        // (MoPub's SDK, like the others, lives as long as the process: it still holds the ad it loaded at the first launch.)
        int started = game.mCalls.lastIndexOf("registerProvider(FlurryAds)");
        System.out.println("providers registered at this launch's start: " + game.mCalls.subList(started, game.mCalls.size())
                .stream().filter(call -> call.startsWith("registerProvider")).collect(Collectors.toList()));
        for (String provider : new String[] {"FlurryAds", "Fyber", "Vungle"}) {
            waitLong(() -> game.mCalls.subList(started, game.mCalls.size()).contains("adIsReady(" + provider + ")"));
        }
        RewardedAdsImpl ads = ServiceManager.instance().getRewardedAds();
        System.out.println("game calls isAdReady() -> " + ads.isAdReady());

        // showAd() shows the first ready provider in the configuration's order; once a provider has shown a
        // completed and a skipped video, its next request finds no ad, so the next provider comes
        GameHost.title("Rewarded ads: Flurry");
        show(game, ads, "FlurryAds");
        System.out.println("the player closes the next video before its end, and Flurry's next fetch finds no ad:");
        FlurryAdInterstitial.sSkipNextVideo = true;
        FlurryAdInterstitial.sFailNextFetch = true;
        show(game, ads, "FlurryAds");

        GameHost.title("Rewarded ads: Fyber (its ad is an activity whose result comes back to the game's activity)");
        playFyber(host, ads, false);
        System.out.println("the player backs out of the next video, and Fyber's next request finds no ad:");
        RewardedVideoRequester.sFailNextRequest = true;
        playFyber(host, ads, true);

        GameHost.title("Rewarded ads: MoPub, and a back press while its ad is open");
        int from = game.mCalls.size();
        System.out.println("game calls showAd() -> " + ads.showAd());
        runUntil(() -> game.mCalls.subList(from, game.mCalls.size()).contains("adWillShow(mopub-rv)"));
        host.mActivity.onBackPressed();
        System.out.println("back press while MoPub's ad is open: the PSDK handed it to MoPub, game's activity finishing -> "
                + host.mActivity.isFinishing());
        waitClosed(game, from, "mopub-rv");
        System.out.println("the player closes the next video before its end, and MoPub's next load finds no ad:");
        MoPubRewardedVideos.sSkipNextVideo = true;
        MoPubRewardedVideos.sFailNextLoad = true;
        show(game, ads, "mopub-rv");

        GameHost.title("Rewarded ads: Vungle");
        show(game, ads, "Vungle");
        System.out.println("the player closes the next video before its end, and Vungle's next load finds no ad:");
        Vungle.sSkipNextVideo = true;
        Vungle.sFailNextLoad = true;
        show(game, ads, "Vungle");
        System.out.println("no provider has an ad now (each asks again later): game calls isAdReady() -> " + ads.isAdReady()
                + ", showAd() -> " + ads.showAd());

        admobAdapter(host);
    }

    /** The game shows an ad and waits until it closed (and the provider asked for its next ad). */
    private static void show(GameDelegates game, RewardedAdsImpl ads, String provider) {
        int from = game.mCalls.size();
        System.out.println("game calls showAd() -> " + ads.showAd());
        waitClosed(game, from, provider);
    }

    private static void waitClosed(GameDelegates game, int from, String provider) {
        waitLong(() -> game.mCalls.subList(from, game.mCalls.size()).contains("adDidClose(" + provider + ")"));
    }

    private static void playFyber(GameHost host, RewardedAdsImpl ads, boolean userBacksOut) {
        int from = host.mDelegates.mCalls.size();
        System.out.println("game calls showAd() -> " + ads.showAd());
        ShadowActivity.IntentForResult started = shadowOf(host.mActivity).getNextStartedActivityForResult();
        System.out.println("started for result: " + started.intent.getComponent().getClassName() + ", request code " + started.requestCode);
        Activity video = Robolectric.buildActivity(RewardedVideoActivity.class, started.intent).create().get();
        if (userBacksOut) {
            video.onBackPressed();
        }
        GameHost.idle();
        ShadowActivity videoShadow = shadowOf(video);
        System.out.println("Fyber's video " + (userBacksOut ? "closed by the user" : "played to its end") + ": result "
                + videoShadow.getResultCode() + ", " + RewardedVideoActivity.ENGAGEMENT_STATUS + "="
                + videoShadow.getResultIntent().getStringExtra(RewardedVideoActivity.ENGAGEMENT_STATUS));
        shadowOf(host.mActivity).receiveResult(started.intent, videoShadow.getResultCode(), videoShadow.getResultIntent());
        waitClosed(host.mDelegates, from, "Fyber");
    }

    /** Job 14: AdMob's mediation drives the MoPub adapter. */
    private static void admobAdapter(GameHost host) {
        GameHost.title("AdMob mediation adapter for MoPub rewarded videos");
        final boolean[] closed = new boolean[1];
        final boolean[] loaded = new boolean[1];
        MediationRewardedVideoAdListener admob = new MediationRewardedVideoAdListener() {
            @Override
            public void onInitializationSucceeded(MediationRewardedVideoAdAdapter adapter) {
                System.out.println("admob <- onInitializationSucceeded");
            }

            @Override
            public void onAdLoaded(MediationRewardedVideoAdAdapter adapter) {
                System.out.println("admob <- onAdLoaded");
                loaded[0] = true;
            }

            @Override
            public void onAdFailedToLoad(MediationRewardedVideoAdAdapter adapter, int errorCode) {
                System.out.println("admob <- onAdFailedToLoad(" + errorCode + ")");
            }

            @Override
            public void onAdOpened(MediationRewardedVideoAdAdapter adapter) {
                System.out.println("admob <- onAdOpened");
            }

            @Override
            public void onVideoStarted(MediationRewardedVideoAdAdapter adapter) {
                System.out.println("admob <- onVideoStarted");
            }

            @Override
            public void onAdClicked(MediationRewardedVideoAdAdapter adapter) {
                System.out.println("admob <- onAdClicked");
            }

            @Override
            public void onAdClosed(MediationRewardedVideoAdAdapter adapter) {
                System.out.println("admob <- onAdClosed");
                closed[0] = true;
            }

            @Override
            public void onRewarded(MediationRewardedVideoAdAdapter adapter, RewardItem rewardItem) {
                System.out.println("admob <- onRewarded(" + rewardItem.getType() + ", " + rewardItem.getAmount() + ")");
            }
        };
        TTAdapterMoPubRewardedAds adapter = new TTAdapterMoPubRewardedAds();
        Bundle serverParameters = new Bundle();
        serverParameters.putString("parameter", "coco-admob-mopub-unit");
        System.out.println("admob calls initialize(ad unit coco-admob-mopub-unit)");
        adapter.initialize(host.mActivity, null, "player-1", admob, serverParameters, new Bundle());
        System.out.println("admob calls loadAd()");
        adapter.loadAd(null, serverParameters, new Bundle());
        GameHost.waitFor(() -> loaded[0]);
        System.out.println("admob calls showVideo()");
        adapter.showVideo();
        GameHost.waitFor(() -> closed[0]);
        System.out.println("admob calls showVideo() with nothing loaded");
        adapter.showVideo();
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** GameHost.waitFor for up to 20 s (Fyber's first request comes 10 s after its start). */
    private static void waitLong(BooleanSupplier condition) {
        if (!GameHost.waitFor(condition) && !GameHost.waitFor(condition)) {
            System.out.println("(timed out)");
        }
    }
}
