// Stand-in for the Flurry SDK's FlurryAdInterstitial (not served by any registry): a video interstitial of an ad space that fetches and displays, calling its listener later on the main looper.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FlurryAdInterstitial {
    /** Test hook: the next fetch of any interstitial fails (onError FETCH). */
    public static volatile boolean sFailNextFetch = false;
    /** Test hook: the user closes the next ad before its video ends (no onVideoCompleted). */
    public static volatile boolean sSkipNextVideo = false;

    private static final int ERROR_NO_FILL = 1;
    private static final int ERROR_NOT_FETCHED = 2;

    private final String mAdSpace;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile FlurryAdInterstitialListener mListener;
    private volatile boolean mReady = false;

    public FlurryAdInterstitial(Context context, String adSpace) {
        mAdSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        mListener = listener;
    }

    public void fetchAd() {
        // No network here. A fetch succeeds unless the hook is set or the ad space is null or
        // empty, while the real one asks Flurry's servers.
        final boolean fail = sFailNextFetch || mAdSpace == null || mAdSpace.isEmpty();
        sFailNextFetch = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FlurryAdInterstitialListener listener = mListener;
                if (!fail) {
                    mReady = true;
                }
                if (listener == null) {
                    return;
                }
                if (fail) {
                    listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, ERROR_NO_FILL);
                } else {
                    listener.onFetched(FlurryAdInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void displayAd() {
        final boolean ready = mReady;
        mReady = false;
        final boolean skip = sSkipNextVideo;
        sSkipNextVideo = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FlurryAdInterstitialListener listener = mListener;
                if (listener == null) {
                    return;
                }
                if (!ready) {
                    listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.RENDER, ERROR_NOT_FETCHED);
                    return;
                }
                // No screen is shown here; only the listener calls are made.
                listener.onDisplay(FlurryAdInterstitial.this);
                listener.onRendered(FlurryAdInterstitial.this);
                // the video plays to its end (or the user closes it early), then the user closes the ad
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FlurryAdInterstitialListener listener = mListener;
                        if (listener != null) {
                            if (!skip) {
                                listener.onVideoCompleted(FlurryAdInterstitial.this);
                            }
                            listener.onClose(FlurryAdInterstitial.this);
                        }
                    }
                });
            }
        });
    }
}
