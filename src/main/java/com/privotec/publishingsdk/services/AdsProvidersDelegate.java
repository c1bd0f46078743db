package com.privotec.publishingsdk.services;

/** Hears the banner's requests and taps. */
public interface AdsProvidersDelegate {
    void requestCompleted();

    void requestFailed();

    void bannerTapped();
}
