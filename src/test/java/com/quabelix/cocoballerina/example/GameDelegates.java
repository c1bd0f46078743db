package com.quabelix.cocoballerina.example;

import com.privotec.androidpermissionswrapper.AndroidPermissionsWrapperDelegate;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.ConsentFormType;
import com.privotec.publishingsdk.unity.UnityYouTubeDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The game's side of the plugins' callbacks: each call is printed and recorded as "method(args)". */
public class GameDelegates implements StartupDelegate, AndroidPermissionsWrapperDelegate {
    public final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    public final UnityYouTubeDelegate mYouTubeDelegate = new UnityYouTubeDelegate();

    void record(String call) {
        System.out.println("game <- " + call);
        mCalls.add(call);
    }

    public boolean heard(String call) {
        return mCalls.contains(call);
    }

    @Override
    public void onRemoteConsentModeReady(ConsentFormType consentFormType) {
        record("onRemoteConsentModeReady(" + consentFormType + ")");
    }

    @Override
    public void onPSDKReady() {
        record("onPSDKReady()");
    }

    @Override
    public void onRequestPermissionsResult(String result) {
        record("onRequestPermissionsResult(" + result + ")");
    }
}
