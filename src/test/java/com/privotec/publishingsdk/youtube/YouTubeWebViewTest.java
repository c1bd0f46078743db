/*
 * A Robolectric test of the YouTube web view. It shows a video page and feeds the page's client a
 * finish and a connection error, then closes the page with back. It then downloads thumbnails of a
 * served video, of an unserved one, and with no network. unityHeard waits for the messages and
 * checks which calls reached UnityPlayer, in order.
 */
package com.privotec.publishingsdk.youtube;

import static com.privotec.publishingsdk.Launches.config;
import static com.privotec.publishingsdk.Launches.launchReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;
import com.quabelix.cocoballerina.example.GameHost;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeWebViewTest {

    /**
     * Renders each message as its method name (element 1), plus "+" when the payload (element 2)
     * holds "success":"true", e.g. "OnYouTubeLoad OnYouTubeError OnYouTubeClose ". If fewer than
     * count messages arrive, subList throws.
     */
    private static String unityHeard(int count) {
        GameHost.waitFor(() -> UnityPlayer.sMessages.size() >= count);
        StringBuilder heard = new StringBuilder();
        for (String[] message : UnityPlayer.sMessages.subList(0, count)) {
            heard.append(message[1]).append(message[2].contains("\"success\":\"true\"") ? "+" : "").append(' ');
        }
        return heard.toString();
    }

    @Test
    public void thePagesEventsAndImageDownloadsReachUnity() throws Exception {
        GameHost host = new GameHost();
        // finally quits and stops the host even when an assertion fails.
        try {
            launchReady(host, config(host, "youtube"));
            YouTubeWebView youTube = ServiceManager.instance().getYouTubeWebView();
            // Cleared so the counts passed to unityHeard start at the show.
            UnityPlayer.sMessages.clear();
            youTube.show("cocoBallet1");
            WebView view = GameHost.find(host.mActivity.getWindow().getDecorView(), WebView.class);
            String url = shadowOf(view).getLastLoadedUrl();
            assertEquals(host.mFileServer.getAddress() + "/youtube/watch.html?v=cocoBallet1", url);
            WebViewClient engine = shadowOf(view).getWebViewClient();
            // The client is called directly, as if the page had finished loading and then failed
            // to connect.
            engine.onPageFinished(view, url);
            engine.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", url);
            host.mActivity.onBackPressed();
            GameHost.idle();
            assertNull(GameHost.find(host.mActivity.getWindow().getDecorView(), WebView.class));
            String events = "OnYouTubeLoad OnYouTubeError OnYouTubeClose ";
            assertEquals(events, unityHeard(3));

            // the image of a served video, of one not served, and with no network ("+" marks a success)
            youTube.downloadImage("cocoBallet1");
            assertEquals(events + "OnYouTubeImageDownload+ ", unityHeard(4));
            // A successful download is cached under the cache dir as youtube/<id>/hqdefault.jpg.
            assertTrue(new File(host.mActivity.getCacheDir(), "youtube/cocoBallet1/hqdefault.jpg").isFile());
            youTube.downloadImage("cocoBallet2");
            assertEquals(events + "OnYouTubeImageDownload+ OnYouTubeImageDownload ", unityHeard(5));
            // A null active network makes the next download report no success.
            shadowOf((ConnectivityManager) host.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            youTube.downloadImage("cocoBallet1");
            assertEquals(events + "OnYouTubeImageDownload+ OnYouTubeImageDownload OnYouTubeImageDownload ", unityHeard(6));
        } finally {
            host.quit();
            host.stop();
        }
    }
}
