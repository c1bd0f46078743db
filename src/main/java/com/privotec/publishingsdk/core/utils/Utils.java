/*
 * Stateless helpers: probing assets, the network and installed packages, picking a banner size
 * class from screen width in dp, and comparing or merging two JSON objects by their top-level
 * keys.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public enum BannerSize {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge
    }

    private static final int LARGE_BANNER_MIN_DP = 728;
    private static final int MEDIUM_BANNER_MIN_DP = 468;

    /**
     * Existence is tested by opening the asset, so any IOException, not only a missing file, reads
     * as absent.
     */
    public static boolean fileExistsInAssets(String path, AssetManager assetManager) {
        try {
            InputStream in = assetManager.open(path);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * False when the connectivity service or an active network is missing.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Width is the long screen side for "landscape" in any case, and the short side for any other
     * or null orientation, converted to dp. Example: 1080x1920 px at density 3 gives 360 dp in
     * portrait (Small) and 640 dp in landscape (Medium: at least 468 but under 728).
     */
    public static BannerSize calculateBannerSize(Activity activity, String orientation) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int width = "landscape".equalsIgnoreCase(orientation) ? longSide : shortSide;
        float widthDp = width / metrics.density;
        if (widthDp >= LARGE_BANNER_MIN_DP) {
            return BannerSize.BannerSizeLarge;
        }
        if (widthDp >= MEDIUM_BANNER_MIN_DP) {
            return BannerSize.BannerSizeMedium;
        }
        return BannerSize.BannerSizeSmall;
    }

    /**
     * Keys present in both objects whose values differ in string form, so 1 and "1" count as
     * equal. Example: local {a:1,b:2} and remote {a:1,b:3,c:4} give [b]; keys on only one side are
     * ignored.
     */
    public static String[] getJsonsConflictKeysChanged(JSONObject local, JSONObject remote) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = local.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (remote.has(key) && !String.valueOf(local.opt(key)).equals(String.valueOf(remote.opt(key)))) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    /**
     * Keys found on exactly one side, local-only keys first; the example above gives [c].
     */
    public static String[] getJsonsMutuallyExclusiveKeys(JSONObject local, JSONObject remote) {
        List<String> keys = new ArrayList<>();
        addKeysMissingFrom(local, remote, keys);
        addKeysMissingFrom(remote, local, keys);
        return keys.toArray(new String[0]);
    }

    private static void addKeysMissingFrom(JSONObject from, JSONObject other, List<String> keys) {
        Iterator<String> it = from.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!other.has(key)) {
                keys.add(key);
            }
        }
    }

    /**
     * Copies the losing object through its JSON text so that neither input is changed, then puts
     * every top-level value of the winner over that copy. Example with preferLocal: local {a:1}
     * and remote {a:2,b:3} give {a:1,b:3}.
     */
    public static JSONObject mergeJsons(JSONObject local, JSONObject remote, boolean preferLocal) throws JSONException {
        JSONObject winner = preferLocal ? local : remote;
        JSONObject result = new JSONObject((preferLocal ? remote : local).toString());
        Iterator<String> it = winner.keys();
        while (it.hasNext()) {
            String key = it.next();
            result.put(key, winner.get(key));
        }
        return result;
    }
}
