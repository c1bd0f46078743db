/*
 * Stands in for the game's scripts on every plugin callback. It implements five delegate
 * interfaces, and each method formats its call as text such as "adIsReady(provider)" and hands it
 * to record. record prints the text and appends it to mCalls. Examples and tests then poll heard
 * or heardSince, usually through GameHost.waitFor, to learn whether a callback has arrived. The
 * same instance is passed to setup for several delegate slots, so one log holds the calls from all
 * of them in arrival order.
 */
package com.quabelix.cocoballerina.example;

import com.privotec.androidpermissionswrapper.AndroidPermissionsWrapperDelegate;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.ConsentFormType;
import com.privotec.publishingsdk.unity.UnityYouTubeDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The game's side of the plugins' callbacks: each call is printed and recorded as "method(args)". */
public class GameDelegates implements StartupDelegate, AndroidPermissionsWrapperDelegate, AdsProviderDelegate,
        LocationInternalDelegate, AdsProvidersDelegate {
    /**
     * A synchronized list, so callbacks can be added while another thread reads; single calls are
     * guarded, but iteration needs the list's own lock, as heardSince takes.
     */
    public final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Handed to setup in GameHost.launch as the YouTube delegate; its calls are not recorded here.
     */
    public final UnityYouTubeDelegate mYouTubeDelegate = new UnityYouTubeDelegate();

    /**
     * Every callback below goes through here, so the console output and mCalls stay in the same
     * order.
     */
    void record(String call) {
        System.out.println("game <- " + call);
        mCalls.add(call);
    }

    /**
     * Exact match only, for example "onPSDKReady()"; a call heard earlier in the run also counts.
     */
    public boolean heard(String call) {
        return mCalls.contains(call);
    }

    /** whether a call heard since the index starts so */
    public boolean heardSince(int from, String callStart) {
        synchronized (mCalls) {
            // Streaming the subList iterates the backing list, so the lock is held for the whole
            // scan; a start such as "onClosed(levelEnd," includes the comma so that it matches
            // only that location.
            return mCalls.subList(from, mCalls.size()).stream().anyMatch(call -> call.startsWith(callStart));
        }
    }

    @Override
    public void onRemoteConsentModeReady(ConsentFormType consentFormType) {
        // The form type is recorded through its toString.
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

    // rewarded ads (AdsProviderDelegate)
    @Override
    public void registerProvider(String provider) {
        record("registerProvider(" + provider + ")");
    }

    @Override
    public void adIsReady(String provider) {
        record("adIsReady(" + provider + ")");
    }

    @Override
    public void adIsNotReady(String provider) {
        record("adIsNotReady(" + provider + ")");
    }

    @Override
    public void adWillShow(String provider) {
        record("adWillShow(" + provider + ")");
    }

    @Override
    public void adShouldReward(String provider) {
        record("adShouldReward(" + provider + ")");
    }

    @Override
    public void adShouldNotReward(String provider) {
        record("adShouldNotReward(" + provider + ")");
    }

    @Override
    public void adDidClose(String provider) {
        record("adDidClose(" + provider + ")");
    }

    // interstitials and promotion page (LocationInternalDelegate): the caller is the source's class
    @Override
    public void onLocationLoaded(String location, Object caller) {
        // Only the caller's simple class name is recorded; a null caller makes getClass() throw
        // NullPointerException.
        record("onLocationLoaded(" + location + ", " + caller.getClass().getSimpleName() + ")");
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        // The error is not recorded, so a prefix such as "onLocationFailed(levelEnd," matches
        // whatever the error was.
        record("onLocationFailed(" + location + ", " + caller.getClass().getSimpleName() + ")");
    }

    @Override
    public void onShown(String location, Object caller) {
        record("onShown(" + location + ", " + caller.getClass().getSimpleName() + ")");
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        record("onShowFailed(" + location + ", " + caller.getClass().getSimpleName() + ")");
    }

    @Override
    public void onClosed(String location, Object caller) {
        record("onClosed(" + location + ", " + caller.getClass().getSimpleName() + ")");
    }

    @Override
    public void onClicked(String location, Object caller) {
        record("onClicked(" + location + ", " + caller.getClass().getSimpleName() + ")");
    }

    // banners (AdsProvidersDelegate)
    @Override
    public void requestCompleted() {
        // The banner callbacks carry no arguments, so these entries cannot tell one banner request
        // from another.
        record("requestCompleted()");
    }

    @Override
    public void requestFailed() {
        record("requestFailed()");
    }

    @Override
    public void bannerTapped() {
        record("bannerTapped()");
    }
}
