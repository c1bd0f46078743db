package com.privotec.publishingsdk.monetization;

import static com.quabelix.cocoballerina.example.InterstitialsExample.config;
import static com.quabelix.cocoballerina.example.InterstitialsExample.findWebView;
import static com.quabelix.cocoballerina.example.InterstitialsExample.launchReady;
import static com.quabelix.cocoballerina.example.InterstitialsExample.publishPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mopub.mobileads.MoPubInterstitial;
import com.privotec.publishingsdk.core.ServiceManager;
import com.quabelix.cocoballerina.example.GameHost;
import com.quabelix.cocoballerina.example.InterstitialsExample;
import com.vungle.warren.Vungle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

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
        return GameHost.waitFor(() -> InterstitialsExample.heard(mHost, 0, callStart));
    }

    private boolean ready(String location) {
        return GameHost.waitFor(() -> locations().isLocationReady(location));
    }

    @Test
    public void aLocationShowsItsProvidersAdWhichIsClickedClosedAndLoadedAgain() throws Exception {
        launchReady(mHost, config(mHost, "locations"));
        assertTrue(ready("levelEnd"));
        MoPubInterstitial.sClickNextShow = true;
        assertTrue(locations().show("levelEnd"));
        assertTrue(heard("onShown(levelEnd, MoPubInterstitialsAdsProviders)"));
        assertTrue(heard("onClicked(levelEnd, MoPubInterstitialsAdsProviders)"));
        assertTrue(heard("onClosed(levelEnd, MoPubInterstitialsAdsProviders)"));
        assertTrue(ready("levelEnd"));

        MoPubInterstitial.sFailNextLoad = true;
        assertTrue(locations().show("levelEnd"));
        assertTrue(heard("onLocationFailed(levelEnd, MoPubInterstitialsAdsProviders)"));
        assertFalse(locations().show("levelEnd") || locations().show("noSuchLocation"));
    }

    @Test
    public void thePromotionPageIsPreferredAndChartboostStandsInWhereItHasNoPage() throws Exception {
        publishPage(mHost, "gameStart");
        JSONObject config = config(mHost, "locations");
        config.getJSONObject("locations").getJSONObject("locations").put("dailyGift", "promotionPage");
        launchReady(mHost, config);
        for (String location : new String[] {"gameStart", "moreGames", "dailyGift"}) {
            assertTrue(ready(location));
            assertTrue(locations().show(location));
            // only the page opens a web view: Chartboost shows moreGames (its page failed) and dailyGift (none)
            assertEquals(location.equals("gameStart"), findWebView(mHost.mActivity.getWindow().getDecorView()) != null);
            assertTrue(heard("onShown(" + location + ", PromotionPageChartboost)"));
            mHost.mActivity.onBackPressed();
            assertTrue(heard("onClosed(" + location + ", PromotionPageChartboost)"));
            assertFalse(mHost.mActivity.isFinishing());
        }
    }

    @Test
    public void whenBothThePageAndChartboostFailTheLocationFails() throws Exception {
        publishPage(mHost, "gameStart");
        JSONObject config = config(mHost, "locations");
        config.getJSONObject("locations").put("chartboost", new JSONObject().put("appId", ""));
        launchReady(mHost, config);
        assertTrue(heard("onLocationFailed(moreGames, PromotionPageChartboost)"));
        assertFalse(locations().show("moreGames"));
        assertTrue(ready("gameStart"));
    }

    @Test
    public void vungleHearsOnlyItsPlacementAndRetriesLoadsUntilItGivesUp() throws Exception {
        JSONObject config = config(mHost, "locations", "rewardedAds");
        JSONArray rewarded = config.getJSONObject("rewardedAds").getJSONArray("providers");
        config.getJSONObject("rewardedAds").put("providers", new JSONArray().put(rewarded.get(rewarded.length() - 1)));
        launchReady(mHost, config);
        assertTrue(ready("sceneChange") && heard("adIsReady(Vungle)"));
        // a rewarded video of the other placement plays, then its next load fails: the location hears none of it
        Vungle.sFailNextLoad = true;
        assertTrue(ServiceManager.instance().getRewardedAds().showAd());
        assertTrue(heard("adIsNotReady(Vungle)"));
        assertFalse(InterstitialsExample.heard(mHost, 0, "onShown(sceneChange"));
        assertTrue(locations().isLocationReady("sceneChange"));

        // the interstitial's next load finds the SDK down: it retries every second, five times, then fails
        ReflectionHelpers.setStaticField(Vungle.class, "sInitialized", false);
        try {
            assertTrue(locations().show("sceneChange"));
            assertTrue(heard("onClosed(sceneChange, VungleAdsProviders)"));
            long closed = System.currentTimeMillis();
            assertTrue(heard("onLocationFailed(sceneChange, VungleAdsProviders)"));
            assertTrue(System.currentTimeMillis() - closed >= 2000);
        } finally {
            ReflectionHelpers.setStaticField(Vungle.class, "sInitialized", true);
        }
    }

    @Test
    public void stoppedIronSourceFailsToShow() throws Exception {
        launchReady(mHost, config(mHost, "locations"));
        assertTrue(ready("pauseMenu"));
        locations().stopAds();
        assertTrue(locations().show("pauseMenu"));
        assertTrue(heard("onShowFailed(pauseMenu, IronSourceAdsProviders)"));
        assertFalse(InterstitialsExample.heard(mHost, 0, "onShown(pauseMenu"));
    }
}
