/*
 * Robolectric tests of rewarded ads with the sample configuration's four providers, run one at a
 * time or together in a children's game. launch builds a minimal configuration, records where the
 * game's delegate call log stands and waits for PSDK readiness. heard and inOrder then look for an
 * ordered subsequence of calls since that index, and show moves the index so checks see only calls
 * after the show. The provider SDK classes are steered through static flags such as
 * sSkipNextVideo, sFailNextShow and sFailNextFetch.
 */
package com.privotec.publishingsdk.rewardedads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.ads.FlurryAdInterstitial;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;
import com.quabelix.cocoballerina.example.GameHost;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {
    /** the providers of the sample configuration, in its order */
    private static final String[] NAMES = {"FlurryAds", "Fyber", "mopub-rv", "Vungle"};
    /**
     * Indexes into NAMES and into the configuration's providers array, so they must follow its
     * order.
     */
    private static final int FLURRY = 0, FYBER = 1, MOPUB = 2, VUNGLE = 3;

    private GameHost mHost;
    /**
     * Index into the delegate call log from which since reads; launch and show reset it.
     */
    private int mFrom;

    @Before
    public void setUp() throws Exception {
        mHost = new GameHost();
    }

    @After
    public void tearDown() {
        mHost.quit();
        mHost.stop();
    }

    /** The sample configuration's provider; MoPub gets an ad unit of its own, as its SDK keeps its ads in the process. */
    private JSONObject provider(int index) throws Exception {
        // Each call reads a fresh sample configuration, so a test's edits to keys do not reach the
        // next provider.
        JSONObject provider = mHost.sampleConfig().getJSONObject("rewardedAds").getJSONArray("providers").getJSONObject(index);
        if (index == MOPUB) {
            // nanoTime gives every launch an ad unit id that no earlier launch used.
            provider.getJSONObject("keys").put("moPubAdUnitId", "rv-" + System.nanoTime());
        }
        return provider;
    }

    /** Launches a children's game (consent is valid by itself) whose rewarded ads have these providers. */
    private void launch(JSONObject... providers) throws Exception {
        if (mHost.mController != null) {
            mHost.quit();
        }
        // Only three sections: the children audience, the sample's consent section, and
        // rewardedAds with the given providers in the given order.
        JSONObject config = new JSONObject().put("global", new JSONObject().put("audience", "children"))
                .put("consent", mHost.sampleConfig().get("consent"))
                .put("rewardedAds", new JSONObject().put("providers", new JSONArray(providers)));
        // Taken before the launch, so the registration and first ready calls are counted.
        mFrom = mHost.mDelegates.mCalls.size();
        mHost.launch(config);
        assertTrue(GameHost.waitFor(() -> ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent));
    }

    private RewardedAdsImpl ads() {
        return ServiceManager.instance().getRewardedAds();
    }

    private List<String> since() {
        // The copy is made under the list's lock, so it never sees a half-done append by another
        // holder of that lock.
        synchronized (mHost.mDelegates.mCalls) {
            return new ArrayList<>(mHost.mDelegates.mCalls.subList(mFrom, mHost.mDelegates.mCalls.size()));
        }
    }

    /** the game heard these calls in this order since mFrom (Fyber asks for its first ad 10 s after its start) */
    private boolean heard(String... calls) {
        // The second wait runs only when the first times out, doubling the time allowed for
        // Fyber's delayed first request.
        return GameHost.waitFor(() -> inOrder(calls)) || GameHost.waitFor(() -> inOrder(calls));
    }

    /**
     * Greedy match that skips unrelated calls: expecting A, B against A, X, B reaches i = 2 and
     * passes, while against B, A it reaches only 1 and fails.
     */
    private boolean inOrder(String... calls) {
        int i = 0;
        for (String call : since()) {
            if (i < calls.length && call.equals(calls[i])) {
                i++;
            }
        }
        return i == calls.length;
    }

    private void show() {
        mFrom = mHost.mDelegates.mCalls.size();
        assertTrue(ads().showAd());
    }

    /** Fyber's video plays (the user backs out or not); its result comes back through the game's activity. */
    private void playFyber(boolean backOut) {
        // The activity the game started for a result is rebuilt as Fyber's video activity with the
        // same intent. Its result code and intent go back to the game's activity after the looper
        // idles.
        ShadowActivity.IntentForResult started = shadowOf(mHost.mActivity).getNextStartedActivityForResult();
        Activity video = Robolectric.buildActivity(RewardedVideoActivity.class, started.intent).create().get();
        if (backOut) {
            video.onBackPressed();
        }
        GameHost.idle();
        shadowOf(mHost.mActivity).receiveResult(started.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
    }

    @Test
    public void eachProviderBecomesReadyShowsRewardsClosesAndLoadsItsNextAd() throws Exception {
        for (int i = 0; i < NAMES.length; i++) {
            String name = NAMES[i];
            launch(provider(i));
            assertTrue(name, heard("registerProvider(" + name + ")", "adIsReady(" + name + ")"));
            assertTrue(ads().isAdReady());
            show();
            // Fyber's result arrives only through playFyber; the other providers' shows finish
            // without help.
            if (i == FYBER) {
                playFyber(false);
            }
            assertTrue(name, heard("adWillShow(" + name + ")", "adShouldReward(" + name + ")", "adDidClose(" + name + ")",
                    "adIsReady(" + name + ")"));
        }
    }

    @Test
    public void aVideoClosedBeforeItsEndDoesNotReward() throws Exception {
        // Fyber is left out here; its back-out case has its own test.
        for (int i : new int[] {FLURRY, MOPUB, VUNGLE}) {
            String name = NAMES[i];
            launch(provider(i));
            assertTrue(heard("adIsReady(" + name + ")"));
            // Exactly one flag is true in each round, which also clears the flag set in the
            // previous round.
            FlurryAdInterstitial.sSkipNextVideo = i == FLURRY;
            MoPubRewardedVideos.sSkipNextVideo = i == MOPUB;
            Vungle.sSkipNextVideo = i == VUNGLE;
            show();
            List<String> expected = new ArrayList<>(Arrays.asList("adWillShow(" + name + ")", "adShouldNotReward(" + name + ")",
                    "adDidClose(" + name + ")", "adIsReady(" + name + ")"));
            if (i == FLURRY) {
                expected.remove(1); // Flurry tells no "not rewarded": it only leaves the reward out
            }
            assertTrue(name, heard(expected.toArray(new String[0])));
            // Beyond the order, no reward call at all may appear since the show.
            assertFalse(name, since().contains("adShouldReward(" + name + ")"));
        }
    }

    @Test
    public void fyberRewardsOnlyAVideoClosedFinishedAndANullResultClosesWithoutReward() throws Exception {
        launch(provider(FYBER));
        assertTrue(heard("adIsReady(Fyber)"));
        show();
        playFyber(true);
        assertTrue(heard("adWillShow(Fyber)", "adShouldNotReward(Fyber)", "adDidClose(Fyber)", "adIsReady(Fyber)"));

        show();
        ShadowActivity.IntentForResult started = shadowOf(mHost.mActivity).getNextStartedActivityForResult();
        // A canceled result with a null intent must still close and reload, without a reward.
        shadowOf(mHost.mActivity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(heard("adShouldNotReward(Fyber)", "adDidClose(Fyber)", "adIsReady(Fyber)"));
        assertFalse(since().contains("adShouldReward(Fyber)"));
    }

    @Test
    public void moPubPlaybackErrorClosesAndReloadsAndARequestInFlightBlocksAnother() throws Exception {
        launch(provider(MOPUB));
        assertTrue(heard("adIsReady(mopub-rv)"));
        MoPubRewardedVideos.sFailNextShow = true;
        show();
        // run the main looper only until the error was handled: MoPub's next load is then sent, not yet answered
        for (int i = 0; i < 100 && !since().contains("adDidClose(mopub-rv)"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // back from the background: MoPub's timer asks again at once, but a request is in flight
        AppLifeCycleMgr lifeCycle = ServiceManager.instance().getAppLifeCycleMgr();
        // Pausing and resuming stands in for a return from the background, which triggers MoPub's
        // timer.
        lifeCycle.onPause();
        lifeCycle.onResume();
        // Gives a second request time to arrive before the count below.
        Thread.sleep(300);
        assertTrue(heard("adDidClose(mopub-rv)", "adIsReady(mopub-rv)"));
        assertFalse(since().contains("adWillShow(mopub-rv)"));
        // Exactly one ready call since the show, from the load already in flight; a second request
        // would add another.
        assertEquals(1, Collections.frequency(since(), "adIsReady(mopub-rv)"));
    }

    @Test
    public void flurryRetriesAFailedFetchAbout30sLater() throws Exception {
        FlurryAdInterstitial.sFailNextFetch = true;
        launch(provider(FLURRY));
        assertTrue(heard("adIsNotReady(FlurryAds)"));
        assertFalse(ads().isAdReady());
        long failed = System.currentTimeMillis();
        // Up to four more waits, since a single wait may end before the retry roughly 30 s later.
        for (int i = 0; i < 4 && !since().contains("adIsReady(FlurryAds)"); i++) {
            GameHost.waitFor(() -> since().contains("adIsReady(FlurryAds)"));
        }
        assertTrue(since().contains("adIsReady(FlurryAds)"));
        // More than 25 s must have passed between the failure and the ready call.
        assertTrue(System.currentTimeMillis() - failed > 25000);
        assertTrue(ads().isAdReady());
    }

    @Test
    public void aProviderWithoutCredentialsIsNotStarted() throws Exception {
        // An empty ad unit id, a missing placement key and empty Fyber keys each leave out their
        // provider, so only Flurry registers.
        JSONObject moPub = provider(MOPUB);
        moPub.getJSONObject("keys").put("moPubAdUnitId", "");
        JSONObject vungle = provider(VUNGLE);
        vungle.getJSONObject("keys").remove("vunglePlacementId");
        JSONObject fyber = provider(FYBER).put("keys", new JSONObject());
        launch(moPub, vungle, fyber, provider(FLURRY));
        assertTrue(heard("registerProvider(FlurryAds)", "adIsReady(FlurryAds)"));
        assertEquals(Collections.singletonList("registerProvider(FlurryAds)"),
                since().stream().filter(c -> c.startsWith("registerProvider")).collect(Collectors.toList()));
    }
}
