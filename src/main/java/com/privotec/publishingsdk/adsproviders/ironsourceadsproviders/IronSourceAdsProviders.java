/*
 * Wraps IronSource interstitials behind the InterstitialsAdsProviders contract, in one of two
 * modes. If the attributes carry an "instanceId", the demand-only calls keyed by that id are used;
 * otherwise the regular interstitial calls are used. The constructor parses the attributes,
 * registers listeners for both modes, and initializes the SDK in the matching mode. After that,
 * cacheAd loads, show displays, and SDK callbacks go to the LocationInternalDelegate with a null
 * first argument. mEnabled gates show and turns false when setup throws or stopAds is called.
 */
package com.privotec.publishingsdk.adsproviders.ironsourceadsproviders;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import org.json.JSONException;
import org.json.JSONObject;

public class IronSourceAdsProviders implements InterstitialsAdsProviders {

    private final static String TAG = IronSourceAdsProviders.class.getSimpleName();

    /**
     * Receives every load, show, click and close event; the listeners call it without a null
     * check.
     */
    private final LocationInternalDelegate mDelegate;
    private final Activity mActivity;
    /**
     * Only show checks this; cacheAd ignores it.
     */
    private Boolean mEnabled = true;
    /**
     * Non-null selects demand-only mode in the constructor, cacheAd and show.
     */
    private String mInstanceId = null;
    /**
     * While this is null, cacheAd does nothing.
     */
    private String mAdKey = null;
    /**
     * Filled in by the background task and null until that task finishes.
     */
    private String mUserId = null;

    private IronSourceAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate, JSONObject attributes) {
        Log.v(TAG, "interstitial create IronSourceAdsProviders: " + adKey);

        mDelegate = delegate;
        mActivity = activity;
        mEnabled = true;
        mAdKey = adKey;

        // Fetches the advertiser id off the main thread. onPostExecute then runs on the UI thread
        // and sets it as the IronSource user id, using the literal "userId" when the id is null or
        // empty.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return IronSource.getAdvertiserId(mActivity);
            }

            @Override
            protected void onPostExecute(String advertisingId) {
                String userId = advertisingId;
                if (TextUtils.isEmpty(userId)) {
                    userId = "userId";
                }
                mUserId = userId;
                IronSource.setUserId(mUserId);
            }
        };
        task.execute();

        // Null attributes or a missing key leave mInstanceId null, which selects regular mode
        // below.
        if (attributes != null) {
            try {
                if (attributes.has("instanceId")) {
                    mInstanceId = attributes.getString("instanceId");
                }
            } catch (JSONException e) {
                // A parse failure also leaves regular mode in place.
                Log.e(TAG, "failed parsing admob extra values. exception - " + e.getMessage());
            }
        }

        try {
            // listeners for both the demand-only (instance id) and the regular interstitial flow
            IronSource.setISDemandOnlyInterstitialListener(new ISDemandOnlyInterstitialListener() {
                /**
                 *Invoked when Interstitial Ad is ready to be shown after load function was called.
                 * @param instanceId - the instanceId for which
                 */
                @Override
                public void onInterstitialAdReady(String instanceId){
                    // The instanceId argument is not compared with mInstanceId, so a ready event
                    // for any demand-only instance reports this provider as loaded.
                    Log.v(TAG, "onInterstitialAdReady " + mInstanceId);
                    mDelegate.onLocationLoaded(null, IronSourceAdsProviders.this);
                }

                /**
                 * Invoked when Interstitial ad failed to load.
                 * @param instanceId - the instanceId for which
                 * @param ironSourceError - an object which represents the reason of load failure.
                 */
                @Override
                public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError){
                    Log.v(TAG, "onInterstitialAdLoadFailed " + ironSourceError.toString());
                    // Every load failure is reported with the generic core error code, whatever
                    // the IronSource error says.
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, IronSourceAdsProviders.this);
                }

                /**
                 * Invoked when the Interstitial Ad Unit is opened.
                 * @param instanceId - the instanceId for which
                 */
                @Override
                public void onInterstitialAdOpened(String instanceId) {
                    // Opening is only logged; onShown is reported from the show-succeeded callback
                    // instead.
                    Log.v(TAG, "onInterstitialAdOpened");
                }

                /*
                 * Invoked when the interstitial ad closed and the user goes back to the application screen.
                 * @param instanceId - the instanceId for which
                 */
                @Override
                public void onInterstitialAdClosed(String instanceId) {
                    Log.v(TAG, "onInterstitialAdClosed");
                    mDelegate.onClosed(null, IronSourceAdsProviders.this);
                }

                /**
                 * Invoked right before the Interstitial screen is about to open.
                 * @param instanceId - the instanceId for which
                 */
                @Override
                public void onInterstitialAdShowSucceeded(String instanceId) {
                    Log.v(TAG, "onInterstitialAdShowSucceeded");
                    mDelegate.onShown(null, IronSourceAdsProviders.this);
                }

                /**
                 * Invoked when the ad fails to show.
                 * @param instanceId - the instanceId for which
                 * @param ironSourceError - an object which represents the reason of showInterstitial failure.
                 */

                @Override
                public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError){
                    Log.v(TAG, "onInterstitialAdShowFailed " + ironSourceError.toString());
                    mDelegate.onShowFailed(null, IronSourceAdsProviders.this);
                }
                /**
                 * Invoked when end user clicked on the interstitial ad.
                 * @param instanceId - the instanceId for which
                 */
                @Override public void onInterstitialAdClicked(String instanceId){
                    Log.v(TAG, "onInterstitialAdClicked");
                    mDelegate.onClicked(null, IronSourceAdsProviders.this);
                }
            });

            // Same event mapping as the demand-only listener above, for regular-mode
            // interstitials.
            IronSource.setInterstitialListener(new InterstitialListener() {
                @Override
                public void onInterstitialAdReady() {
                    Log.v(TAG, "onInterstitialAdReady");
                    mDelegate.onLocationLoaded(null, IronSourceAdsProviders.this);
                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                    Log.v(TAG, "onInterstitialAdLoadFailed " + ironSourceError.toString());
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, IronSourceAdsProviders.this);
                }

                @Override
                public void onInterstitialAdOpened() {
                    Log.v(TAG, "onInterstitialAdOpened");
                }

                @Override
                public void onInterstitialAdClosed() {
                    Log.v(TAG, "onInterstitialAdClosed");
                    mDelegate.onClosed(null, IronSourceAdsProviders.this);
                }

                @Override
                public void onInterstitialAdShowSucceeded() {
                    Log.v(TAG, "onInterstitialAdShowSucceeded");
                    mDelegate.onShown(null, IronSourceAdsProviders.this);
                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                    Log.v(TAG, "onInterstitialAdShowFailed " + ironSourceError.toString());
                    mDelegate.onShowFailed(null, IronSourceAdsProviders.this);
                }

                @Override
                public void onInterstitialAdClicked() {
                    Log.v(TAG, "onInterstitialAdClicked");
                    mDelegate.onClicked(null, IronSourceAdsProviders.this);
                }
            });

            // The background task may not have finished yet, so mUserId can still be null here.
            // onPostExecute sets the id again once it is known.
            IronSource.setUserId(mUserId);

            // Demand-only init for the interstitial unit when an instance id was parsed, otherwise
            // the regular init with the app key.
            if (mInstanceId != null) {
                IronSource.initISDemandOnly(mActivity, adKey, IronSource.AD_UNIT.INTERSTITIAL);
            } else {
                IronSource.init(mActivity, adKey);
            }
        } catch (Exception e) {
            // Any setup exception disables show, which then reports onShowFailed on every call.
            mEnabled = false;
            Log.v(TAG, "Exception " + e.toString());
        }
    }

    /**
     * Posts the show failure to the UI thread so the delegate is called there rather than on the
     * caller's stack. Does nothing when there is no activity.
     */
    void showFailed() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "interstitial onShowFailed");
                    if (mDelegate != null) {
                        mDelegate.onShowFailed(null, IronSourceAdsProviders.this);
                    }
                }
            });
        }
    }

    @Override
    public void show() {
        // Each path either shows a ready ad or reports a failure. For example, a regular-mode
        // provider whose ad has not loaded yet gets onShowFailed rather than a silent no-op.
        if (mEnabled) {
            if (mInstanceId != null) {
                if (IronSource.isISDemandOnlyInterstitialReady(mInstanceId)) {
                    IronSource.showISDemandOnlyInterstitial(mInstanceId);
                } else {
                    showFailed();
                }
            } else {
                if (IronSource.isInterstitialReady()) {
                    IronSource.showInterstitial();
                } else {
                    showFailed();
                }
            }
        } else {
            showFailed();
        }
    }

    @Override
    public void stopAds() {
        // Blocks only show; loading through cacheAd and pending SDK callbacks carry on.
        mEnabled = false;
    }

    @Override
    public boolean cacheAd() {
        // Returns false only when a load call throws. A null ad key or an ad that is already ready
        // still returns true.
        boolean retcode = true;
        if (mAdKey != null) {
            ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
            // Consent is applied again before every load, so a changed choice takes effect on the
            // next request.
            IronSource.setConsent(consentInstructor.shouldConsent("ironsource"));

            if (mInstanceId != null) {
                // Skips the load when an ad is already ready, so a cached ad is not requested
                // again.
                if (!IronSource.isISDemandOnlyInterstitialReady(mInstanceId)) {
                    try {
                        IronSource.loadISDemandOnlyInterstitial(mInstanceId);
                    } catch (Exception e) {
                        Log.v(TAG, "Exception " + e.toString());
                        retcode = false;
                    }
                }
            } else {
                if (!IronSource.isInterstitialReady()) {
                    try {
                        IronSource.loadInterstitial();
                    } catch (Exception e) {
                        Log.v(TAG, "Exception " + e.toString());
                        retcode = false;
                    }
                }
            }
        }
        return retcode;
    }

    @Override
    public String getName() {
        return "ironsource";
    }

    /**
     * Static way to push a changed consent choice outside cacheAd; the activity is unused.
     */
    public static void setConsent(Activity activity) {
        ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
        IronSource.setConsent(consentInstructor.shouldConsent("ironsource"));
    }
}
