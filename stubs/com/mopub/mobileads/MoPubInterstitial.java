// Stand-in for the MoPub SDK's MoPubInterstitial (not served by any registry): a full-screen ad that loads and shows, calling its listener later on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    /** Test hook: the next load of any interstitial fails with NO_FILL. */
    public static volatile boolean sFailNextLoad = false;
    /** Test hook: the user taps the next interstitial shown. */
    public static volatile boolean sClickNextShow = false;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String mAdUnitId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile InterstitialAdListener mListener;
    private volatile boolean mReady = false;
    private volatile boolean mDestroyed = false;

    /**
     * The activity is ignored in this stub, whereas the SDK uses it to open the ad.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        // No server is asked: only the test hook or a null or empty ad unit id fails, while the
        // SDK requests an ad over the network.
        final boolean fail = sFailNextLoad || mAdUnitId == null || mAdUnitId.isEmpty();
        sFailNextLoad = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener listener = mListener;
                if (mDestroyed) {
                    return;
                }
                if (fail) {
                    if (listener != null) {
                        listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                    }
                    return;
                }
                mReady = true;
                if (listener != null) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public boolean show() {
        if (!mReady || mDestroyed) {
            return false;
        }
        mReady = false;
        final boolean click = sClickNextShow;
        sClickNextShow = false;
        // Nothing appears on screen; the callbacks just fire in turn on the main looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener listener = mListener;
                if (listener != null) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                    if (click) {
                        listener.onInterstitialClicked(MoPubInterstitial.this);
                    }
                }
                // the user closes the ad
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        InterstitialAdListener listener = mListener;
                        if (listener != null) {
                            listener.onInterstitialDismissed(MoPubInterstitial.this);
                        }
                    }
                });
            }
        });
        return true;
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mListener = null;
    }
}
