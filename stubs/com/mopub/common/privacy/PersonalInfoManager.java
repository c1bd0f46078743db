// Stand-in for the MoPub SDK's PersonalInfoManager (not served by any registry): keeps the consent the program grants or revokes.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private volatile ConsentStatus mStatus = ConsentStatus.UNKNOWN;

    public void grantConsent() {
        mStatus = ConsentStatus.EXPLICIT_YES;
    }

    public void revokeConsent() {
        mStatus = ConsentStatus.EXPLICIT_NO;
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return mStatus;
    }
}
