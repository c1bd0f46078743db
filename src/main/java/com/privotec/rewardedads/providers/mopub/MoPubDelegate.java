/*
 * Receives the MoPub rewarded-video callbacks for one MoPubBridge and turns them into
 * AdsProviderDelegate events under the id "mopub-rv". Load results clear the bridge's
 * outstanding-request flag. A playback start sets mWaitingForClose, which the bridge reads to hold
 * off new loads and to handle back presses. A close or playback error clears it and asks the
 * bridge for the next ad.
 */
package com.privotec.rewardedads.providers.mopub;

import android.support.annotation.NonNull;
import android.util.Log;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

import java.util.Set;

public class MoPubDelegate extends ProvidersDelegate implements MoPubRewardedVideoListener {
    private static final String TAG = MoPubDelegate.class.getSimpleName();
    private final MoPubBridge mBridge;
    /**
     * True from onRewardedVideoStarted until the ad closes or fails to play.
     */
    private boolean mWaitingForClose;

    public boolean isWaitingForClose()
    {
        return mWaitingForClose;
    }

    public MoPubDelegate(AdsProviderDelegate delegate, MoPubBridge bridge)
    {
        mBridge = bridge;
        mDelegate = delegate;
        mEnabled = true;
        mWaitingForClose = false;
        // Registers the provider id with the publishing delegate at construction, before any SDK
        // callback can report on it.
        mDelegate.registerProvider("mopub-rv");
    }

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
        Log.v(TAG, "onRewardedVideoLoadSuccess");
        // Clearing the flag lets the next requestRv load again once this ad has been used.
        this.mBridge.setRequestSent(false);
        mDelegate.adIsReady("mopub-rv");
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        Log.v(TAG, "onRewardedVideoLoadFailure: " + errorCode.toString());
        mBridge.setRequestSent(false);
        mDelegate.adIsNotReady("mopub-rv");
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {
        mWaitingForClose = true;
        Log.v(TAG, "onRewardedVideoStarted");
        mDelegate.adWillShow("mopub-rv");
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        Log.v(TAG, "onRewardedVideoPlaybackError: " + errorCode.toString());
        // Same steps as a normal close: the flag is cleared first because requestRv skips loading
        // while it is set.
        mWaitingForClose = false;
        mDelegate.adIsNotReady("mopub-rv");
        mDelegate.adDidClose("mopub-rv");
        mBridge.requestRv();
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {
        Log.v(TAG, "onRewardedVideoClicked");
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {
        Log.v(TAG, "onRewardedVideoClosed");
        mWaitingForClose = false;
        // Reports not-ready and then closed before reloading, so the shown ad is not offered
        // again.
        mDelegate.adIsNotReady("mopub-rv");
        mDelegate.adDidClose("mopub-rv");
        mBridge.requestRv();
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
        Log.v(TAG, "onRewardedVideoCompleted: " + reward.isSuccessful());
        // The reward decision follows reward.isSuccessful(); this callback does not touch
        // mWaitingForClose, which only a close or error clears.
        if (reward.isSuccessful()) {
            mDelegate.adShouldReward("mopub-rv");
        } else {
            mDelegate.adShouldNotReward("mopub-rv");
        }
    }
}
