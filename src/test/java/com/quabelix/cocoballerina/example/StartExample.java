package com.quabelix.cocoballerina.example;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentType;

/** Job 6: the PSDK's start, as the game's first scene calls it. */
public class StartExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Job 6: PSDK start");
        ServiceManager psdk = ServiceManager.instance();
        System.out.println("session number " + psdk.getAppLifeCycleMgr().getSessionNumber());
        System.out.println("services created from the configuration: consent " + (psdk.getConsentManager() != null)
                + ", cross-device persistency " + (psdk.getCrossDevicePersistency() != null)
                + ", native campaign " + (psdk.getNativeCampaign() != null)
                + ", rewarded ads " + (psdk.getRewardedAds() != null)
                + ", locations " + (psdk.getLocationMgr() != null)
                + ", banners " + (psdk.getBanners() != null)
                + ", youtube " + (psdk.getYouTubeWebView() != null));
        System.out.println("the game removes its splash screen");
        psdk.getConsentManager().onSplashRemoved();
        GameHost.waitFor(() -> host.mDelegates.heard("onRemoteConsentModeReady(NONE)"));
        System.out.println("consent valid: " + psdk.getConsentManager().hasConsent()
                + ", PSDK ready: " + psdk.getAppLifeCycleMgr().mOnPSDKReadySent
                + ", analytics: " + psdk.getAnalytics().getClass().getSimpleName());
        if (!psdk.getAppLifeCycleMgr().mOnPSDKReadySent) {
            System.out.println("the player gives consent (PA); the services that read consent start:");
            psdk.getConsentManager().setConsent(ConsentType.PA);
            GameHost.waitFor(() -> psdk.getAppLifeCycleMgr().mOnPSDKReadySent);
        }
        System.out.println("PSDK ready: " + psdk.getAppLifeCycleMgr().mOnPSDKReadySent
                + ", analytics: " + psdk.getAnalytics().getClass().getSimpleName());

        System.out.println("the player leaves and launches the game again:");
        host.quit();
        host.launch(host.sampleConfig());
        System.out.println("session number " + ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
        GameHost.waitFor(() -> ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent);
        System.out.println("consent mode kept from the last session: " + psdk.getConsentManager().getConsentMode()
                + ", PSDK ready: " + psdk.getAppLifeCycleMgr().mOnPSDKReadySent);
    }
}
