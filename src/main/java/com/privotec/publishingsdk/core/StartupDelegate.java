package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.ConsentFormType;

/** The host's (game's) start-up callbacks. */
public interface StartupDelegate {
    void onRemoteConsentModeReady(ConsentFormType consentFormType);

    void onPSDKReady();
}
