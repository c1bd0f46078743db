/*
 * Shows a video page in a WebView over the activity, and downloads video thumbnails into the
 * cache. The page URL and image URL come from config as format strings that receive the video id.
 * show and close run on the UI thread and share mWebView, which is non-null while a page is on
 * screen. A back press closes the page when one is shown. downloadImage fetches on a new thread
 * and reports to the delegate from that thread.
 */
package com.privotec.publishingsdk.youtube;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

import java.io.File;

import org.json.JSONObject;

public class YouTubeWebView {
    private static final String TAG = YouTubeWebView.class.getSimpleName();
    private static final String IMAGES_FOLDER = "youtube";

    private final PublishingSDKAppInfo mAppInfo;
    private final YouTubeWebViewDelegate mDelegate;
    private final String mPageUrl;
    private final String mImageUrl;
    private WebView mWebView;
    private ViewGroup mMainLayer;

    public YouTubeWebView(PublishingSDKAppInfo appInfo, JSONObject config, YouTubeWebViewDelegate delegate) {
        mAppInfo = appInfo;
        mDelegate = delegate;
        // optString gives "" for a missing key, and String.format on "" yields an empty URL.
        mPageUrl = config.optString("pageUrl");
        mImageUrl = config.optString("imageUrl");
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public boolean onBackPressed() {
                // The back press is consumed only while a page is shown; close then removes it on
                // a later UI-thread turn.
                if (mWebView == null) {
                    return false;
                }
                close();
                return true;
            }
        });
    }

    public void show(final String videoId) {
        final Activity activity = mAppInfo.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one page exists at a time, so a second show while one is open is ignored
                // rather than switching the video.
                if (mWebView != null) {
                    Log.v(TAG, "a video page is already shown");
                    return;
                }
                mWebView = new WebView(activity);
                mWebView.getSettings().setJavaScriptEnabled(true);
                // This lets the video start playing without a tap.
                mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                mWebView.setWebViewClient(new WebViewClient() {
                    private boolean mFailed;

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // WebView can still call onPageFinished after an error, so this flag keeps
                        // onLoad from following onError; each show gets its own client and
                        // therefore a fresh flag.
                        if (mFailed) {
                            return;
                        }
                        Log.v(TAG, "loaded " + url);
                        mDelegate.onLoad();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.e(TAG, "failed to load " + failingUrl + " - " + errorCode + " " + description);
                        mFailed = true;
                        mDelegate.onError();
                    }
                });
                // The WebView is added to the root of the decor view, so the page sits on top of
                // the game's content.
                mMainLayer = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                mMainLayer.addView(mWebView);
                mWebView.loadUrl(String.format(mPageUrl, videoId));
            }
        });
    }

    public void close() {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) {
                    return;
                }
                mMainLayer.removeView(mWebView);
                mWebView.destroy();
                // Clearing the field before onClose lets the delegate, or a following show, see
                // that no page is open and create a new one.
                mWebView = null;
                mDelegate.onClose();
            }
        });
    }

    public void downloadImage(final String videoId) {
        if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            // With no network, the result is reported at once on the caller's thread, with an
            // empty path.
            mDelegate.onImageDownload(videoId, "", false, ConnectorStatus.CONNECTOR_STATUS_NO_NETWORK);
            return;
        }
        final String url = String.format(mImageUrl, videoId);
        // Each video gets its own folder under cacheDir/youtube/<videoId>.
        final File folder = new File(mAppInfo.getCacheDir(), IMAGES_FOLDER + "/" + videoId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloaded = new HttpConnector().startDownload(url, folder.getAbsolutePath());
                // The saved file is taken to be the folder plus the last path segment of the URL;
                // on failure the path is "".
                String srcPath = downloaded ? new File(folder, Uri.parse(url).getLastPathSegment()).getAbsolutePath() : "";
                mDelegate.onImageDownload(videoId, srcPath, downloaded,
                        downloaded ? ConnectorStatus.CONNECTOR_STATUS_OK : ConnectorStatus.CONNECTOR_STATUS_FAILED);
            }
        }).start();
    }
}
