/*
 * Downloads a JSON configuration on a background thread and hands the result to registered helpers
 * on the UI thread. fetch starts the download. When it ends, the result (null on any failure) is
 * stored and every helper registered so far is called. A helper that registers afterwards is
 * called at once, through the UI thread, with the stored result, so each helper hears of a fetch
 * whether it registers before or after the download ends. The instance lock guards the helper
 * list, the done flag and the result together.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcher {
    private static final String TAG = ConfigurationFetcher.class.getSimpleName();

    private final Activity mActivity;
    private final String mUrl;
    private final List<ConfigurationFetcherHelper> mHelpers = new ArrayList<>();
    /**
     * mDone and mRemoteConfig are written together under the lock, so register sees either neither
     * set or the final result.
     */
    private boolean mDone;
    private JSONObject mRemoteConfig;

    public ConfigurationFetcher(Activity activity, String url) {
        mActivity = activity;
        mUrl = url;
    }

    public synchronized void register(final ConfigurationFetcherHelper helper) {
        mHelpers.add(helper);
        if (mDone) {
            // Read under the lock so the posted runnable delivers the value seen here.
            final JSONObject remoteConfig = mRemoteConfig;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    helper.onRemoteConfiguration(remoteConfig);
                }
            });
        }
    }

    public void fetch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject remoteConfig = download();
                final List<ConfigurationFetcherHelper> helpers;
                synchronized (ConfigurationFetcher.this) {
                    mRemoteConfig = remoteConfig;
                    mDone = true;
                    // Copied under the same lock that sets mDone, so a helper registering at the
                    // same moment lands either in this copy or in register's mDone branch, not
                    // both and not neither.
                    helpers = new ArrayList<>(mHelpers);
                }
                // Only the callbacks run on the UI thread; the download itself stays off it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (ConfigurationFetcherHelper helper : helpers) {
                            helper.onRemoteConfiguration(remoteConfig);
                        }
                    }
                });
            }
        }).start();
    }

    private JSONObject download() {
        if (mUrl == null) {
            // With no URL, helpers are still notified, with null.
            return null;
        }
        String folder = mActivity.getCacheDir().getAbsolutePath() + "/ttpsdk/configuration";
        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        // Emptying the folder first means only a file from this download can be read back.
        fileUtils.clearDir(folder);
        fileUtils.makeDir(folder);
        if (!new HttpConnector().startDownload(mUrl, folder)) {
            Log.e(TAG, "failed to fetch the remote configuration from " + mUrl);
            return null;
        }
        // The file is read back under the URL's last path segment, so a URL ending in
        // /cfg/app.json is read from folder/app.json.
        String text = fileUtils.getStringFromFile(folder + "/" + Uri.parse(mUrl).getLastPathSegment());
        try {
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            Log.e(TAG, "remote configuration is not json - " + e.getMessage());
            return null;
        }
    }
}
