/*
 * Starts the InMobi SDK once per process and sends GDPR consent to it. Both init and setConsent
 * build the same consent object from the shared ConsentInstructor. In that object, "gdpr" is 1
 * inside the EU and 0 outside, and "gdpr_consent_available" is the string "true" or "false". The
 * first init call passes the object to InMobiSdk.init. Later init calls only update consent, so
 * the account id they pass is not used.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.util.Log;

import com.inmobi.sdk.InMobiSdk;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiInitializer {

    private final static String TAG = InMobiInitializer.class.getSimpleName();

    /**
     * Lazily created singleton, handed out by instance().
     */
    private static InMobiInitializer mInstance = null;
    /**
     * Set under the instance lock before InMobiSdk.init runs, so a second caller that gets the
     * lock sees it and skips a second init.
     */
    private boolean didInit = false;

    private InMobiInitializer() {
    }

    public static InMobiInitializer instance() {
        if (mInstance == null) {
            synchronized (InMobiInitializer.class) {
                if (mInstance == null) {
                    mInstance = new InMobiInitializer();
                }
            }
        }

        return mInstance;
    }

    public void init(Activity activity, String accountId) {
        try {
            JSONObject inmobiConsentObject = new JSONObject();

            ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();

            inmobiConsentObject.put("gdpr", consentInstructor.isInEU() ? 1 : 0);
            inmobiConsentObject.put("gdpr_consent_available", consentInstructor.shouldConsent("inmobi") ? "true" : "false");
            // Unlocked fast path: after the first init, a repeat call only refreshes consent.
            if (didInit) {
                InMobiSdk.updateGDPRConsent(inmobiConsentObject);
            } else {
                synchronized (this) {
                    if (!didInit) {
                        didInit = true;
                        Log.v(TAG, "init:: accountId = " + accountId);
                        InMobiSdk.init(activity, accountId, inmobiConsentObject);
                    }
                }
            }

        } catch (JSONException e) {
            // If building the JSON fails, neither init nor the consent update runs.
            e.printStackTrace();
        }
    }

    /**
     * Static, so it needs no instance, and the activity is not used. It sends the current consent
     * without checking whether init has happened.
     */
    public static void setConsent(Activity activity) {
        try {
            JSONObject inmobiConsentObject = new JSONObject();
            ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();

            inmobiConsentObject.put("gdpr", consentInstructor.isInEU() ? 1 : 0);
            inmobiConsentObject.put("gdpr_consent_available", consentInstructor.shouldConsent("inmobi") ? "true" : "false");
            InMobiSdk.updateGDPRConsent(inmobiConsentObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
