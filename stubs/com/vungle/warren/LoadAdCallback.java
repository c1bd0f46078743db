// Stand-in for the Vungle SDK's LoadAdCallback (not served by any registry): hears how a placement's load went.
package com.vungle.warren;

public interface LoadAdCallback {
    void onAdLoad(String placementReferenceId);

    void onError(String placementReferenceId, Throwable throwable);
}
