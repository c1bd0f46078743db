/*
 * Base of the rewarded-ad bridges that RewardedAdsImpl builds by reflection, so each subclass
 * needs an accessible no-argument constructor; credentials are checked first, and init then starts
 * the provider.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public abstract class AdsProviderBridgeImpl {
    private static final String TAG = AdsProviderBridgeImpl.class.getSimpleName();

    /**
     * RewardedAdsImpl sets this false, together with the provider delegate's own flag, when the
     * activity is destroyed.
     */
    protected boolean mEnabled;
    protected ProvidersDelegate mProviderDelegate;
    protected String mName;

    /**
     * True as soon as any key of the section reads as a non-empty string; with appId empty and
     * zoneId "z1" the answer is true, and when every value is empty or a JSON error occurs it is
     * false.
     */
    public boolean validateCredentials(ConfigurationFetcherHelper keys) {
        try {
            JSONObject section = keys.getJSONObject();
            Iterator<String> it = section.keys();
            while (it.hasNext()) {
                String value = keys.getString(it.next());
                if (value != null && !value.isEmpty()) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed reading the keys - " + e.getMessage());
        }
        return false;
    }

    public abstract void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity);

    public abstract boolean isAdReady();

    // whether the SDK holds an ad, enabled or not
    public abstract boolean internalIsAdReady();

    public abstract boolean showAd();

    public abstract void onResume(AppLifeCycleResumeState resumeState);

    public abstract void onPaused();

    public abstract String getName();
}
