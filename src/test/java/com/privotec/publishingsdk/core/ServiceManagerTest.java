package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.psdkanalytics.AnalyticsImpl;
import com.privotec.publishingsdk.services.ConsentType;
import com.quabelix.cocoballerina.example.GameHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    private GameHost mHost;

    @After
    public void tearDown() {
        // Only stops the host; the test that relaunches quits by itself.
        mHost.stop();
    }

    @Test
    public void theStartCreatesTheNamedServicesAndStartsThoseReadingConsentOnceItIsValid() throws Exception {
        mHost = new GameHost();
        mHost.launch(mHost.sampleConfig());
        ServiceManager psdk = ServiceManager.instance();
        // Removing the splash lets the consent step go on and the form be shown.
        psdk.getConsentManager().onSplashRemoved();
        // the consent form is shown: no consent yet: the services that read it wait, and analytics only logs
        assertTrue(GameHost.waitFor(() -> mHost.mDelegates.heard("onRemoteConsentModeReady(NONE)")));
        assertFalse(psdk.getAppLifeCycleMgr().mOnPSDKReadySent);
        assertTrue(psdk.getAnalytics() instanceof ServiceManager.AnalyticsFake);

        // Non-personalised consent is enough: the PSDK becomes ready and the real analytics
        // starts.
        psdk.getConsentManager().setConsent(ConsentType.NPA);
        assertTrue(GameHost.waitFor(() -> psdk.getAppLifeCycleMgr().mOnPSDKReadySent));
        assertTrue(psdk.getAnalytics() instanceof AnalyticsImpl);
        assertTrue(mHost.mDelegates.heard("onPSDKReady()"));
    }

    @Test
    public void sessionNumberCountsLaunchesAndAConfigurationWithoutServicesCreatesNone() throws Exception {
        mHost = new GameHost();
        JSONObject bare = new JSONObject("{\"global\":{\"audience\":\"children\"}}");
        mHost.launch(bare);
        // The session number counts launches of this host: 1 now, 2 after the quit and relaunch
        // below.
        assertEquals(1, ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
        // The bare configuration has no rewardedAds section, so no rewarded ads service exists.
        assertEquals(null, ServiceManager.instance().getRewardedAds());
        mHost.quit();
        mHost.launch(bare);
        assertEquals(2, ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
        // a children's game needs no consent form: the PSDK is ready by itself
        assertTrue(GameHost.waitFor(() -> ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent));
    }
}
