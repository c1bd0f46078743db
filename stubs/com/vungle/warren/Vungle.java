// Stand-in for the Vungle SDK's Vungle (not served by any registry): starts with a set of placements, loads and plays their ads, calling back later on the main looper.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps initialization, placements, loaded ads and consent in static fields, and answers each
 * init, load and play by posting callbacks to the main looper; the context, AdConfig and stored
 * consent are never read.
 */
public class Vungle {
    /** Test hook: the next loadAd fails. */
    public static volatile boolean sFailNextLoad = false;
    /** Test hook: the user closes the next ad before its video ends (onAdEnd with completed false). */
    public static volatile boolean sSkipNextVideo = false;

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private static volatile boolean sInitialized = false;
    private static volatile Set<String> sPlacements = new HashSet<>();
    private static final Set<String> sLoaded = ConcurrentHashMap.newKeySet();
    private static volatile Consent sConsent;

    private Vungle() {
    }

    public static void init(Collection<String> placements, final String appId, Context context, final InitCallback callback) {
        final Set<String> placementSet = new HashSet<>(placements);
        post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty() || placementSet.isEmpty()) {
                    callback.onError(new IllegalArgumentException("Vungle: an app id and at least one placement are needed"));
                    return;
                }
                sPlacements = placementSet;
                sInitialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void updateConsentStatus(Consent consent) {
        sConsent = consent;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        final boolean fail = sFailNextLoad;
        sFailNextLoad = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (!sInitialized || !sPlacements.contains(placementId)) {
                    callback.onError(placementId, new IllegalStateException("Vungle: placement " + placementId + " is not initialized"));
                } else if (fail) {
                    callback.onError(placementId, new RuntimeException("Vungle: no ad available for " + placementId));
                } else {
                    sLoaded.add(placementId);
                    callback.onAdLoad(placementId);
                }
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return placementId != null && sLoaded.contains(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        if (placementId == null || !sLoaded.remove(placementId)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(placementId, new IllegalStateException("Vungle: no ad loaded for " + placementId));
                }
            });
            return;
        }
        final boolean skip = sSkipNextVideo;
        sSkipNextVideo = false;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(placementId);
                // the video plays to its end (or the user closes it early), then the ad closes
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The third argument, whether the ad's call-to-action was clicked, is
                        // always false here.
                        callback.onAdEnd(placementId, !skip, false);
                    }
                });
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
