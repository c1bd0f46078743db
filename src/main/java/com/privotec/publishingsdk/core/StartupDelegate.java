/*
 * Callbacks the host gets when the remote consent form type is known and when the SDK is ready.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.ConsentFormType;

public interface StartupDelegate {
    void onRemoteConsentModeReady(ConsentFormType consentFormType);

    void onPSDKReady();
}
