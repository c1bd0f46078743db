/*
 * Turns the ConsentManager's mode into consent answers and pushes consent to ad SDK classes by
 * reflection. Each class name in CONSENT_PROVIDERS is looked up and its public static
 * setConsent(Activity) is called with the stored activity. A class absent from the build is logged
 * and skipped, and any other reflection failure is logged without stopping the loop.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

public class ConsentInstructor {
    private static final String TAG = ConsentInstructor.class.getSimpleName();
    private static final String[] CONSENT_PROVIDERS = {
            "com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders",
            "com.privotec.rewardedads.providers.mopub.MoPubBridge",
            "com.privotec.publishingsdk.adsproviders.ironsourceadsproviders.IronSourceAdsProviders",
            "com.privotec.publishingsdk.adsproviders.inmobi.InMobiInitializer",
            "com.privotec.wrappers.vungle.VungleWrapper"
    };

    private final ConsentManager mConsentManager;
    private final Activity mActivity;

    public ConsentInstructor(ConsentManager consentManager, Activity activity) {
        mConsentManager = consentManager;
        mActivity = activity;
    }

    public boolean isInEU() {
        // Every mode other than NE counts as being in the EU.
        return mConsentManager.getConsentMode() != ConsentType.NE;
    }

    public boolean shouldConsent(String provider) {
        ConsentType mode = mConsentManager.getConsentMode();
        // Only the PA and NE modes give true; every other mode gives false.
        boolean consent = mode == ConsentType.PA || mode == ConsentType.NE;
        Log.v(TAG, "shouldConsent " + provider + " - " + consent + " (" + mode + ")");
        return consent;
    }

    public void setConsentToAllProviders(boolean consentChanged) {
        Log.v(TAG, "setConsentToAllProviders, consent changed - " + consentChanged);
        for (String className : CONSENT_PROVIDERS) {
            try {
                Method setConsent = Class.forName(className).getMethod("setConsent", Activity.class);
                // The receiver is null, so setConsent must be static; an instance method would
                // throw, and the catch below logs it.
                setConsent.invoke(null, mActivity);
            } catch (ClassNotFoundException e) {
                Log.v(TAG, className + " is not in this build");
            } catch (Exception e) {
                Log.e(TAG, "setConsent failed for " + className + " - " + e);
            }
        }
    }
}
