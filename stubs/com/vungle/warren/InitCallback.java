// Stand-in for the Vungle SDK's InitCallback (not served by any registry): hears how the SDK's start went.
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
