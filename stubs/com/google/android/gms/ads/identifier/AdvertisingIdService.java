// Stand-in for Google Play services' advertising-id service (a device service): one random id per install,
// kept in the app's preferences, with ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdService {
    private static final String PREFERENCES_NAME = "gmsAdvertisingId";
    private static final String KEY_ID = "id";

    public static synchronized String getId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    public static boolean isLimitAdTrackingEnabled(Context context) {
        return false;
    }
}
