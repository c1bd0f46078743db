/*
 * Runs the rewarded-ad bridges listed in the config's "providers" array and relays their events to
 * the game's delegate. start() builds each bridge by class name, keeps those whose "keys" pass
 * validateCredentials, and initializes them with this object as their delegate; isAdReady and
 * showAd then use the first ready bridge in list order. Life cycle hooks pass resume and pause to
 * every bridge; on destroy they disable all bridges, and every later event is dropped here.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RewardedAdsImpl implements AdsProviderDelegate {
    private static final String TAG = RewardedAdsImpl.class.getSimpleName();

    private final Activity mActivity;
    private final JSONObject mConfig;
    private final AdsProviderDelegate mGameDelegate;
    /**
     * Guarded by its own lock; bridges() hands out copies, so loops run outside the lock while
     * start may still be adding.
     */
    private final List<AdsProviderBridgeImpl> mBridges = new ArrayList<>();
    /**
     * Volatile so that the flag set by the destroy hook is seen by events arriving on any thread.
     */
    private volatile boolean mActivityDestroyed;

    public RewardedAdsImpl(Activity activity, JSONObject config, AdsProviderDelegate gameDelegate) {
        mActivity = activity;
        // A null config behaves as an empty one, so start finds no providers.
        mConfig = config != null ? config : new JSONObject();
        mGameDelegate = gameDelegate;
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
                for (AdsProviderBridgeImpl bridge : bridges()) {
                    bridge.onResume(resumeState);
                }
            }

            @Override
            public void onPaused() {
                for (AdsProviderBridgeImpl bridge : bridges()) {
                    bridge.onPaused();
                }
            }

            @Override
            public void onDestroy() {
                mActivityDestroyed = true;
                for (AdsProviderBridgeImpl bridge : bridges()) {
                    bridge.mEnabled = false;
                    if (bridge.mProviderDelegate != null) {
                        bridge.mProviderDelegate.mEnabled = false;
                    }
                }
            }
        });
    }

    public void start() {
        JSONArray providers = mConfig.optJSONArray("providers");
        if (providers == null) {
            Log.v(TAG, "no rewarded ads providers configured");
            return;
        }
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.optJSONObject(i);
            // optString with a null fallback gives null for a missing class, so such an entry is
            // logged and skipped.
            String className = provider != null ? provider.optString("class", null) : null;
            if (className == null) {
                Log.e(TAG, "provider " + i + " names no class");
                continue;
            }
            AdsProviderBridgeImpl bridge;
            try {
                // Needs an accessible no-argument constructor; any failure, including a class that
                // is not a bridge, skips the entry.
                bridge = (AdsProviderBridgeImpl) Class.forName(className).newInstance();
            } catch (Exception e) {
                Log.e(TAG, "failed creating " + className + " - " + e);
                continue;
            }
            ConfigurationFetcherHelper keys = new ConfigurationFetcherHelper(provider.optJSONObject("keys"), null, null);
            if (!bridge.validateCredentials(keys)) {
                Log.e(TAG, className + " has no valid credentials, not started");
                continue;
            }
            Log.v(TAG, "starting " + className);
            // The bridge joins the list before init, so life cycle calls reach it as soon as it
            // starts.
            synchronized (mBridges) {
                mBridges.add(bridge);
            }
            bridge.init(this, keys, mActivity);
        }
    }

    private List<AdsProviderBridgeImpl> bridges() {
        synchronized (mBridges) {
            return new ArrayList<>(mBridges);
        }
    }

    /**
     * Returns the first ready bridge in config order, so earlier providers win, or null when none
     * is ready.
     */
    private AdsProviderBridgeImpl readyBridge() {
        for (AdsProviderBridgeImpl bridge : bridges()) {
            if (bridge.isAdReady()) {
                return bridge;
            }
        }
        return null;
    }

    public boolean isAdReady() {
        return readyBridge() != null;
    }

    /**
     * Returns the chosen bridge's own result, or false when no bridge is ready.
     */
    public boolean showAd() {
        AdsProviderBridgeImpl bridge = readyBridge();
        if (bridge == null) {
            Log.v(TAG, "showAd - no provider is ready");
            return false;
        }
        Log.v(TAG, "showAd - " + bridge.getName());
        return bridge.showAd();
    }

    /**
     * Every event is logged; once the activity has been destroyed this returns true and the caller
     * drops the event.
     */
    private boolean dropped(String event, String provider) {
        Log.v(TAG, event + " " + provider + (mActivityDestroyed ? " dropped, the game's activity is gone" : ""));
        return mActivityDestroyed;
    }

    /**
     * Each event method below follows the same pattern: dropped after destroy, otherwise passed to
     * the game's delegate under the same provider name.
     */
    @Override
    public void registerProvider(String provider) {
        if (dropped("registerProvider", provider)) {
            return;
        }
        mGameDelegate.registerProvider(provider);
    }

    @Override
    public void adIsReady(String provider) {
        if (dropped("adIsReady", provider)) {
            return;
        }
        mGameDelegate.adIsReady(provider);
    }

    @Override
    public void adIsNotReady(String provider) {
        if (dropped("adIsNotReady", provider)) {
            return;
        }
        mGameDelegate.adIsNotReady(provider);
    }

    @Override
    public void adWillShow(String provider) {
        if (dropped("adWillShow", provider)) {
            return;
        }
        mGameDelegate.adWillShow(provider);
    }

    /**
     * A reward decision that arrives after destroy is dropped too, so the game is never told of
     * it.
     */
    @Override
    public void adShouldReward(String provider) {
        if (dropped("adShouldReward", provider)) {
            return;
        }
        mGameDelegate.adShouldReward(provider);
    }

    @Override
    public void adShouldNotReward(String provider) {
        if (dropped("adShouldNotReward", provider)) {
            return;
        }
        mGameDelegate.adShouldNotReward(provider);
    }

    @Override
    public void adDidClose(String provider) {
        if (dropped("adDidClose", provider)) {
            return;
        }
        mGameDelegate.adDidClose(provider);
    }
}
