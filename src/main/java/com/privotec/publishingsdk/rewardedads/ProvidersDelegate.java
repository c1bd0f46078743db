package com.privotec.publishingsdk.rewardedads;

/**
 * Base of the providers' listeners: they turn an ad SDK's callbacks into calls of mDelegate.
 */
public abstract class ProvidersDelegate {
    protected AdsProviderDelegate mDelegate;
    protected boolean mEnabled;
}
