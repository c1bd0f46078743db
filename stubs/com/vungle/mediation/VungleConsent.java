// Stand-in for the Vungle mediation adapter's VungleConsent (not served by any registry), which VungleWrapper
// finds by reflection: it hands the consent status on to the Vungle SDK.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    public static void updateConsentStatus(Vungle.Consent consent) {
        Vungle.updateConsentStatus(consent);
    }
}
