/*
 * Base of the location-keyed ad sources, holding the app info for subclasses; in ChartboostImpl
 * and PromotionPageImpl, setLocation requests the content that show and isLocationReady later
 * depend on.
 */
package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

public abstract class Source {
    protected final PublishingSDKAppInfo mAppInfo;

    public Source(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public abstract boolean show(String location);

    public abstract boolean isLocationReady(String location);

    public abstract boolean close();

    public abstract void enable(boolean e);

    public abstract void setLocation(String locationName);

    public abstract boolean isClosedByBackButton();
}
