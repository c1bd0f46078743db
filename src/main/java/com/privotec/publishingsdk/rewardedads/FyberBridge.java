/*
 * Drives Fyber rewarded video. init starts the Fyber SDK with the app id and optional security
 * token, chooses the activity request code, creates the FyberDelegate that receives request
 * callbacks, and schedules the first request. Requests run on the UI thread through requestAd,
 * guarded by mRequestInProgress. A ready ad is the Intent held by the delegate, and showAd starts
 * it for a result under mRequestCode so the delegate's lifecycle hook can claim the reply. The
 * static returnConfigs methods expose network keys that updateLocalFyberConfig copies in.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FyberBridge extends AdsProviderBridgeImpl {

	private Fyber.Settings mFyberService;
	/**
	 * Is true from the moment a request is queued until its UI-thread runnable finishes. Any
	 * requestAd call in between is ignored.
	 */
	private volatile Boolean mRequestInProgress;
	private Activity mActivity;
	/**
	 * Request code passed to startActivityForResult. FyberDelegate uses the same value to claim
	 * the result.
	 */
	private int mRequestCode;
	private FyberDelegate mFyberDelegate;
	private AdsProviderDelegate mAdsProviderDelegate;
	private static final int DEFAULT_REQUEST_CODE = 1000;

	/**
	 * These network settings are static, so all FyberBridge instances share them and they keep the
	 * last values read.
	 */
	private static String mAdColonyAppId;
	private static String mAdColonyZoneId;
	private static String mUnityAdsZoneId;
	private static String mUnityAdsGameId;
	private static String mVungleApplicationId;
	private static String mFlurryAPIKey;
	private static String mFlurryVideoSpace;
	private static String mInMobiRewardedVideoPropertyId;

	/**
	 * Returns both AdColony keys or an empty map; if either value is missing the map is empty. The
	 * other returnConfigs methods follow the same all-or-nothing rule for their keys.
	 */
	public static Map<String, Object> returnConfigsAdColony() {
        Map<String, Object> retval = new HashMap<String, Object>(2);
        if (mAdColonyAppId != null && mAdColonyZoneId != null) {
            retval.put("app.id", mAdColonyAppId);
            retval.put("zone.ids.rewarded.video", mAdColonyZoneId);
        }
        return retval;
    }

    public static Map<String, Object> returnConfigsUnityAds() {
        Map<String, Object> retval = new HashMap<String, Object>(2);
        if (mUnityAdsZoneId != null && mUnityAdsGameId != null) {
            retval.put("game.id.key", mUnityAdsGameId);
            retval.put("zone.id.rewarded.video", mUnityAdsZoneId);
        }
        return retval;
    }

    public static Map<String, Object> returnConfigsVungle() {
        Map<String, Object> retval = new HashMap<String, Object>(1);
        if (mVungleApplicationId != null) {
            retval.put("app.id", mVungleApplicationId);
        }
        return retval;
    }

    public static Map<String, Object> returnConfigsFlurry() {
        Map<String, Object> retval = new HashMap<String, Object>(2);
        if (mFlurryAPIKey != null && mFlurryVideoSpace != null) {
            retval.put("api.key", mFlurryAPIKey);
            retval.put("ad.name.space", mFlurryVideoSpace);
        }
        return retval;
    }

    public static Map<String, Object> returnConfigsInMobi() {
        Map<String, Object> retval = new HashMap<String, Object>(1);
        if (mInMobiRewardedVideoPropertyId != null) {
            retval.put("propertyId-rv", mInMobiRewardedVideoPropertyId);
        }
        return retval;
    }

	
	@Override
	public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
		mRequestInProgress = false;
        String appId = keys.getString("fyberAppId");
        String securityToken = keys.getString("fyberClientSecurityToken");
		mActivity = activity;

        FyberLogger.enableLogging(true);

        // Only a non-null empty token triggers the manual copy; a null token skips it.
        if ((securityToken != null) && (securityToken.isEmpty())) {
            //securityToken is empty, will perform manual config from the configuration keys
            this.updateLocalFyberConfig(keys);
        }

        Fyber fyber = Fyber.with(appId, mActivity);
		// A null or empty token starts Fyber without a token.
		mFyberService = fyber.withSecurityToken((securityToken == null || securityToken.isEmpty()) ? null : securityToken).start();
        mRequestCode = DEFAULT_REQUEST_CODE;
        String requestCodeStr = keys.getString("requestCode");
        // A non-empty "requestCode" value replaces 1000. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of init.
        if ((requestCodeStr != null) && (!(requestCodeStr.isEmpty()))) {
            mRequestCode = Integer.parseInt(requestCodeStr);
        }
        mAdsProviderDelegate = delegate;
        mFyberDelegate = new FyberDelegate(delegate, mRequestCode, this);
        mProviderDelegate = mFyberDelegate;
		// The first request waits 10000 milliseconds.
		requestAd(10000);
	}

    private void updateLocalFyberConfig(ConfigurationFetcherHelper keys) {
        mAdColonyAppId = keys.getString("adColonyApplicationId");
        mAdColonyZoneId = keys.getString("adColonyZoneId");
        mUnityAdsGameId = keys.getString("unityAdsGameId");
        mUnityAdsZoneId = keys.getString("unityAdsZoneId");
        mVungleApplicationId = keys.getString("vungleApplicationId");
        // The Flurry API key comes from the analytics service rather than the keys, and keeps its
        // previous value if that service is absent.
        AnalyticsExt analyticsExt = ServiceManager.instance().getAnalyticsExt();
        if (analyticsExt != null) {
            mFlurryAPIKey = analyticsExt.getFlurryAPIKey();
        }
        mFlurryVideoSpace = keys.getString("flurryVideoSpace");
        mInMobiRewardedVideoPropertyId = keys.getString("inMobiRewardedVideoPropertyId");
    }

	@Override
	public boolean isAdReady() {
		return mFyberDelegate.isReady();
	}

	@Override
	public boolean showAd() {
        // getIntent clears the stored Intent, so each ready ad can be started once and isAdReady
        // turns false immediately.
        final Intent intent = mFyberDelegate.getIntent();
		if(intent == null) {
			return false;
		}
		
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
		        System.out.println("fyber, showAd");
                mAdsProviderDelegate.adWillShow(getName());
                // FyberDelegate's lifecycle handler accepts only this request code, and its reply
                // decides reward and close.
                mActivity.startActivityForResult(intent, mRequestCode);
			}
		});
		
		return true;
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		
	}

	@Override
	public void onPaused() {
	}

	@Override
	public String getName() {
		return "Fyber";
	}
	
	/**
	 * The delay is in milliseconds. A delay of 0 requests at once on the calling thread; any other
	 * value waits on a one-shot Timer thread.
	 */
	public void requestAd(int delay) {
		if(delay == 0) {
            requestAd();
		} else {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
                    // Cancelling inside the task ends the Timer's thread after this run.
                    timer.cancel();
                    requestAd();
				}
			}, delay);
		}
	}

	/**
	 * synchronized together with the flag keeps at most one request queued. The flag is cleared
	 * only after the UI-thread request call returns.
	 */
	private synchronized void requestAd() {
		if(!mRequestInProgress) {
			mRequestInProgress = true;
			mActivity.runOnUiThread(
					new Runnable() {
						
						@Override
						public void run() {
                            System.out.println("fyber, request ad");
                            // Callbacks for this request go to mFyberDelegate, which stores the
                            // Intent or schedules a retry.
                            RewardedVideoRequester.create(mFyberDelegate).notifyUserOnCompletion(false).request(mActivity);
                            System.out.println("fyber, request ad done");
							mRequestInProgress = false;
						}
					}) ;

		}
	}

    @Override
    public boolean internalIsAdReady() {
        return isAdReady();
    }
}
