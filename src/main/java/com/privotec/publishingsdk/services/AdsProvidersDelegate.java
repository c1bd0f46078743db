package com.privotec.publishingsdk.services;

public interface AdsProvidersDelegate {
    void requestCompleted();

    void requestFailed();

    void bannerTapped();
}
