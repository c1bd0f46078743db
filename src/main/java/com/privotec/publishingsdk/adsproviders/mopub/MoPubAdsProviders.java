/*
 * Serves MoPub banner ads through the AdsProviders contract. The constructor starts the MoPub SDK
 * and applies the consent choice once initialization finishes. It also builds a MoPubView with
 * autorefresh off, so a new banner loads only when requestAd calls loadAd. Banner callbacks go to
 * the AdsProvidersDelegate that createAdView stores, so createAdView must run before requestAd or
 * any banner event. A lifecycle hook destroys the view on onDestroy.
 */
package com.privotec.publishingsdk.adsproviders.mopub;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class MoPubAdsProviders implements AdsProviders {

    private final static String TAG = MoPubAdsProviders.class.getSimpleName();
    private final Activity mActivity;

    /**
     * Created once in the constructor; each createAdView call adds this same view to a new
     * container.
     */
    private MoPubView mMoPubView;
    private final String mOrientation;
    private AdsProvidersDelegate mDelegate;

    /**
     * Reported banner size. It stays zero until createAdView picks it from the screen's size
     * class.
     */
    private int mWidth;
    private int mHeight;
    private String mAdKey;

    public MoPubAdsProviders(final Activity activity, String adKey, final String orientation) {

        // The null check covers a destroy that arrives before the view has been created.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onDestroy() {
                if (mMoPubView!= null) {
                    mMoPubView.destroy();
                }
            }
        });

        mActivity = activity;
        mOrientation = orientation;
        mAdKey = adKey;

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mAdKey).build();

        // Consent can only be applied after the SDK finishes initializing, so it is set in this
        // callback rather than right after the call.
        MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

                ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
                if (personalInfoManager != null) {
                    if (consentInstructor.shouldConsent("mopub")) {
                        personalInfoManager.grantConsent();
                    } else {
                        personalInfoManager.revokeConsent();
                    }
                }
            }
        });
        mMoPubView = new MoPubView(activity);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        mMoPubView.setLayoutParams(lp);
        mMoPubView.setAdUnitId(adKey);
        // With autorefresh off, every banner load comes from requestAd.
        mMoPubView.setAutorefreshEnabled(false);
        mMoPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                Log.v(TAG, "onBannerLoaded");
                mDelegate.requestCompleted();
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Log.v(TAG, "onBannerFailed");
                mDelegate.requestFailed();
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                Log.v(TAG, "onBannerClicked");
                mDelegate.bannerTapped();
            }

            // Expand and collapse events are not passed on to the delegate.
            @Override
            public void onBannerExpanded(MoPubView banner) {

            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }
        });
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void requestAd() {
        // Without network, no load is attempted and the failure is reported on a new thread. The
        // delegate hears of it asynchronously, as it would from a real failed load.
        if (!Utils.isNetworkAvailable(this.mActivity)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mDelegate.requestFailed();
                }
            }).start();
            return;
        }

        if (mMoPubView != null) {
            mMoPubView.loadAd();
        }
    }

    @Override
    public void setAdKey(String adKey) {
        this.mAdKey = adKey;
        // Changes the unit used by the next loadAd; a banner that is already loaded stays as it
        // is.
        mMoPubView.setAdUnitId(adKey);
    }

    @Override
    public View createAdView(final AdsProvidersDelegate delegate) {
        mDelegate = delegate;
        RelativeLayout relativeLayout = new RelativeLayout(mActivity);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(lp);

        relativeLayout.addView(mMoPubView);

        // Maps the size class to a fixed banner size: large gives 720x90, medium gives 480x60, and
        // anything else gives 320x50.
        Utils.BannerSize bannerSize = Utils.calculateBannerSize(mActivity, mOrientation);

        switch (bannerSize)
        {
            case BannerSizeLarge:
                mWidth = 720;
                mHeight = 90;
                break;
            case BannerSizeMedium:
                mWidth = 480;
                mHeight = 60;
                break;
            default:
                mWidth = 320;
                mHeight = 50;
                break;
        }

        return  relativeLayout;
    }

    /**
     * Applies a changed consent choice after setup and does nothing before the SDK is initialized.
     * When consent is given, it grants only if the status is not already explicit yes; otherwise
     * it always revokes. The activity is unused.
     */
    public static void setConsent(Activity activity) {
        if (MoPub.isSdkInitialized()) {
            PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
            ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
            if (personalInfoManager != null) {
                if (consentInstructor.shouldConsent("mopub")) {
                    if (!personalInfoManager.getPersonalInfoConsentStatus().equals(ConsentStatus.EXPLICIT_YES)) {
                        personalInfoManager.grantConsent();
                    }
                } else {
                    personalInfoManager.revokeConsent();
                }
            }
        }
    }
}
