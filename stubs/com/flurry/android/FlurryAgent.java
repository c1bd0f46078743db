// Stand-in for Flurry's analytics FlurryAgent (its events go to Flurry's servers): logs each call and records it in sEvents.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** One call: "onStartSession" (name = api key), "onEndSession", "logEvent", "logTimedEvent" or "endTimedEvent". */
    public record Event(String call, String name, Map<String, String> params) {
    }

    /**
     * Exists only in this stub: the public FlurryAgent has no such list and sends its events to
     * Flurry. This list keeps growing until a test clears it.
     */
    public static final List<Event> sEvents = Collections.synchronizedList(new ArrayList<>());

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        record("onStartSession", apiKey, null);
    }

    public static void onEndSession(Context context) {
        record("onEndSession", null, null);
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        logEvent(eventId, params, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
        record(timed ? "logTimedEvent" : "logEvent", eventId, params);
    }

    public static void endTimedEvent(String eventId) {
        endTimedEvent(eventId, null);
    }

    public static void endTimedEvent(String eventId, Map<String, String> params) {
        record("endTimedEvent", eventId, params);
    }

    private static void record(String call, String name, Map<String, String> params) {
        Map<String, String> copy = params == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(params));
        Log.i(TAG, call + " " + name + " " + copy);
        sEvents.add(new Event(call, name, copy));
    }
}
