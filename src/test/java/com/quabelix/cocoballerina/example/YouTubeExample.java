package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.youtube.YouTubeWebView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

/** Job 15: the YouTube view's events reaching Unity through UnityYouTubeDelegate. */
public class YouTubeExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Job 15: YouTube view events reach Unity");
        File image = new File(host.mFilesRoot, "youtube/vi/cocoBallet1/hqdefault.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        YouTubeWebView youTube = ServiceManager.instance().getYouTubeWebView();

        System.out.println("the game shows the video cocoBallet1");
        youTube.show("cocoBallet1");
        WebView view = InterstitialsExample.findWebView(host.mActivity.getWindow().getDecorView());
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient engine = shadowOf(view).getWebViewClient();
        System.out.println("web view opened " + url + "; Robolectric's web view loads nothing, so the example plays the engine:");
        engine.onPageFinished(view, url);
        engine.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        System.out.println("the player presses back");
        host.mActivity.onBackPressed();
        GameHost.idle();

        System.out.println("the game downloads the images of cocoBallet1 (served) and cocoBallet2 (not served)");
        int before = UnityPlayer.sMessages.size();
        youTube.downloadImage("cocoBallet1");
        youTube.downloadImage("cocoBallet2");
        GameHost.waitFor(() -> UnityPlayer.sMessages.size() >= before + 2);
    }
}
