/*
 * Serves MoPub interstitial ads through the InterstitialsAdsProviders contract. The constructor
 * posts work to the UI thread that creates the MoPubInterstitial and starts the SDK, applying the
 * consent choice when initialization completes. It also attaches a listener that passes load,
 * failure, show, click and dismiss events to the LocationInternalDelegate with a null first
 * argument. cacheAd loads an ad, show displays it, and a lifecycle hook destroys the interstitial.
 */
package com.privotec.publishingsdk.adsproviders.mopub;

import android.app.Activity;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import org.json.JSONObject;

public class MoPubInterstitialsAdsProviders implements InterstitialsAdsProviders {

    private final static String TAG = MoPubInterstitialsAdsProviders.class.getSimpleName();
    private final LocationInternalDelegate mDelegate;
    /**
     * Null until the posted runnable runs, so show and cacheAd must not be called before then.
     */
    private  MoPubInterstitial mInterstitial;


    public MoPubInterstitialsAdsProviders(final Activity activity, final String adKey, LocationInternalDelegate delegate, JSONObject attributes) {

        // The null check lets a destroy arrive before the UI-thread setup has created the
        // interstitial.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onDestroy() {
                if (mInterstitial!= null) {
                    mInterstitial.destroy();
                }
            }
        });

        mDelegate = delegate;
        // Setup runs on the UI thread, so the constructor can return before the interstitial
        // exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mInterstitial = new MoPubInterstitial(activity, adKey);
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adKey).build();

                MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

                        ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
                        // True grants consent and false revokes it; nothing changes if the manager
                        // is null.
                        boolean shouldConsent = consentInstructor.shouldConsent("mopub");

                        if (personalInfoManager != null) {
                            if (shouldConsent) {
                                personalInfoManager.grantConsent();
                            } else {
                                personalInfoManager.revokeConsent();
                            }
                        }
                    }
                });

                mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        mDelegate.onLocationLoaded(null, MoPubInterstitialsAdsProviders.this);
                    }


                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        // Every MoPub error code is reported as the generic core error.
                        mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, MoPubInterstitialsAdsProviders.this);
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                        mDelegate.onShown(null, MoPubInterstitialsAdsProviders.this);
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        mDelegate.onClicked(null, MoPubInterstitialsAdsProviders.this);
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        // Dismissal of the interstitial is reported as onClosed.
                        mDelegate.onClosed(null, MoPubInterstitialsAdsProviders.this);
                    }
                });
            }
        });
    }

    @Override
    public void show() {
        // Shows without a readiness check; what happens when nothing is loaded is left to the
        // MoPub SDK.
        mInterstitial.show();
    }

    /**
     * Empty, so ads keep loading and showing after a stop request.
     */
    @Override
    public void stopAds() {
    }

    @Override
    public boolean cacheAd() {
        // Loads only when no ad is ready. It always returns true, because load results arrive
        // later through the listener.
        if (!mInterstitial.isReady()) {
            mInterstitial.load();
        }

        return true;
    }

    @Override
    public String getName() {
        return "mopub";
    }
}
