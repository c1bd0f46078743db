// Stand-in for the Chartboost SDK's CBError (not served by any registry): why an interstitial did not load.
package com.chartboost.sdk.Model;

public class CBError {
    /**
     * Only NO_AD_FOUND is defined here, while Chartboost's enum has more values.
     */
    public enum CBImpressionError {
        NO_AD_FOUND
    }
}
