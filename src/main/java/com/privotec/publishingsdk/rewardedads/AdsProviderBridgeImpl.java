package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Base of the rewarded ad bridges: each joins one ad SDK to an AdsProviderDelegate.
 * The rewarded ads service creates a bridge by class name, checks its keys with validateCredentials and then calls init.
 */
public abstract class AdsProviderBridgeImpl {
    private static final String TAG = AdsProviderBridgeImpl.class.getSimpleName();

    protected boolean mEnabled;
    protected ProvidersDelegate mProviderDelegate;
    protected String mName;

    /** A bridge can start when its keys section holds at least one non-empty value; bridges that know their keys check them. */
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

    /** whether the SDK holds an ad, whether or not the bridge is enabled */
    public abstract boolean internalIsAdReady();

    /** @return true when an ad is being shown */
    public abstract boolean showAd();

    public abstract void onResume(AppLifeCycleResumeState resumeState);

    public abstract void onPaused();

    public abstract String getName();
}
