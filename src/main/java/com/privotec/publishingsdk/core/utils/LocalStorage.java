/*
 * Persists small string, boolean and long values under string keys in one private
 * SharedPreferences file that every instance opens by the same name, so a value written by one
 * instance is read by any other.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage {
    private static final String PREFERENCES_NAME = "psdkLocalStorage";

    private final SharedPreferences mPreferences;

    public LocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasKey(String key) {
        return mPreferences.contains(key);
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * commit writes synchronously, and its success result is discarded.
     */
    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }
}
