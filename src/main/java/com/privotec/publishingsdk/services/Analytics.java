package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface Analytics {
    void logEvent(long eventType, String eventName, JSONObject params, boolean timed);

    void logEvent(long eventType, String eventName, JSONObject params, boolean timed, boolean includeEventType);

    void endLogEvent(String eventName, JSONObject params);
}
