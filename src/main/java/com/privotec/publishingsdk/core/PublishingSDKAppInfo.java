/*
 * Wraps the host activity and gives out its package name as the app id and the absolute path of
 * its cache directory.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;

public class PublishingSDKAppInfo {
    private final Activity mActivity;

    public PublishingSDKAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        return mActivity.getPackageName();
    }

    public String getCacheDir() {
        return mActivity.getCacheDir().getAbsolutePath();
    }
}
