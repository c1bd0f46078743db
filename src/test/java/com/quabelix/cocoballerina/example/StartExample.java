/*
 * Prints the PSDK's state across a first launch and a relaunch. After ServiceManager has started
 * from the configuration, it reports the session number and which services exist. It then calls
 * onSplashRemoved so the consent form appears, taps the form's "pa" control and waits until the
 * life-cycle manager has sent its PSDK-ready signal, printing the analytics class before and
 * after. Finally it quits, relaunches with the sample configuration and prints the session number
 * and the consent mode kept.
 */
package com.quabelix.cocoballerina.example;

import com.privotec.publishingsdk.core.ServiceManager;

/** The PSDK's start, as the game's first scene calls it, and the consent form a new player answers. */
public class StartExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("PSDK start");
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
        // waitFor polls until formView finds the consent form, so the print below reads the state
        // while the form is still open and unanswered.
        GameHost.waitFor(() -> ConsentExample.formView(host, "consentForm") != null);
        System.out.println("consent valid: " + psdk.getConsentManager().hasConsent()
                + ", PSDK ready: " + psdk.getAppLifeCycleMgr().mOnPSDKReadySent
                + ", analytics: " + psdk.getAnalytics().getClass().getSimpleName());
        ConsentExample.tap(ConsentExample.formView(host, "consentForm"), "pa");
        // Readiness is awaited after the tap, so the next print shows the state once the player's
        // answer has been handled.
        GameHost.waitFor(() -> psdk.getAppLifeCycleMgr().mOnPSDKReadySent);
        System.out.println("consent form closed: " + (ConsentExample.formView(host, "consentForm") == null)
                + ", PSDK ready: " + psdk.getAppLifeCycleMgr().mOnPSDKReadySent
                + ", analytics: " + psdk.getAnalytics().getClass().getSimpleName());

        System.out.println("the player leaves and launches the game again:");
        // psdk is still the reference taken at the start of this method, so the prints after the
        // relaunch read whatever that object holds then.
        host.quit();
        host.launch(host.sampleConfig());
        System.out.println("session number " + psdk.getAppLifeCycleMgr().getSessionNumber());
        GameHost.waitFor(() -> psdk.getAppLifeCycleMgr().mOnPSDKReadySent);
        System.out.println("consent mode kept from the last session: " + psdk.getConsentManager().getConsentMode()
                + ", PSDK ready: " + psdk.getAppLifeCycleMgr().mOnPSDKReadySent);
    }
}
