// Stand-in for Google Mobile Ads' MediationAdRequest (not served by any registry): the ad request AdMob mediation hands an adapter (the program reads nothing from it).
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
