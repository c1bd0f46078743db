/*
 * Adapts the MoPub rewarded-video SDK to the publishing SDK's provider bridge under the name
 * "mopub-rv". init makes one MoPubDelegate serve as both the SDK's rewarded-video listener and
 * this bridge's provider delegate, forwards app lifecycle events to MoPub, starts the SDK and asks
 * for a first ad. A repeating 30-second timer, started in the constructor and again on resume and
 * stopped on pause, calls requestRv. requestRv loads only when nothing is cached, no load is
 * outstanding and no ad is on screen. mRequestSent marks an outstanding load and is cleared by the
 * delegate's load callbacks or by a 30-second timeout, while consent comes from ConsentInstructor
 * after SDK init and through setConsent.
 */
package com.privotec.rewardedads.providers.mopub;

import android.app.Activity;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

import java.util.Timer;
import java.util.TimerTask;

public class MoPubBridge extends AdsProviderBridgeImpl {
    private static final String TAG = MoPubBridge.class.getSimpleName();
    /**
     * True while a load request is outstanding; requestRv skips loading while it is set, so it has
     * to be cleared by a load callback or by the mSendTimer timeout.
     */
    private Boolean mRequestSent = false;
    private String mAdKey;
    /**
     * Polling timer that calls requestRv; null while paused, which is how initTimer knows it must
     * create a new one.
     */
    private Timer mTimer = null;
    /**
     * One-shot timer that clears mRequestSent 30 s after the latest request.
     */
    private Timer mSendTimer = null;
    private MoPubDelegate mMoPubDelegate;
    private Activity mActivity;

    public MoPubBridge() {
        initTimer();
    }

    /**
     * Setting true replaces any pending timeout with a fresh 30 s one, so the flag clears at most
     * 30 s after the last call; for example, true at t=0 and again at t=10 clears it at t=40.
     * Setting false cancels the timeout.
     */
    public synchronized void setRequestSent(Boolean value){
        Log.v(TAG, "setRequestSent " + value);
        mRequestSent = value;
        if (mRequestSent) {
            if (mSendTimer != null) {
                mSendTimer.cancel();
            }
            mSendTimer = new Timer();
            mSendTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v(TAG, "setRequestSent false");
                    // Writes the field directly rather than calling setRequestSent(false), so the
                    // timer field is left as it is.
                    mRequestSent = false;
                }
            }, 30000);
        } else {
            if (mSendTimer != null) {
                mSendTimer.cancel();
            }
            mSendTimer = null;
        }

    }

    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper keys) {
        // Same key that init reads as the ad unit id; only a non-null, non-empty value counts as
        // valid.
        String moPubKey = keys.getString("moPubAdUnitId");
        return (moPubKey != null && !moPubKey.isEmpty());
    }

    @Override
    public boolean internalIsAdReady() {
        boolean hasRewardedVideo = false;
        // Any exception from the SDK query is logged and treated as "no ad".
        try {
            hasRewardedVideo = MoPubRewardedVideos.hasRewardedVideo(mAdKey);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return hasRewardedVideo;
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, final Activity activity) {
        // Returned by getName; the same literal is used as the provider id in consent and delegate
        // calls.
        mName = "mopub-rv";
        mMoPubDelegate = new MoPubDelegate(delegate, this);
        mProviderDelegate = mMoPubDelegate;
        mActivity = activity;


        // Resume restarts the polling timer and pause stops it, so no load requests are made in
        // the background.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onStart() {
                MoPub.onStart(mActivity);
            }

            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
                MoPub.onResume(mActivity);
                initTimer();
            }

            @Override
            public void onPaused() {
                MoPub.onPause(mActivity);
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = null;
            }

            @Override
            public void onStop() {
                MoPub.onStop(mActivity);
            }

            @Override
            public void onDestroy() {
                MoPub.onDestroy(mActivity);
            }

            @Override
            public boolean onBackPressed() {
                // The back press is forwarded to MoPub and reported as handled only while the
                // delegate says an ad is on screen; otherwise it is left to other handlers.
                if (mMoPubDelegate != null && mMoPubDelegate.isWaitingForClose()) {
                    MoPub.onBackPressed(mActivity);
                    return true;
                }

                return false;
            }
        });

        mAdKey = keys.getString("moPubAdUnitId");

        // Without an ad unit id, none of the SDK setup runs, no ad is requested and this method
        // does not set mEnabled.
        if ((mAdKey != null) && (!mAdKey.isEmpty())) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mAdKey).build();
            if (!MoPub.isSdkInitialized()) {

            }
            // Consent is applied once initialization finishes: granted or revoked according to
            // ConsentInstructor for "mopub-rv".
            MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished()
                {
                    PersonalInfoManager personalInfoManager;
                    personalInfoManager = MoPub.getPersonalInformationManager();
                    ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
                    if (personalInfoManager != null) {
                        if (consentInstructor.shouldConsent("mopub-rv")) {
                            personalInfoManager.grantConsent();
                        } else {
                            personalInfoManager.revokeConsent();
                        }
                    }
                }
            });
            // The listener is set before the first load so that load results reach the delegate
            // and clear mRequestSent.
            MoPubRewardedVideos.setRewardedVideoListener(mMoPubDelegate);

            Log.v(TAG, "init requesting new rewarded ad.");
            requestRv();

            // Set only after setup succeeds; isAdReady reports false until then.
            mEnabled = true;
        }
    }

    /**
     * Does nothing if the timer already exists. The first run is immediate (delay 0), then every
     * 30 s; runs before init has set mMoPubDelegate only log and skip.
     */
    private void initTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requestRv();
                }
            }, 0, 30000);
        }
    }

    /**
     * Synchronized so the timer thread and other callers cannot pass the checks together and issue
     * two loads.
     */
    protected synchronized void requestRv() {
        if ((mMoPubDelegate != null) && (mAdKey != null) && (!mAdKey.isEmpty())) {
            boolean hasRewardedVideo = false;
            try {
                hasRewardedVideo = MoPubRewardedVideos.hasRewardedVideo(mAdKey);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            Log.v(TAG, "requestRv hasRewardedVideo: " + hasRewardedVideo + " mRequestSent: "  + mRequestSent +
                    " isWaitingForClose: " + mMoPubDelegate.isWaitingForClose());
            // A load is sent only if all three hold: no cached ad, no outstanding request, and no
            // ad being shown; for example, an ad that is still cached makes each 30 s tick a
            // no-op.
            if (!hasRewardedVideo && !mRequestSent && !mMoPubDelegate.isWaitingForClose()) {
                Log.v(TAG, "requestRv requesting new rewarded ad.");
                // The flag is set before loading so that a callback clearing it cannot be
                // overwritten afterward.
                setRequestSent(true);
                MoPubRewardedVideos.loadRewardedVideo(mAdKey);
            }
        } else {
            Log.v(TAG, "requestRv provider was initialized yet, cant ask for video.");
        }
    }

    @Override
    public boolean isAdReady() {
        boolean hasRewardedVideo = false;
        try {
            hasRewardedVideo = MoPubRewardedVideos.hasRewardedVideo(mAdKey);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        Log.d(TAG, "isAdReady for key=" + mAdKey + " returned " + ((mEnabled && hasRewardedVideo) ? "YES" : "NO"));
        return (mEnabled && hasRewardedVideo);
    }

    @Override
    public boolean showAd() {
        // A true result means a show was requested for a cached ad, not that playback started;
        // start and close arrive through MoPubDelegate.
        if (isAdReady()) {
            Log.d(TAG, "showAd for key=" + mAdKey);
            MoPubRewardedVideos.showRewardedVideo(mAdKey);
            return true;
        }
        return false;
    }

    /**
     * Left empty; pause and resume are handled by the AppLifeCycleDelegate registered in init.
     */
    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Re-applies the current consent choice, but only once the SDK is initialized; before that,
     * the init callback applies it.
     */
    public static void setConsent(Activity activity) {
        if (MoPub.isSdkInitialized()) {
            PersonalInfoManager personalInfoManager;
            personalInfoManager = MoPub.getPersonalInformationManager();
            ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
            if (personalInfoManager != null) {
                if (consentInstructor.shouldConsent("mopub-rv")) {
                    personalInfoManager.grantConsent();
                } else {
                    personalInfoManager.revokeConsent();
                }
            }
        }
    }
}
