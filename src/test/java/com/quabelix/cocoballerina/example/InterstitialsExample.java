/*
 * Exercises each interstitial location and then the promotion page through the location manager.
 * For each location it waits until the location is ready, marks the current length of the delegate
 * log, and shows it. It then waits for that location's onClosed and onLocationLoaded callbacks
 * logged after the mark. The promotion-page part shows gameStart and reads the served HTML. It
 * feeds each link to the web view's client as taps would, and prints the intent that was started.
 */
package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.LocationMgrImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Interstitials (MoPub, Vungle, IronSource) and the promotion page with Chartboost as its fallback. */
public class InterstitialsExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Interstitials and the promotion page");
        LocationMgrImpl locations = ServiceManager.instance().getLocationMgr();
        // levelEnd: MoPub, sceneChange: Vungle, pauseMenu: IronSource, moreGames: no page is published, so Chartboost
        for (String location : new String[] {"levelEnd", "sceneChange", "pauseMenu", "moreGames"}) {
            // waitFor gives up after ten seconds without throwing, so a location that never
            // becomes ready is still shown.
            GameHost.waitFor(() -> locations.isLocationReady(location));
            // The mark keeps callbacks from earlier locations out of the waits below.
            int from = host.mDelegates.mCalls.size();
            System.out.println("game calls show(" + location + ") -> " + locations.show(location));
            if (location.equals("moreGames")) {
                System.out.println("the player presses back");
                // Only moreGames is closed with the back key here; for the other locations the run
                // waits for onClosed without sending any input.
                host.mActivity.onBackPressed();
            }
            GameHost.waitFor(() -> host.mDelegates.heardSince(from, "onClosed(" + location + ","));
            // Waits until the location reports loaded again after the close.
            GameHost.waitFor(() -> host.mDelegates.heardSince(from, "onLocationLoaded(" + location + ","));
        }

        GameHost.title("Promotion page: gameStart's page is shown, the player taps it, then closes it");
        GameHost.waitFor(() -> locations.isLocationReady("gameStart"));
        System.out.println("game calls show(gameStart) -> " + locations.show("gameStart"));
        // The first WebView in a depth-first walk of the decor view; no other web view is expected
        // to be open at this point.
        WebView page = GameHost.find(host.mActivity.getWindow().getDecorView(), WebView.class);
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        System.out.println("web view opened " + pageUrl);
        // The page was loaded from a file URL, so its path is read from disk; for GameHost's
        // gameStart.html the regex finds the Install link, then the Close link.
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(Paths.get(Uri.parse(pageUrl).getPath())), "UTF-8"));
        while (links.find()) {
            System.out.println("the player taps " + links.group(1));
            // Hands the link to the client as a tap would, and idles so the actions it triggers
            // run before the next link.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, links.group(1));
            GameHost.idle();
        }
        // Takes the earliest started intent not yet consumed; the run expects it to come from the
        // Install link's openurl action.
        System.out.println("browser opened: " + shadowOf(host.mActivity).getNextStartedActivity().getData());
    }
}
