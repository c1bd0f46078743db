// Stand-in for the Flurry SDK's FlurryAdErrorType (not served by any registry): whether an ad failed while fetching or while showing.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH,
    RENDER
}
