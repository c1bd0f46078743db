package com.privotec.publishingsdk.services;

public interface SplashDelegate {
    void onSplashAdded();

    void onSplashRemoved();
}
