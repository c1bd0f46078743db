/*
 * Holds one service's configuration and merges the matching section of the remote configuration
 * into it when the fetcher delivers. The constructor registers with the ServiceManager's fetcher
 * only when a delegate is given and the fetcher exists, so ServiceManager.setup must run first for
 * remote values to arrive. The getters and the merge all lock the config object, so a getter on
 * another thread sees it before or after a whole merge.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.ConfigurationFetcher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherHelper {
    private static final String TAG = ConfigurationFetcherHelper.class.getSimpleName();

    private final JSONObject mConfig;
    private final String mServiceName;
    private final ConfigurationFetcherDelegate mDelegate;

    public ConfigurationFetcherHelper(JSONObject config, String serviceName, ConfigurationFetcherDelegate delegate) {
        // A null config becomes empty, so the getters return their defaults.
        mConfig = config != null ? config : new JSONObject();
        mServiceName = serviceName;
        mDelegate = delegate;
        ConfigurationFetcher fetcher = ServiceManager.instance().getConfigurationFetcher();
        if (delegate != null && fetcher != null) {
            fetcher.register(this);
        }
    }

    public void onRemoteConfiguration(JSONObject remoteConfig) {
        // Only the section named after the service is taken. Remote {"ads":{"x":1}} with service
        // "ads" sets "x" to 1, and other sections are ignored.
        JSONObject section = remoteConfig != null && mServiceName != null ? remoteConfig.optJSONObject(mServiceName) : null;
        if (section != null) {
            synchronized (mConfig) {
                Iterator<String> it = section.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        // Remote keys override local ones key by key; local keys absent from the
                        // remote section are kept.
                        mConfig.put(key, section.get(key));
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to take remote key " + key + " - " + e.getMessage());
                    }
                }
            }
        }
        if (mDelegate != null) {
            // The delegate hears true whenever a remote configuration arrived, even one with no
            // section for this service, and false when none was obtained.
            mDelegate.onConfigurationFetched(remoteConfig != null);
        }
    }

    public String getString(String key) {
        synchronized (mConfig) {
            // A missing key and a JSON null both give null; other values come back as text, so 5
            // gives "5".
            return mConfig.has(key) && !mConfig.isNull(key) ? mConfig.optString(key) : null;
        }
    }

    public boolean getBool(String key, boolean defaultValue) {
        synchronized (mConfig) {
            return mConfig.optBoolean(key, defaultValue);
        }
    }

    public int getInt(String key, int defaultValue) {
        synchronized (mConfig) {
            return mConfig.optInt(key, defaultValue);
        }
    }

    public float getFloat(String key, float defaultValue) {
        synchronized (mConfig) {
            // Read as a double and narrowed, so precision beyond float is lost.
            return (float) mConfig.optDouble(key, defaultValue);
        }
    }

    public JSONArray getJSONArray(String key) {
        synchronized (mConfig) {
            return mConfig.optJSONArray(key);
        }
    }

    public JSONObject getJSONObject() throws JSONException {
        synchronized (mConfig) {
            // A copy made through JSON text, so changes to it leave the stored configuration
            // untouched.
            return new JSONObject(mConfig.toString());
        }
    }
}
