/*
 * Receives an ad source's reports keyed by location, with the reporting object as caller.
 * LocationMgrImpl turns a null location into the locations that caller serves or shows.
 */
package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationInternalDelegate {
    void onLocationLoaded(String location, Object caller);

    void onLocationFailed(String location, PublishingSDKErrors error, Object caller);

    void onShown(String location, Object caller);

    void onShowFailed(String location, Object caller);

    void onClosed(String location, Object caller);

    void onClicked(String location, Object caller);
}
