package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentType;
import com.privotec.publishingsdk.services.NativeCampaign;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 9: the native campaign's videos in the game's locations. */
public class NativeCampaignExample {
    public static final String[] VIDEOS = {"cocoDance", "cocoSkate"};
    private static final List<MediaPlayer> sPlayers = new ArrayList<>();

    static void run(GameHost host) throws Exception {
        GameHost.title("Job 9: native campaign");
        System.out.println("at the first launch nothing was published: the local configuration stood; " + scriptLog());
        System.out.println("the campaign publishes its script (the remote configuration names a newer one) and two videos; the game restarts");
        publish(host, "/nativeCampaign/javascript/nativeCampaignJavascript_2.zip");
        System.out.println("configuration fetched: " + restart(host, host.sampleConfig()));
        System.out.println("both videos downloaded and unpacked: " + waitForDownloads(host, "_2.zip")
                + ", script downloaded from " + storage(host).getString("nativeCampaignJavascriptUrl", null));

        NativeCampaign campaign = ServiceManager.instance().getNativeCampaign();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sPlayers.add(player));
        int mark = FlurryAgent.sEvents.size();
        System.out.println("showLocation(mainMenu, 50, 50, 40, 30, 0) -> " + campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        TextureView view = videoView(host);
        System.out.println(describe(host, view) + " (the location's values)");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.mActivity, Uri.fromFile(new File(videoDir(host, "cocoDance"), "cocoDance.mp4"))),
                new ShadowMediaPlayer.MediaInfo(15000, 0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 96, 94);
        System.out.println("surface ready: video playing " + sPlayers.get(sPlayers.size() - 1).isPlaying()
                + ", shown " + storage(host).getLong("display_cocoDance", 0) + " time(s)");
        printEvents(mark);

        mark = FlurryAgent.sEvents.size();
        tap(view);
        Intent opened = shadowOf(host.mActivity).getNextStartedActivity();
        System.out.println("tap -> clicks " + storage(host).getLong("click_cocoDance", 0) + ", opened " + opened.getData());
        printEvents(mark);
        System.out.println("showLocation(mainMenu) again -> " + campaign.showLocation("mainMenu", 50, 50, 40, 30, 0) + " (already shown)");
        System.out.println("showLocation(shop) -> " + campaign.showLocation("shop", 50, 50, 40, 30, 0) + " (not configured)");

        mark = FlurryAgent.sEvents.size();
        System.out.println("hideLocation(mainMenu) -> " + campaign.hideLocation("mainMenu"));
        GameHost.idle();
        System.out.println("video view removed " + (view.getParent() == null) + ", player released "
                + (shadowOf(sPlayers.get(sPlayers.size() - 1)).getState() == ShadowMediaPlayer.State.END));
        printEvents(mark);

        mark = FlurryAgent.sEvents.size();
        System.out.println("showLocation(levelEnd, 50, 40, 60, 30, 0) -> " + campaign.showLocation("levelEnd", 50, 40, 60, 30, 0));
        System.out.println(describe(host, videoView(host)) + " (the game's values: the location sets none)");
        printEvents(mark);
        System.out.println("hideLocation(levelEnd) -> " + campaign.hideLocation("levelEnd"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.quabelix.cocodance";
        shadowOf(host.mActivity.getPackageManager()).installPackage(installed);
        System.out.println("the player installs com.quabelix.cocodance; showLocation(mainMenu) -> "
                + campaign.showLocation("mainMenu", 50, 50, 40, 30, 0) + " (the script answers without show)");
        shadowOf(host.mActivity.getPackageManager()).removePackage("com.quabelix.cocodance");

        JSONObject disabled = host.sampleConfig();
        disabled.getJSONObject("nativeCampaign").put("enable", false);
        System.out.println("the game restarts with the campaign disabled; configuration fetched: " + restart(host, disabled)
                + "; the downloaded script is found again: " + scriptLog());
        System.out.println("showLocation(mainMenu) -> " + ServiceManager.instance().getNativeCampaign().showLocation("mainMenu", 50, 50, 40, 30, 0) + " (disabled)");
        System.out.println("the game restarts with its configuration; configuration fetched: " + restart(host, host.sampleConfig()));
    }

    /** Serves the script zips (local and remote URL), the video zips and the remote configuration naming the script. */
    public static void publish(GameHost host, String remoteScriptPath) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/nativeCampaignJavascript.js")), "UTF-8");
        for (String version : new String[]{"1", "2"}) {
            zip(new File(host.mFilesRoot, "nativeCampaign/javascript/nativeCampaignJavascript_" + version + ".zip"),
                    "nativeCampaignJavascript.js", (script + "// version " + version + "\n").getBytes("UTF-8"));
        }
        for (String video : VIDEOS) {
            zip(new File(host.mFilesRoot, "nativeCampaign/videos/" + video + ".zip"), video + ".mp4", ("fake mp4 " + video).getBytes("UTF-8"));
        }
        remoteSection(host, "nativeCampaign", new JSONObject().put("javascriptUrl", host.mFileServer.getAddress() + remoteScriptPath));
    }

    /** Puts one service's section into the served remote configuration, keeping the others. */
    public static void remoteSection(GameHost host, String service, JSONObject section) throws Exception {
        File file = new File(host.mFilesRoot, "config/remoteConfig.json");
        JSONObject remote = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")) : new JSONObject();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), remote.put(service, section).toString(2).getBytes("UTF-8"));
    }

    private static void zip(File zip, String entry, byte[] data) throws Exception {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
            out.closeEntry();
        }
    }

    /**
     * (Quits and) launches the game with the configuration; waits for PSDK ready, the script and the configuration fetch.
     * @return whether the configuration fetch succeeded
     */
    public static boolean restart(GameHost host, JSONObject config) {
        int scripts = logs("initJSCode found").size();
        if (host.mController != null) {
            host.quit();
        }
        host.launch(config);
        ServiceManager psdk = ServiceManager.instance();
        if (!psdk.getAppLifeCycleMgr().mOnPSDKReadySent) {
            // a first launch: the player gives consent, the services that read it (analytics) start
            psdk.getConsentManager().setConsent(ConsentType.PA);
            GameHost.waitFor(() -> psdk.getAppLifeCycleMgr().mOnPSDKReadySent);
        }
        final Boolean[] fetched = {null};
        new ConfigurationFetcherHelper(null, null, new ConfigurationFetcherDelegate() {
            @Override
            public void onConfigurationFetched(boolean didFetchSucceed) {
                fetched[0] = didFetchSucceed;
            }

            @Override
            public void onConnectivityChanged() {
            }
        });
        GameHost.waitFor(() -> fetched[0] != null && logs("initJSCode found").size() > scripts);
        return fetched[0];
    }

    /** Waits until the script whose URL ends so and both videos are on the disk. */
    public static boolean waitForDownloads(GameHost host, String scriptUrlEnd) {
        return GameHost.waitFor(() -> {
            String url = storage(host).getString("nativeCampaignJavascriptUrl", "");
            for (String video : VIDEOS) {
                if (!new File(videoDir(host, video), video + ".mp4").isFile() || new File(videoDir(host, video), video + ".zip").exists()) {
                    return false;
                }
            }
            return url.endsWith(scriptUrlEnd);
        });
    }

    public static File videoDir(GameHost host, String videoId) {
        return new File(host.mActivity.getCacheDir(), "ttpsdk/nativeCampaign/" + videoId);
    }

    public static SharedPreferences storage(GameHost host) {
        return host.mActivity.getSharedPreferences("psdkLocalStorage", Context.MODE_PRIVATE);
    }

    /** the video view the campaign shows in the game's layout, or null */
    public static TextureView videoView(GameHost host) {
        ViewGroup layout = host.mActivity.mLayout;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0
                    && ((ViewGroup) child).getChildAt(0) instanceof TextureView) {
                return (TextureView) ((ViewGroup) child).getChildAt(0);
            }
        }
        return null;
    }

    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static String describe(GameHost host, TextureView view) {
        DisplayMetrics screen = new DisplayMetrics();
        host.mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        return "video view at x=" + view.getX() + " y=" + view.getY() + ", " + view.getLayoutParams().width + "x"
                + view.getLayoutParams().height + " px, rotated " + view.getRotation() + " (screen " + screen.widthPixels
                + "x" + screen.heightPixels + ")";
    }

    private static List<String> logs(String start) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JavacriptManager")) {
            if (item.msg.startsWith(start)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    private static String scriptLog() {
        List<String> found = logs("initJSCode found");
        return "script: " + (found.isEmpty() ? null : found.get(found.size() - 1));
    }

    private static void printEvents(int from) {
        for (FlurryAgent.Event event : new ArrayList<>(FlurryAgent.sEvents.subList(from, FlurryAgent.sEvents.size()))) {
            System.out.println("flurry <- " + event.call() + " " + event.name() + " " + event.params());
        }
    }
}
