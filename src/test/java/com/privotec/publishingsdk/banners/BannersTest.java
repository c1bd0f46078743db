package com.privotec.publishingsdk.banners;

import static com.quabelix.cocoballerina.example.BannersExample.findBanner;
import static com.quabelix.cocoballerina.example.InterstitialsExample.config;
import static com.quabelix.cocoballerina.example.InterstitialsExample.launchReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentType;
import com.quabelix.cocoballerina.example.ConsentExample;
import com.quabelix.cocoballerina.example.GameHost;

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
        return (View) findBanner(mHost.mActivity.mLayout).getParent();
    }

    private boolean heard(String call) {
        return GameHost.waitFor(() -> mHost.mDelegates.heard(call));
    }

    @Test
    public void theBannerShowsInTheGameLayoutOnceLoadedAndReportsTaps() throws Exception {
        View banner = launchBanner("landscape");
        assertTrue(heard("requestCompleted()"));
        GameHost.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        findBanner(banner).performClick();
        assertTrue(heard("bannerTapped()"));
    }

    @Test
    public void withoutNetworkTheRequestFailsAndTheBannerStaysHidden() throws Exception {
        ConsentExample.launch(mHost, config(mHost, "banners"));
        shadowOf((ConnectivityManager) mHost.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ServiceManager.instance().getConsentManager().setConsent(ConsentType.PA);
        assertTrue(heard("requestFailed()"));
        GameHost.idle();
        assertEquals(View.GONE, ((View) findBanner(mHost.mActivity.mLayout).getParent()).getVisibility());
        assertFalse(mHost.mDelegates.heard("requestCompleted()"));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void aWideScreenInLandscapeGetsTheLargeBanner() throws Exception {
        assertSize(launchBanner("landscape"), 720, 90);
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    public void inPortraitTheShortSideGetsTheSmallBanner() throws Exception {
        assertSize(launchBanner("portrait"), 320, 50);
    }

    private void assertSize(View banner, int widthDp, int heightDp) {
        float density = mHost.mActivity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(widthDp * density), banner.getLayoutParams().width);
        assertEquals(Math.round(heightDp * density), banner.getLayoutParams().height);
    }
}
