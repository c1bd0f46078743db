// Stand-in for the IronSource SDK's IronSource (not served by any registry): starts with an app key, loads and shows interstitials (mediated or per demand-only instance), calling the listeners later on the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {

    public enum AD_UNIT {
        INTERSTITIAL
    }

    private static final int ERROR_NOT_INITIALIZED = 1;
    private static final int ERROR_SHOW_NOT_READY = 3;

    private static volatile String sAppKey;
    private static volatile boolean sDemandOnly;
    private static volatile String sUserId;
    private static volatile boolean sConsent;
    private static volatile InterstitialListener sInterstitialListener;
    private static volatile ISDemandOnlyInterstitialListener sDemandOnlyListener;
    private static volatile boolean sInterstitialReady = false;
    private static final Set<String> sReadyInstances = ConcurrentHashMap.newKeySet();

    private IronSource() {
    }

    /** The advertising id of this install (kept in the app's preferences). */
    public static synchronized String getAdvertiserId(Context context) {
        // Unlike IronSource, which reports the device's advertising id, this stub makes up a
        // random id per install and keeps it in preferences.
        SharedPreferences prefs = context.getSharedPreferences("ironsource_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("advertiser_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("advertiser_id", id).apply();
        }
        return id;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        sDemandOnlyListener = listener;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void setConsent(boolean consent) {
        sConsent = consent;
    }

    /** A start (a new launch of the game) begins with no interstitial loaded. */
    public static void init(Activity activity, String appKey) {
        sAppKey = appKey;
        sDemandOnly = false;
        sInterstitialReady = false;
        sReadyInstances.clear();
    }

    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        sAppKey = appKey;
        sDemandOnly = true;
        sInterstitialReady = false;
        sReadyInstances.clear();
    }

    public static void loadInterstitial() {
        final IronSourceError error = loadError(false);
        // Any load after the matching init succeeds here after one main-looper turn, whereas the
        // real SDK can also fail when no ad is available.
        post(new Runnable() {
            @Override
            public void run() {
                InterstitialListener listener = sInterstitialListener;
                if (error == null) {
                    sInterstitialReady = true;
                }
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onInterstitialAdReady();
                } else {
                    listener.onInterstitialAdLoadFailed(error);
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    public static void showInterstitial() {
        final boolean ready = sInterstitialReady;
        sInterstitialReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                InterstitialListener listener = sInterstitialListener;
                if (listener == null) {
                    return;
                }
                if (!ready) {
                    listener.onInterstitialAdShowFailed(new IronSourceError(ERROR_SHOW_NOT_READY, "No ads to show"));
                    return;
                }
                listener.onInterstitialAdOpened();
                listener.onInterstitialAdShowSucceeded();
                // the user closes the ad
                post(new Runnable() {
                    @Override
                    public void run() {
                        InterstitialListener listener = sInterstitialListener;
                        if (listener != null) {
                            listener.onInterstitialAdClosed();
                        }
                    }
                });
            }
        });
    }

    public static void loadISDemandOnlyInterstitial(final String instanceId) {
        final IronSourceError error = loadError(true);
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyInterstitialListener listener = sDemandOnlyListener;
                if (error == null) {
                    sReadyInstances.add(instanceId);
                }
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onInterstitialAdReady(instanceId);
                } else {
                    listener.onInterstitialAdLoadFailed(instanceId, error);
                }
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return instanceId != null && sReadyInstances.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final boolean ready = instanceId != null && sReadyInstances.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyInterstitialListener listener = sDemandOnlyListener;
                if (listener == null) {
                    return;
                }
                if (!ready) {
                    listener.onInterstitialAdShowFailed(instanceId, new IronSourceError(ERROR_SHOW_NOT_READY, "No ads to show"));
                    return;
                }
                listener.onInterstitialAdOpened(instanceId);
                listener.onInterstitialAdShowSucceeded(instanceId);
                // the user closes the ad
                post(new Runnable() {
                    @Override
                    public void run() {
                        ISDemandOnlyInterstitialListener listener = sDemandOnlyListener;
                        if (listener != null) {
                            listener.onInterstitialAdClosed(instanceId);
                        }
                    }
                });
            }
        });
    }

    private static IronSourceError loadError(boolean demandOnly) {
        if (sAppKey == null || sAppKey.isEmpty() || sDemandOnly != demandOnly) {
            return new IronSourceError(ERROR_NOT_INITIALIZED, "Init was not called for this ad unit");
        }
        return null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
