/*
 * Drives the YouTube web view as a game would and lets its events reach Unity. It shows a video,
 * then calls the view's WebViewClient by hand with a page-finished event and a connection error,
 * because Robolectric's WebView loads nothing. It then presses back, requests two images and waits
 * until UnityPlayer.sMessages has grown by at least two.
 */
package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.youtube.YouTubeWebView;
import com.unity3d.player.UnityPlayer;

/** The YouTube view's events reaching Unity through UnityYouTubeDelegate. */
public class YouTubeExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("YouTube view events reach Unity");
        YouTubeWebView youTube = ServiceManager.instance().getYouTubeWebView();
        System.out.println("the game shows the video cocoBallet1");
        youTube.show("cocoBallet1");
        // The web view is found by searching the activity's whole view tree for a WebView.
        WebView view = GameHost.find(host.mActivity.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient engine = shadowOf(view).getWebViewClient();
        System.out.println("web view opened " + url + "; Robolectric's web view loads nothing, so the example plays the engine:");
        engine.onPageFinished(view, url);
        engine.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        System.out.println("the player presses back");
        host.mActivity.onBackPressed();
        GameHost.idle();

        System.out.println("the game downloads the images of cocoBallet1 (served) and cocoBallet2 (not served)");
        // Counted before the downloads so the wait ends only on two messages that arrive after
        // this point, not on earlier ones.
        int before = UnityPlayer.sMessages.size();
        youTube.downloadImage("cocoBallet1");
        youTube.downloadImage("cocoBallet2");
        GameHost.waitFor(() -> UnityPlayer.sMessages.size() >= before + 2);
    }
}
