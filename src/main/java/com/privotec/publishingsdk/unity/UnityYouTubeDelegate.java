/*
 * Forwards YouTube web-view callbacks to Unity as named messages, logging each one first. Load,
 * close and error send an empty payload, and an image-download result sends a JSON string built by
 * hand.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

public class UnityYouTubeDelegate implements YouTubeWebViewDelegate {
    private static final String TAG = "UnityYouTubeDelegate";

    @Override
    public void onLoad() {
        Log.d(TAG, "onLoad");
        // The Unity-side handler name is the only signal here, so the payload is an empty string.
        UnityUtils.psdkUnitySendMessage("OnYouTubeLoad", "");
    }

    @Override
    public void onClose() {
        Log.d(TAG, "onClose");
        UnityUtils.psdkUnitySendMessage("OnYouTubeClose", "");
    }

    @Override
    public void onError() {
        Log.d(TAG, "onError");
        UnityUtils.psdkUnitySendMessage("OnYouTubeError", "");
    }

    @Override
    public void onImageDownload(String videoId, String srcPath, boolean success, ConnectorStatus status) {
        // success goes out as the quoted string "true" or "false", not a JSON boolean, and status
        // is not sent.
        String msgConst = "{\"videoId\":\"" + videoId + "\", \"srcPath\":\"" + srcPath + "\", \"success\":\"" + (success ? "true" : "false") + "\" }";
        Log.d(TAG, "onImageDownload " + msgConst);
        UnityUtils.psdkUnitySendMessage("OnYouTubeImageDownload", msgConst);
    }
}
