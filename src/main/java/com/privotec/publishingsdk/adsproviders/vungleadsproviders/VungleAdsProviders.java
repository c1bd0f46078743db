/*
 * Adapts a shared Vungle wrapper singleton to the interstitial provider interface. The constructor
 * reads a placement id from the attributes, initializes the wrapper with the ad unit id, registers
 * the placement, and attaches a listener that forwards the wrapper's load, show, click and close
 * events to the location delegate. Each listener callback ignores events whose placement id
 * differs from this provider's. cacheAd asks the wrapper to load the placement, show plays it once
 * the wrapper reports it playable, and stopAds only blocks later cacheAd calls.
 */
package com.privotec.publishingsdk.adsproviders.vungleadsproviders;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.wrappers.vungle.TTVungleListener;
import com.privotec.wrappers.vungle.VungleWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class VungleAdsProviders implements InterstitialsAdsProviders {

    private static final String TAG = VungleAdsProviders.class.getSimpleName();
    private String mPlacementId = null;	
	private boolean mEnabled;
    private final LocationInternalDelegate mDelegate;

	private VungleAdsProviders(Activity activity, String adUnitId, LocationInternalDelegate delegate, JSONObject attributes){

		Log.v(TAG, "interstitial create VungleAdsProviders: " + adUnitId);

        mDelegate = delegate;
		mEnabled = true;
        // parse attributes values
        try {
            // If "placementid" is absent, getString throws, the error is logged and mPlacementId
            // stays null. That null is still registered with the wrapper, and every listener check
            // below then compares against null, so no events are forwarded.
            mPlacementId = attributes.getString("placementid");
        }
        catch (JSONException e){
            Log.e(TAG, "failed parsing vungle attributes values. exception - " + e.getMessage());
        }

        //Vungle initialization
        VungleWrapper.getInstance().init(activity, adUnitId);
        VungleWrapper.getInstance().addPlacementId(mPlacementId);

		//Vungle listener
        TTVungleListener vungleListener = new TTVungleListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Throwable throwable) {
                Log.d(TAG, "Init error: " + throwable.getMessage());
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
            }

            /**
             * Called after the requested advertisement has been loaded.
             */
            @Override
            public void onAdLoad(String placementReferenceId) {
                // The same filter opens every callback below: events for any other placement
                // registered on the shared wrapper are dropped.
                if (placementReferenceId.equals(mPlacementId)) {
                    Log.v(TAG, "onAdLoad: " + placementReferenceId);
                    // The delegate always receives null as its first argument and this provider as
                    // the source.
                    mDelegate.onLocationLoaded(null, VungleAdsProviders.this);
                }
            }

            /**
             * Called when there is an error while loading the advertisement.
             */
            @Override
            public void onLoadedError(String placementReferenceId, Throwable throwable) {
                if (placementReferenceId.equals(mPlacementId)) {
                    // The message is null-guarded here because the load error may arrive without a
                    // throwable.
                    Log.v(TAG, "onLoadedError: " + placementReferenceId + " error: " + ((null != throwable) ? throwable.getMessage() : "null"));
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, VungleAdsProviders.this);
                }
            }

            /**
             * Called when an advertisement starts playing.
             */
            @Override
            public void onAdStart(String placementReferenceId) {
                if (placementReferenceId.equals(mPlacementId)) {
                    Log.v(TAG, "onAdStart: " + placementReferenceId);
                    mDelegate.onShown(null, VungleAdsProviders.this);
                }
            }

            /**
             * Called when an advertisement has finished displaying.
             */
            @Override
            public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                if (placementReferenceId.equals(mPlacementId)) {
                    Log.v(TAG, "onAdEnd: " + placementReferenceId + " ,completed: " + wasSuccessfulView + " ,isCTAClicked: " + wasCallToActionClicked);
                    // A call-to-action click is reported before the close, so the delegate sees
                    // onClicked and then onClosed within one callback. A view that was not
                    // completed still produces onClosed.
                    if (wasCallToActionClicked) {
                        mDelegate.onClicked(null, VungleAdsProviders.this);
                    }
                    mDelegate.onClosed(null, VungleAdsProviders.this);
                }
            }

            /**
             * Called when there is an error while playing the advertisement.
             */
            @Override
            public void onShownError(String placementReferenceId, Throwable throwable) {
                if (placementReferenceId.equals(mPlacementId)) {
                    Log.v(TAG, "onShownError: "+ placementReferenceId + " ,reason: " + throwable.getMessage());
                    mDelegate.onShowFailed(null, VungleAdsProviders.this);
                }
            }
        };
        // The listener is attached after init and addPlacementId, and before start.
        VungleWrapper.getInstance().addListener(vungleListener);

        GlobalData globalData = ServiceManager.instance().getGlobalData();
        boolean rewardedAdsEnabled = globalData.isRewardedAdsIncluded();
        // start only when rewarded ads are not included
        if (!rewardedAdsEnabled)
		    VungleWrapper.getInstance().start();
	}
	
	@Override
	public void show() {
        // When the placement is not ready, show only logs and no delegate callback fires, so the
        // caller gets no failure event.
        if(VungleWrapper.getInstance().isAdPlayable(mPlacementId)==true)
        {
            Log.v(TAG, "interstitial showInterstitial");
            VungleWrapper.getInstance().playAd(mPlacementId, null);
        }
		else
		{
            Log.e(TAG, "vungle interstitial showInterstitial ad not ready!");
        }
    }


    @Override
    public void stopAds() {
        // Only the flag changes: the listener stays registered and show still plays an already
        // loaded ad.
        mEnabled = false;
    }

    @Override
	public boolean cacheAd() {
        // A true result means a load was requested, not that an ad is ready; the outcome arrives
        // later through onAdLoad or onLoadedError.
        if(!mEnabled)
        {
            Log.v(TAG, "vungle interstitial stopped, not requesting new interstitial !");
            return false;
        }
        Log.v(TAG, "interstitial cacheAd");
        VungleWrapper.getInstance().loadAd(mPlacementId);
        return true;
    }

    @Override
    public String getName() {
        return "vungle";
    }
	
}
