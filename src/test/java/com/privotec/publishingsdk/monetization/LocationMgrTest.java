package com.privotec.publishingsdk.monetization;

import static com.privotec.publishingsdk.Launches.config;
import static com.privotec.publishingsdk.Launches.launchReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.mopub.mobileads.MoPubInterstitial;
import com.privotec.publishingsdk.core.ServiceManager;
import com.quabelix.cocoballerina.example.GameHost;
import com.vungle.warren.Vungle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationMgrTest {
    private GameHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new GameHost();
    }

    @After
    public void tearDown() {
        mHost.quit();
        mHost.stop();
    }

    private LocationMgrImpl locations() {
        return ServiceManager.instance().getLocationMgr();
    }

    private boolean heard(String callStart) {
        // Searches every call since launch, matching by prefix, so the provider name can close the
        // expected text.
        return GameHost.waitFor(() -> mHost.mDelegates.heardSince(0, callStart));
    }

    private boolean ready(String location) {
        return GameHost.waitFor(() -> locations().isLocationReady(location));
    }

    @Test
    public void aLocationShowsItsProvidersAdWhichIsClickedClosedAndLoadedAgain() throws Exception {
        launchReady(mHost, config(mHost, "locations"));
        assertTrue(ready("levelEnd"));
        // Makes the next shown interstitial report a click.
        MoPubInterstitial.sClickNextShow = true;
        assertTrue(locations().show("levelEnd"));
        assertTrue(heard("onShown(levelEnd, MoPubInterstitialsAdsProviders)"));
        assertTrue(heard("onClicked(levelEnd, MoPubInterstitialsAdsProviders)"));
        assertTrue(heard("onClosed(levelEnd, MoPubInterstitialsAdsProviders)"));
        // After closing, the location loads a new ad and becomes ready again.
        assertTrue(ready("levelEnd"));

        // The ad already loaded still shows, but the reload after it fails. The location then
        // fails and refuses to show.
        MoPubInterstitial.sFailNextLoad = true;
        assertTrue(locations().show("levelEnd"));
        assertTrue(heard("onLocationFailed(levelEnd, MoPubInterstitialsAdsProviders)"));
        // Both a failed location and an unknown one make show return false.
        assertFalse(locations().show("levelEnd") || locations().show("noSuchLocation"));
    }

    @Test
    public void thePromotionPageIsPreferredAndChartboostStandsInWhereItHasNoPage() throws Exception {
        JSONObject config = config(mHost, "locations");
        // dailyGift is mapped to the promotionPage provider, which has no page for it.
        config.getJSONObject("locations").getJSONObject("locations").put("dailyGift", "promotionPage");
        launchReady(mHost, config);
        for (String location : new String[] {"gameStart", "moreGames", "dailyGift"}) {
            assertTrue(ready(location));
            assertTrue(locations().show(location));
            // only the page opens a web view: Chartboost shows moreGames (its page failed) and dailyGift (none)
            assertEquals(location.equals("gameStart"), GameHost.find(mHost.mActivity.getWindow().getDecorView(), WebView.class) != null);
            assertTrue(heard("onShown(" + location + ", PromotionPageChartboost)"));
            // Back closes the ad; the activity must stay open.
            mHost.mActivity.onBackPressed();
            assertTrue(heard("onClosed(" + location + ", PromotionPageChartboost)"));
            assertFalse(mHost.mActivity.isFinishing());
        }
    }

    @Test
    public void whenBothThePageAndChartboostFailTheLocationFails() throws Exception {
        JSONObject config = config(mHost, "locations");
        // Replaces the sample's Chartboost section, so Chartboost cannot stand in when moreGames'
        // page fails. Other locations still get ready.
        config.getJSONObject("locations").put("chartboost", new JSONObject().put("appId", ""));
        launchReady(mHost, config);
        assertTrue(heard("onLocationFailed(moreGames, PromotionPageChartboost)"));
        assertFalse(locations().show("moreGames"));
        assertTrue(ready("gameStart"));
    }

    @Test
    public void vungleHearsOnlyItsPlacement() throws Exception {
        JSONObject config = config(mHost, "locations", "rewardedAds");
        JSONArray rewarded = config.getJSONObject("rewardedAds").getJSONArray("providers");
        // Keeps only the last rewarded provider, which is Vungle's bridge (heard below).
        config.getJSONObject("rewardedAds").put("providers", new JSONArray().put(rewarded.get(rewarded.length() - 1)));
        launchReady(mHost, config);
        // Both Vungle uses are loaded: the interstitial location and the rewarded video.
        assertTrue(ready("sceneChange") && heard("adIsReady(Vungle)"));
        // a rewarded video of the other placement plays, then its next load fails: the location hears none of it
        Vungle.sFailNextLoad = true;
        assertTrue(ServiceManager.instance().getRewardedAds().showAd());
        assertTrue(heard("adIsNotReady(Vungle)"));
        assertFalse(mHost.mDelegates.heardSince(0, "onShown(sceneChange"));
        // The location's own ad is untouched by the rewarded video's play and failed load.
        assertTrue(locations().isLocationReady("sceneChange"));
        // nor does the interstitial provider report the rewarded video's end
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocationMgrImpl")) {
            assertFalse(item.msg, item.msg.contains("VungleAdsProviders"));
        }
    }

    @Test
    public void vungleInterstitialsStartVungleWhenTheRewardedAdsHaveNoVungleBridge() throws Exception {
        JSONObject config = config(mHost, "locations", "rewardedAds");
        JSONArray rewarded = config.getJSONObject("rewardedAds").getJSONArray("providers");
        config.getJSONObject("rewardedAds").put("providers", new JSONArray().put(rewarded.get(2))); // MoPub only
        // a placement of its own: Vungle knows it only if this launch starts Vungle
        config.getJSONObject("locations").getJSONObject("providers").getJSONObject("vungle")
                .getJSONObject("attributes").put("placementid", "COCO_INTERSTITIAL_" + System.nanoTime());
        // With no Vungle bridge among the rewarded ads, the interstitial provider must start
        // Vungle itself for sceneChange to get ready.
        launchReady(mHost, config);
        assertTrue(ready("sceneChange"));
        assertTrue(locations().show("sceneChange"));
        assertTrue(heard("onShown(sceneChange, VungleAdsProviders)"));
        assertTrue(heard("onClosed(sceneChange, VungleAdsProviders)"));
    }

    @Test
    public void stoppedIronSourceFailsToShowAndChartboostStandsInNoMore() throws Exception {
        launchReady(mHost, config(mHost, "locations"));
        assertTrue(ready("pauseMenu") && ready("moreGames"));
        // Stopped after both locations were ready. Chartboost's moreGames is no longer ready at
        // once.
        locations().stopAds();
        assertFalse(locations().isLocationReady("moreGames"));
        // show still returns true; the failure comes from IronSource as onShowFailed, with no
        // onShown.
        assertTrue(locations().show("pauseMenu"));
        assertTrue(heard("onShowFailed(pauseMenu, IronSourceAdsProviders)"));
        assertFalse(mHost.mDelegates.heardSince(0, "onShown(pauseMenu"));
    }
}
