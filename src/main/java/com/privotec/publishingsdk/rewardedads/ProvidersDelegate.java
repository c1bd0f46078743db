package com.privotec.publishingsdk.rewardedads;

public abstract class ProvidersDelegate {
    protected AdsProviderDelegate mDelegate;
    protected boolean mEnabled;
}
