package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {
    void onConfigurationFetched(boolean didFetchSucceed);

    void onConnectivityChanged();
}
