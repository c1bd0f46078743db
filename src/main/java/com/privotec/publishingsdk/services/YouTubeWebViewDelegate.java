package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.ConnectorStatus;

/** Hears the YouTube view's page and the download of a video's image. */
public interface YouTubeWebViewDelegate {
    void onLoad();

    void onClose();

    void onError();

    void onImageDownload(String videoId, String srcPath, boolean success, ConnectorStatus status);
}
