package com.privotec.publishingsdk.banners;

import static com.privotec.publishingsdk.Launches.config;
import static com.privotec.publishingsdk.Launches.launchReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.mopub.mobileads.MoPubView;
import com.privotec.publishingsdk.Launches;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentType;
import com.quabelix.cocoballerina.example.GameHost;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BannersTest {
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

    private View launchBanner(String orientation) throws Exception {
        JSONObject config = config(mHost, "banners");
        config.getJSONObject("banners").put("orientation", orientation);
        launchReady(mHost, config);
        // The frame around the banner: its visibility and layout size are what the tests check.
        return (View) banner().getParent();
    }

    private MoPubView banner() {
        return GameHost.find(mHost.mActivity.mLayout, MoPubView.class);
    }

    private boolean heard(String call) {
        return GameHost.waitFor(() -> mHost.mDelegates.heard(call));
    }

    @Test
    public void theBannerShowsInTheGameLayoutOnceLoadedAndReportsTaps() throws Exception {
        View frame = launchBanner("landscape");
        assertTrue(heard("requestCompleted()"));
        // Hearing requestCompleted is not enough; idling runs what is still queued on the main
        // looper before the visibility is read.
        GameHost.idle();
        assertEquals(View.VISIBLE, frame.getVisibility());
        banner().performClick();
        assertTrue(heard("bannerTapped()"));
    }

    @Test
    public void withoutNetworkTheRequestFailsAndTheBannerStaysHidden() throws Exception {
        Launches.launch(mHost, config(mHost, "banners"));
        // The network is removed after the launch but before consent, so the first request, made
        // once consent is valid, finds no network.
        shadowOf((ConnectivityManager) mHost.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ServiceManager.instance().getConsentManager().setConsent(ConsentType.PA);
        assertTrue(heard("requestFailed()"));
        // Waiting and idling give a second failure time to be reported; exactly one is expected.
        Thread.sleep(100);
        GameHost.idle();
        assertEquals(1, Collections.frequency(mHost.mDelegates.mCalls, "requestFailed()"));
        assertEquals(View.GONE, ((View) banner().getParent()).getVisibility());
        assertFalse(mHost.mDelegates.heard("requestCompleted()"));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void aWideScreenInLandscapeGetsTheLargeBanner() throws Exception {
        // An 800x480 dp screen in landscape gets a 720x90 dp frame.
        assertSize(launchBanner("landscape"), 720, 90);
    }

    private void assertSize(View frame, int widthDp, int heightDp) {
        // Sizes are compared in pixels: at density 2, 720 dp is 1440 px and 90 dp is 180 px.
        float density = mHost.mActivity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(widthDp * density), frame.getLayoutParams().width);
        assertEquals(Math.round(heightDp * density), frame.getLayoutParams().height);
    }
}
