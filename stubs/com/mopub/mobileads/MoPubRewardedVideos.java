// Stand-in for the MoPub SDK's MoPubRewardedVideos (not served by any registry): loads and plays rewarded videos per ad unit, calling the listener later on the main looper.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubRewardedVideos {
    /** Test hook: the next load fails with NO_FILL. */
    public static volatile boolean sFailNextLoad = false;

    private static final Set<String> sLoaded = ConcurrentHashMap.newKeySet();
    private static volatile MoPubRewardedVideoListener sListener;

    private MoPubRewardedVideos() {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return adUnitId != null && sLoaded.contains(adUnitId);
    }

    public static void loadRewardedVideo(final String adUnitId) {
        final boolean fail = sFailNextLoad;
        sFailNextLoad = false;
        post(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedVideoListener listener = sListener;
                if (fail) {
                    if (listener != null) {
                        listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                    }
                    return;
                }
                sLoaded.add(adUnitId);
                if (listener != null) {
                    listener.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        });
    }

    public static void showRewardedVideo(final String adUnitId) {
        if (adUnitId == null || !sLoaded.remove(adUnitId)) {
            post(new Runnable() {
                @Override
                public void run() {
                    MoPubRewardedVideoListener listener = sListener;
                    if (listener != null) {
                        listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
                    }
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedVideoListener listener = sListener;
                if (listener != null) {
                    listener.onRewardedVideoStarted(adUnitId);
                }
                // the video plays to its end, then the ad closes
                post(new Runnable() {
                    @Override
                    public void run() {
                        MoPubRewardedVideoListener listener = sListener;
                        if (listener != null) {
                            listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward(true, "reward", 1));
                            listener.onRewardedVideoClosed(adUnitId);
                        }
                    }
                });
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
