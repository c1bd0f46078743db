// Stand-in for the InMobi SDK's InMobiSdk (not served by any registry): starts with an account id and keeps the GDPR consent the program hands it.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    /** the account id and the GDPR consent object the SDK holds (read by the example) */
    public static volatile String sAccountId;
    public static volatile JSONObject sConsent;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId, JSONObject consentObject) {
        sAccountId = accountId;
        sConsent = consentObject;
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
        sConsent = consentObject;
    }
}
