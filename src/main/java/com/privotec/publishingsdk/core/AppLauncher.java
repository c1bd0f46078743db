/*
 * Opens a URL, or a store page for a bundle id when no URL is given, by starting an ACTION_VIEW
 * intent. It returns whether an activity took the intent.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppLauncher {
    private static final String TAG = AppLauncher.class.getSimpleName();

    public boolean OpenAppImpl(String store, String bundleId, String url, Activity activity) {
        String target = url;
        if (target == null && bundleId != null) {
            target = "amazon".equalsIgnoreCase(store)
                    ? "amzn://apps/android?p=" + bundleId
                    : "market://details?id=" + bundleId;
        }
        if (target == null || activity == null) {
            Log.e(TAG, "OpenAppImpl - nothing to open");
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "OpenAppImpl - no activity for " + target);
            return false;
        }
    }
}
