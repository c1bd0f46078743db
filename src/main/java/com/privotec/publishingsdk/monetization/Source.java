package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

/**
 * A source of full-screen content for the game's locations (the promotion page, Chartboost, or both).
 * A source reports what happens to its locations to a LocationInternalDelegate, passing itself as the caller.
 */
public abstract class Source {
    protected final PublishingSDKAppInfo mAppInfo;

    public Source(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    /** @return true when the location's content is being shown */
    public abstract boolean show(String location);

    public abstract boolean isLocationReady(String location);

    /** closes what is shown; @return true when something was closed */
    public abstract boolean close();

    public abstract void enable(boolean e);

    /** prepares (loads) the location's content; the delegate hears whether it loaded */
    public abstract void setLocation(String locationName);

    /** whether the last content shown was closed by the back button */
    public abstract boolean isClosedByBackButton();
}
