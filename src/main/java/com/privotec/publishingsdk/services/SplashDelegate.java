package com.privotec.publishingsdk.services;

/** The game tells when its splash screen is shown and removed. */
public interface SplashDelegate {
    void onSplashAdded();

    void onSplashRemoved();
}
