/*
 * Callbacks through which YouTubeWebView reports page load, close, load error and thumbnail
 * download results.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.ConnectorStatus;

public interface YouTubeWebViewDelegate {
    void onLoad();

    void onClose();

    void onError();

    void onImageDownload(String videoId, String srcPath, boolean success, ConnectorStatus status);
}
