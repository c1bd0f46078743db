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
    /** Test hook: the next show fails with VIDEO_PLAYBACK_ERROR. */
    public static volatile boolean sFailNextShow = false;
    /** Test hook: the user closes the next video before its end (the reward is a failure). */
    public static volatile boolean sSkipNextVideo = false;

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
        final boolean fail = sFailNextShow;
        sFailNextShow = false;
        final boolean skip = sSkipNextVideo;
        sSkipNextVideo = false;
        if (adUnitId == null || !sLoaded.remove(adUnitId) || fail) {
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
                // the video plays to its end (or the user closes it early), then the ad closes
                post(new Runnable() {
                    @Override
                    public void run() {
                        MoPubRewardedVideoListener listener = sListener;
                        if (listener != null) {
                            listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), skip ? new MoPubReward(false, "", 0) : new MoPubReward(true, "reward", 1));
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
