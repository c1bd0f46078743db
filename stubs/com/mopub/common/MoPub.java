// Stand-in for the MoPub SDK's MoPub (not served by any registry): SDK start-up, life-cycle hooks and the consent manager, so the program's code runs.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

/**
 * Marks the SDK initialized on the main looper, then notifies the listener, ignoring context and
 * configuration; all six life-cycle hooks have empty bodies.
 */
public class MoPub {
    private static volatile boolean sInitialized = false;
    private static final PersonalInfoManager sPersonalInfoManager = new PersonalInfoManager();

    private MoPub() {
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sInitialized = true;
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return sInitialized ? sPersonalInfoManager : null;
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }
}
