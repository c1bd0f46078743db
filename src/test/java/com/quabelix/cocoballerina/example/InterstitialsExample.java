package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.chartboost.sdk.Chartboost;
import com.ironsource.mediationsdk.IronSource;
import com.mopub.mobileads.MoPubInterstitial;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.LocationMgrImpl;
import com.privotec.publishingsdk.services.ConsentType;
import com.vungle.warren.Vungle;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Job 11: interstitials (MoPub, Vungle, IronSource plain and demand-only) and the promotion page with Chartboost as its fallback. */
public class InterstitialsExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Job 11: interstitials and the promotion page");
        for (String location : new String[] {"levelEnd", "sceneChange", "pauseMenu", "gameStart", "moreGames"}) {
            GameHost.waitFor(() -> locations().isLocationReady(location));
        }
        System.out.println("locations ready: levelEnd (MoPub), sceneChange (Vungle), pauseMenu (IronSource); gameStart and"
                + " moreGames (no page was published at the launch: Chartboost stands in)");

        GameHost.title("Interstitials: each provider shows, is clicked and closes; MoPub's next load fails");
        MoPubInterstitial.sClickNextShow = true;
        MoPubInterstitial.sFailNextLoad = true;
        show(host, "levelEnd");
        System.out.println("game calls show(levelEnd) -> " + locations().show("levelEnd"));
        Vungle.sClickNextAd = true;
        show(host, "sceneChange");
        IronSource.sClickNextShow = true;
        show(host, "pauseMenu");

        GameHost.title("Promotion page: moreGames has no page, so Chartboost shows it; the back button closes it");
        publishPage(host, "gameStart");
        System.out.println("meanwhile gameStart's page is published; after a close the promotion page loads its pages again");
        int from = host.mDelegates.mCalls.size();
        Chartboost.sClickNextShow = true;
        System.out.println("game calls show(moreGames)");
        System.out.println("-> " + locations().show("moreGames"));
        GameHost.waitFor(() -> heard(host, from, "onClicked(moreGames,"));
        host.mActivity.onBackPressed();
        GameHost.waitFor(() -> heard(host, from, "onClosed(moreGames,"));
        System.out.println("the back press went to the PSDK, the game's activity is finishing -> " + host.mActivity.isFinishing());

        GameHost.title("Promotion page: gameStart's page is shown, the player taps it, then closes it");
        GameHost.waitFor(() -> locations().isLocationReady("gameStart"));
        System.out.println("game calls show(gameStart)");
        System.out.println("-> " + locations().show("gameStart"));
        WebView page = findWebView(host.mActivity.getWindow().getDecorView());
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        System.out.println("web view opened " + pageUrl);
        for (String link : links(new File(Uri.parse(pageUrl).getPath()))) {
            System.out.println("the player taps " + link);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
            GameHost.idle();
        }
        System.out.println("browser opened: " + shadowOf(host.mActivity).getNextStartedActivity().getData());

        GameHost.title("Interstitials: IronSource with an instance id (demand-only); the game restarts with it");
        JSONObject config = host.sampleConfig();
        config.getJSONObject("locations").getJSONObject("providers").getJSONObject("ironsource")
                .put("attributes", new JSONObject().put("instanceId", "coco-instance-1"));
        restart(host, config);
        GameHost.waitFor(() -> locations().isLocationReady("pauseMenu"));
        IronSource.sClickNextShow = true;
        show(host, "pauseMenu");
        System.out.println("the game restarts with its usual configuration");
        restart(host, host.sampleConfig());
    }

    /** The start's sections and the named ones of the sample configuration. */
    public static JSONObject config(GameHost host, String... sections) throws Exception {
        JSONObject all = host.sampleConfig();
        JSONObject config = new JSONObject().put("global", all.get("global")).put("consent", all.get("consent"));
        for (String section : sections) {
            config.put(section, all.get(section));
        }
        return config;
    }

    /** Launches a new player's game, who gives consent (PA): the PSDK is then ready. */
    public static void launchReady(GameHost host, JSONObject config) throws Exception {
        ConsentExample.launch(host, config);
        ServiceManager.instance().getConsentManager().setConsent(ConsentType.PA);
        GameHost.waitFor(() -> ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent);
    }

    /** The page a location shows: a link the player taps (a click, then the store page) and one that closes it. */
    public static void publishPage(GameHost host, String location) throws Exception {
        String install = "privotec://?response=" + URLEncoder.encode("{\"actions\":[{\"type\":\"click\"},"
                + "{\"type\":\"openurl\",\"url\":\"" + host.mFileServer.getAddress() + "/track/cocodance\"}]}", "UTF-8");
        String close = "privotec://?response=" + URLEncoder.encode("{\"actions\":[{\"type\":\"close\"}]}", "UTF-8");
        File page = new File(host.mFilesRoot, "promotionPage/" + location + ".html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), ("<html><body><h1>Coco Dance is out!</h1><a href=\"" + install + "\">Install</a> <a href=\""
                + close + "\">Close</a></body></html>").getBytes("UTF-8"));
    }

    /** The game restarts with the configuration; @return where the game's calls of the new launch begin */
    static int restart(GameHost host, JSONObject config) {
        host.quit();
        int from = host.mDelegates.mCalls.size();
        host.launch(config);
        GameHost.waitFor(() -> ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent);
        return from;
    }

    /** The game shows an interstitial and waits until it closed or failed to show. */
    private static void show(GameHost host, String location) {
        int from = host.mDelegates.mCalls.size();
        System.out.println("game calls isLocationReady(" + location + ") -> " + locations().isLocationReady(location)
                + ", show(" + location + ")");
        System.out.println("-> " + locations().show(location));
        GameHost.waitFor(() -> heard(host, from, "onClosed(" + location + ",") || heard(host, from, "onShowFailed(" + location + ","));
        GameHost.waitFor(() -> heard(host, from, "onLocationLoaded(" + location + ",") || heard(host, from, "onLocationFailed(" + location + ","));
    }

    private static LocationMgrImpl locations() {
        return ServiceManager.instance().getLocationMgr();
    }

    public static boolean heard(GameHost host, int from, String callStart) {
        List<String> calls = host.mDelegates.mCalls;
        synchronized (calls) {
            for (String call : calls.subList(from, calls.size())) {
                if (call.startsWith(callStart)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> links(File page) throws Exception {
        List<String> links = new ArrayList<>();
        Matcher matcher = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(page.toPath()), "UTF-8"));
        while (matcher.find()) {
            links.add(matcher.group(1));
        }
        return links;
    }
}
