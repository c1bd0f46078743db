/*
 * Callbacks from VungleWrapper: start success or error, then per-placement cache, load,
 * load-error, start, end and show-error events, each carrying the placement id.
 */
package com.privotec.wrappers.vungle;

public interface TTVungleListener {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);

    void onAdLoad(String placementReferenceId);

    void onLoadedError(String placementReferenceId, Throwable throwable);

    void onAdStart(String placementReferenceId);

    void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked);

    void onShownError(String placementReferenceId, Throwable throwable);
}
