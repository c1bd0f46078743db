/*
 * Reads the device advertising id and limit-ad-tracking setting on a background thread and caches
 * them in a static field. Calls made before the cache fills return null and each starts its own
 * read. Once a read succeeds, calls return the cached info, and the delegate of each successful
 * read is told on the main thread. A failure is logged and leaves the cache empty, so a later call
 * tries again.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdService;

public class AdvertisingIdClient {
    private static final String TAG = AdvertisingIdClient.class.getSimpleName();
    /**
     * Shared cache, read and written only under the class lock.
     */
    private static AdInfo sAdInfo;

    public static class AdInfo {
        private final String mAdvertisingId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            mAdvertisingId = advertisingId;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mAdvertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(@NonNull AdInfo adInfo);
    }

    // null until the id is read; the delegate then hears it on the main thread
    public static synchronized AdInfo getAdvertisingIdInfo(final Context context, final AdvertisingIdUpdateDelegate delegate) {
        // Once the info is cached, the delegate is not called; the caller gets the info directly.
        if (sAdInfo != null) {
            return sAdInfo;
        }
        // Each call made before the cache fills starts a thread, so early callers at the same
        // moment each trigger a read and each get their delegate called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from either read is caught below, which leaves the cache empty
                    // and the delegate uncalled.
                    final AdInfo adInfo = new AdInfo(AdvertisingIdService.getId(context), AdvertisingIdService.isLimitAdTrackingEnabled(context));
                    // Locks the class, the same monitor as the static synchronized method, so a
                    // caller sees either null or the complete info.
                    synchronized (AdvertisingIdClient.class) {
                        sAdInfo = adInfo;
                    }
                    if (delegate != null) {
                        // Posted to the main looper so the delegate runs on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.updateAdvertisingId(adInfo);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "advertising id not available - " + e.getMessage());
                }
            }
        }).start();
        // Null means not read yet; the result arrives later through the delegate.
        return null;
    }
}
