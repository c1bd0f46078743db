/*
 * Connects the rewarded-ad bridge to the shared VungleWrapper for one placement. init reads the
 * app id and placement id from the configuration, wraps the given delegate, registers a listener
 * and starts the wrapper. When the wrapper reports a successful start, the placement is loaded,
 * and each ad end or show error loads it again. Listener events reach the delegate only while
 * mEnabled is true and only for this placement. isAdReady and showAd ask the wrapper whether the
 * placement is playable, and onResume loads it again when it is not.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.wrappers.vungle.TTVungleListener;
import com.privotec.wrappers.vungle.VungleWrapper;

public class VungleBridge extends AdsProviderBridgeImpl {
    private static final String TAG = VungleBridge.class.getSimpleName();

    private String mPlacementId;
    private VungleDelegate mVungleDelegate;

    public VungleBridge() {
    }

    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper keys) {
        String appId = keys.getString("vungleApplicationId");
        String placementId = keys.getString("vunglePlacementId");
        // Both ids must be non-null and non-empty, so an appId of "" returns false even when a
        // placement id is set.
        return appId != null && !appId.isEmpty() && placementId != null && !placementId.isEmpty();
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        mName = "Vungle";
        mPlacementId = keys.getString("vunglePlacementId");
        mVungleDelegate = new VungleDelegate(delegate);
        // The same wrapped delegate is stored twice: once as mProviderDelegate for the base class,
        // and once as mVungleDelegate for the listener below.
        mProviderDelegate = mVungleDelegate;

        VungleWrapper vungle = VungleWrapper.getInstance();
        vungle.init(activity, keys.getString("vungleApplicationId"));
        vungle.addPlacementId(mPlacementId);
        vungle.addListener(new TTVungleListener() {
            @Override
            public void onSuccess() {
                if (mEnabled) {
                    Log.v(TAG, "Vungle started, loading " + mPlacementId);
                    VungleWrapper.getInstance().loadAd(mPlacementId);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (mEnabled) {
                    Log.e(TAG, "Vungle failed to start - " + throwable.getMessage());
                    // Disabling first makes mine() reject every later placement event and makes
                    // isAdReady return false, so the delegate hears of a failed start once.
                    mEnabled = false;
                    mVungleDelegate.onAdUnavailable(throwable.getMessage());
                }
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
                if (mine(placementId)) {
                    mVungleDelegate.onAdPlayableChanged(true);
                }
            }

            @Override
            public void onAdLoad(String placementReferenceId) {
                if (mine(placementReferenceId)) {
                    mVungleDelegate.onAdPlayableChanged(true);
                }
            }

            @Override
            public void onLoadedError(String placementReferenceId, Throwable throwable) {
                if (mine(placementReferenceId)) {
                    // A null throwable is reported with the fixed message "load failed".
                    mVungleDelegate.onAdUnavailable(throwable != null ? throwable.getMessage() : "load failed");
                }
            }

            @Override
            public void onAdStart(String placementReferenceId) {
                if (mine(placementReferenceId)) {
                    mVungleDelegate.onAdStart();
                }
            }

            @Override
            public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
                if (mine(placementReferenceId)) {
                    // The order is view report, end, then not-playable, followed by a fresh load
                    // so the next show has an ad; the two zeros are passed as they stand.
                    mVungleDelegate.onVideoView(completed, 0, 0);
                    mVungleDelegate.onAdEnd(completed);
                    mVungleDelegate.onAdPlayableChanged(false);
                    VungleWrapper.getInstance().loadAd(mPlacementId);
                }
            }

            @Override
            public void onShownError(String placementReferenceId, Throwable throwable) {
                if (mine(placementReferenceId)) {
                    mVungleDelegate.onAdUnavailable(throwable.getMessage());
                    VungleWrapper.getInstance().loadAd(mPlacementId);
                }
            }
        });
        // This is set after the listener is registered but before start, so callbacks that start
        // triggers see the bridge enabled; the mEnabled checks drop any event that arrives
        // earlier.
        mEnabled = true;
        vungle.start();
    }

    // the wrapper is the process's one: hear only this placement, and nothing once disabled
    private boolean mine(String placementId) {
        return mEnabled && mPlacementId.equals(placementId);
    }

    @Override
    public boolean internalIsAdReady() {
        return VungleWrapper.getInstance().isAdPlayable(mPlacementId);
    }

    @Override
    public boolean isAdReady() {
        // The wrapper is not queried at all while the bridge is disabled.
        boolean retval = mEnabled && internalIsAdReady();
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        // A true result means only that the ad was ready and play was requested; start and end
        // come later through onAdStart and onAdEnd.
        if (isAdReady()) {
            Log.d(TAG, "showAd " + mPlacementId);
            VungleWrapper.getInstance().playAd(mPlacementId, null);
            return true;
        }
        return false;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // The reload happens only when nothing is playable, so an ad already cached before the
        // pause is kept.
        if (mEnabled && !internalIsAdReady()) {
            VungleWrapper.getInstance().loadAd(mPlacementId);
        }
    }

    @Override
    public void onPaused() {
    }

    @Override
    public String getName() {
        return mName;
    }
}
