/*
 * Bridges MoPub rewarded videos into Google Mobile Ads mediation. The first initialize call stores
 * the context and listener and reads the ad unit from the server parameters. It then starts the
 * MoPub SDK, applies consent when the SDK is ready, and registers one MoPub listener that relays
 * each MoPub event to the mediation listener. Later initialize calls only report success again.
 * loadAd and showVideo work on the stored ad unit and first check whether MoPub already holds a
 * video. Lifecycle calls go to MoPub with the stored context cast to Activity, and rewards are
 * wrapped as a RewardItem.
 */
package com.privotec.publishingsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.OnContextChangedListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;

import java.util.Set;

public class TTAdapterMoPubRewardedAds implements MediationRewardedVideoAdAdapter, OnContextChangedListener {
    private static final String TAG = TTAdapterMoPubRewardedAds.class.getSimpleName();

    /**
     * Set as soon as the first initialize runs, before MoPub finishes starting, so isInitialized
     * can return true while the SDK is still initializing.
     */
    private boolean initialized = false;

    private Context mContext;
    private String mAdUnit;
    private MediationRewardedVideoAdListener mMediationRewardedVideoAdListener;
    /**
     * Holds this adapter, so the anonymous listeners can pass it to mediation callbacks.
     */
    private MediationRewardedVideoAdAdapter mMediationRewardedVideoAdAdapter;

    @Override
    public void initialize(Context context, MediationAdRequest mediationAdRequest, String userId, MediationRewardedVideoAdListener mediationRewardedVideoAdListener, Bundle serverParameters, Bundle networkExtras) {
        Log.d(TAG,"initialize");

        // On later calls nothing is set up again. Success is reported through the listener stored
        // by the first call.
        if (!initialized) {
            MoPubRewardedVideoListener rewardedVideoListener = new MoPubRewardedVideoListener() {
                @Override
                public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                    Log.d(TAG, "onRewardedVideoLoadSuccess");
                    mMediationRewardedVideoAdListener.onAdLoaded(mMediationRewardedVideoAdAdapter);
                }

                @Override
                public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                    Log.e(TAG, "onRewardedVideoLoadFailure " + errorCode.toString());
                    // The mediation error number is the MoPub error enum's hashCode, not a fixed
                    // mapping of codes.
                    mMediationRewardedVideoAdListener.onAdFailedToLoad(mMediationRewardedVideoAdAdapter, errorCode.hashCode());
                }

                @Override
                public void onRewardedVideoStarted(@NonNull String adUnitId) {
                    Log.d(TAG, "onRewardedVideoStarted");
                    mMediationRewardedVideoAdListener.onAdOpened(mMediationRewardedVideoAdAdapter);
                }

                @Override
                public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                    Log.e(TAG, "onRewardedVideoPlaybackError " + errorCode.toString());
                    // Playback errors are also reported as load failures, with the same
                    // hashCode-based number.
                    mMediationRewardedVideoAdListener.onAdFailedToLoad(mMediationRewardedVideoAdAdapter, errorCode.hashCode());
                }

                @Override
                public void onRewardedVideoClicked(@NonNull String adUnitId) {
                    Log.d(TAG, "onRewardedVideoClicked");
                    mMediationRewardedVideoAdListener.onAdClicked(mMediationRewardedVideoAdAdapter);
                }

                @Override
                public void onRewardedVideoClosed(@NonNull String adUnitId) {
                    Log.d(TAG, "onRewardedVideoClosed");
                    mMediationRewardedVideoAdListener.onAdClosed(mMediationRewardedVideoAdAdapter);
                }

                @Override
                public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                    Log.d(TAG, "onRewardedVideoCompleted");

                    // The MoPub label becomes the reward type and the amount passes through
                    // unchanged; for example, label "coins" with amount 10 gives a RewardItem of
                    // type "coins" and amount 10.
                    String button = reward.getLabel();
                    int amount = reward.getAmount();

                    mMediationRewardedVideoAdListener.onRewarded(mMediationRewardedVideoAdAdapter, new MoPubRewardToAdmob(button, amount));
                }
            };

            mContext = context;
            mMediationRewardedVideoAdListener = mediationRewardedVideoAdListener;
            mMediationRewardedVideoAdAdapter = this;

            initialized = true;
            // The ad unit comes from the "parameter" server key and is also used to build the SDK
            // configuration.
            mAdUnit = serverParameters.getString("parameter");

            // Initialize the MoPub SDK and apply the user's consent once it is ready.
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mAdUnit).build();
            // The context must be an Activity, or the cast throws ClassCastException.
            MoPub.initializeSdk( (Activity)mContext,  sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    // Consent for the "mopub-rv" key is granted or revoked as the
                    // ConsentInstructor decides. If MoPub returns no PersonalInfoManager, consent
                    // is skipped but success is still reported.
                    PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                    ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
                    if (personalInfoManager != null) {
                        if (consentInstructor.shouldConsent("mopub-rv")) {
                            personalInfoManager.grantConsent();
                        } else {
                            personalInfoManager.revokeConsent();
                        }
                    }
                    mMediationRewardedVideoAdListener.onInitializationSucceeded(mMediationRewardedVideoAdAdapter);
                }
            });
            // Runs right after initializeSdk is called, without waiting for it to finish.
            MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);

        } else {
            mMediationRewardedVideoAdListener.onInitializationSucceeded(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.d( TAG, "onDestroy");
        // Like onPause and onResume, this uses the latest context, which onContextChanged may have
        // replaced, so that context must also be an Activity.
        MoPub.onDestroy( (Activity)mContext );
    }

    @Override
    public void onPause() {
        Log.d( TAG, "onPause");
        MoPub.onPause( (Activity)mContext );
    }

    @Override
    public void onResume() {
        Log.d( TAG, "onResume");
        MoPub.onResume( (Activity)mContext );
    }

    @Override
    public void onContextChanged(Context context) {
        Log.d(TAG,"onContextChanged");
        // A null context is ignored, so the previous one stays in use.
        if (context != null) {
            mContext = context;
        }
    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle networkExtras) {
        Log.d(TAG,"loadAd");

        // If MoPub already holds a video for the unit, the ad is reported loaded at once with no
        // new request. Otherwise the result comes later through the load success or failure
        // callbacks.
        if (MoPubRewardedVideos.hasRewardedVideo(mAdUnit)) {
            mMediationRewardedVideoAdListener.onAdLoaded(this);
        } else {
            // Load a rewarded video ad.
            MoPubRewardedVideos.loadRewardedVideo(mAdUnit);
        }
    }

    @Override
    public void showVideo() {
        Log.d(TAG,"showVideo");

        // Check if a rewarded video is loaded for this ad unit.
        if ( MoPubRewardedVideos.hasRewardedVideo(mAdUnit) ) {
            // There is a rewarded video that is loaded. Show it.
            MoPubRewardedVideos.showRewardedVideo(mAdUnit);

            // The video is reported as started right after the show request. MoPub's own start
            // event separately reports the ad as opened.
            mMediationRewardedVideoAdListener.onVideoStarted(mMediationRewardedVideoAdAdapter);

        } else {
            // There is no rewarded video that is loaded; report a failure.
            mMediationRewardedVideoAdListener.onAdFailedToLoad(this, MoPubErrorCode.MRAID_LOAD_ERROR.hashCode());
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Wraps a MoPub reward's label and amount in Google's RewardItem interface, with both values
     * fixed at construction.
     */
    private class MoPubRewardToAdmob implements RewardItem {
        private final String mType;
        private final int mAmount;

        MoPubRewardToAdmob(String type, int amount) {
            mType = type;
            mAmount = amount;
        }

        @Override
        public int getAmount() {
            return mAmount;
        }

        @Override
        public String getType() {
            return mType;
        }
    }
}
