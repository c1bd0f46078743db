// Stand-in for the MoPub SDK's ConsentStatus (not served by any registry): the user's consent to personal-info use.
package com.mopub.common.privacy;

public enum ConsentStatus {
    UNKNOWN,
    EXPLICIT_YES,
    EXPLICIT_NO
}
