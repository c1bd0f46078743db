/*
 * Forwards analytics events to Flurry. The constructor reads "flurryAPIKey" from the config, and
 * start opens a Flurry session with that key. The logEvent and endLogEvent calls turn the JSON
 * parameters into a string map before handing them to FlurryAgent. A timed event opened with timed
 * set true is closed through endLogEvent under the same event name.
 */
package com.privotec.psdkanalytics;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.services.Analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsImpl implements Analytics, AnalyticsExt {
    private static final String TAG = AnalyticsImpl.class.getSimpleName();

    private final Activity mActivity;
    private final String mFlurryAPIKey;

    public AnalyticsImpl(Activity activity, JSONObject config) {
        mActivity = activity;
        // A null config or a missing key leaves the key null, and start then passes that null to
        // Flurry.
        mFlurryAPIKey = config != null ? config.optString("flurryAPIKey", null) : null;
    }

    public void start() {
        Log.v(TAG, "starting Flurry session");
        FlurryAgent.onStartSession(mActivity, mFlurryAPIKey);
    }

    @Override
    public String getFlurryAPIKey() {
        return mFlurryAPIKey;
    }

    @Override
    public void logEvent(long eventType, String eventName, JSONObject params, boolean timed) {
        // The four-argument form never adds the event type to the parameters.
        logEvent(eventType, eventName, params, timed, false);
    }

    @Override
    public void logEvent(long eventType, String eventName, JSONObject params, boolean timed, boolean includeEventType) {
        Map<String, String> map = toMap(params);
        if (includeEventType) {
            // Put after the conversion, so it replaces any "eventType" key that came in params.
            map.put("eventType", Long.toString(eventType));
        }
        FlurryAgent.logEvent(eventName, map, timed);
    }

    @Override
    public void endLogEvent(String eventName, JSONObject params) {
        FlurryAgent.endTimedEvent(eventName, toMap(params));
    }

    private static Map<String, String> toMap(JSONObject params) {
        Map<String, String> map = new HashMap<>();
        if (params != null) {
            Iterator<String> it = params.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Each value is stored as its String.valueOf text, so {"level":3,"won":true} gives
                // "3" and "true", and nested objects become their JSON text.
                map.put(key, String.valueOf(params.opt(key)));
            }
        }
        return map;
    }
}
