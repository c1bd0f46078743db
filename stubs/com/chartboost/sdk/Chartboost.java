// Stand-in for the Chartboost SDK's Chartboost (not served by any registry): caches an interstitial per location and shows it,
// calling the delegate later on the main looper; a shown interstitial stays open until the back button or closeImpression.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Chartboost {

    private static volatile ChartboostDelegate sDelegate;
    private static volatile String sAppId;
    private static volatile String sShownLocation;
    private static final Set<String> sCached = ConcurrentHashMap.newKeySet();

    private Chartboost() {
    }

    /** A start (a new launch of the game) begins with nothing cached. */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        sAppId = appId;
        sCached.clear();
        sShownLocation = null;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void cacheInterstitial(final String location) {
        final boolean fail = sAppId == null || sAppId.isEmpty();
        post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                } else {
                    sCached.add(location);
                    sDelegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return sCached.contains(location);
    }

    public static void showInterstitial(final String location) {
        if (!sCached.remove(location)) {
            return;
        }
        sShownLocation = location;
        post(new Runnable() {
            @Override
            public void run() {
                sDelegate.didDisplayInterstitial(location);
            }
        });
    }

    public static void closeImpression() {
        final String location = sShownLocation;
        sShownLocation = null;
        if (location != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    sDelegate.didDismissInterstitial(location);
                }
            });
        }
    }

    /** @return true when an open interstitial was closed */
    public static boolean onBackPressed() {
        if (sShownLocation == null) {
            return false;
        }
        closeImpression();
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
