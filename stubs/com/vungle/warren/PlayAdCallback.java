// Stand-in for the Vungle SDK's PlayAdCallback (not served by any registry): hears an ad's start, end and play errors.
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String placementReferenceId);

    void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked);

    void onError(String placementReferenceId, Throwable throwable);
}
