/*
 * Robolectric tests of the native campaign service, run inside a simulated game. publish writes a
 * remote configuration whose nativeCampaign section points at a script zip on the host's file
 * server. restart or start then launches the game, gives consent on a first launch and waits for
 * three things: PSDK readiness, a newly logged script and the configuration fetch outcome. The
 * tests call showLocation and hideLocation, then check the video view's place, the activity a tap
 * starts, the Flurry uiInteraction events and the counters from serialize. publish has to run
 * before the launch so that the launch's fetch reads the new file.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import static com.quabelix.cocoballerina.example.ConsentExample.idfa;
import static com.quabelix.cocoballerina.example.NativeCampaignExample.videoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.TextureView;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentType;
import com.quabelix.cocoballerina.example.GameHost;
import com.quabelix.cocoballerina.example.NativeCampaignExample;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeCampaignTest {
    /**
     * Simulated game, rebuilt by setUp before every test and stopped by tearDown after it.
     */
    private GameHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new GameHost();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The remote configuration names this script. */
    private void publish(String remoteScriptPath) throws Exception {
        // mkdirs creates the config folder on first use, and Files.write replaces any earlier
        // file, so the last publish in a test wins.
        File file = new File(mHost.mFilesRoot, "config/remoteConfig.json");
        file.getParentFile().mkdirs();
        // The URL is the server address followed by the given path, for example address +
        // "/nativeCampaign/javascript/nativeCampaignJavascript_2.zip".
        JSONObject section = new JSONObject().put("javascriptUrl", mHost.mFileServer.getAddress() + remoteScriptPath);
        Files.write(file.toPath(), new JSONObject().put("nativeCampaign", section).toString().getBytes("UTF-8"));
    }

    /**
     * Counts the log lines under the tag as spelled here that start with "initJSCode found". The
     * number only means something compared with an earlier count, which is how restart uses it.
     */
    private static int scriptsFound() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JavacriptManager")) {
            count += item.msg.startsWith("initJSCode found") ? 1 : 0;
        }
        return count;
    }

    /**
     * (Quits and) launches the game with the configuration; waits for PSDK ready, the script and the configuration fetch.
     * @return whether the configuration fetch succeeded
     */
    private boolean restart(JSONObject config) {
        // Taken before the launch, so the wait below needs a script found by this launch, not one
        // logged earlier in the test.
        int scripts = scriptsFound();
        // A controller left by an earlier launch in the same test means a game is running, so it
        // is quit before relaunching.
        if (mHost.mController != null) {
            mHost.quit();
        }
        mHost.launch(config);
        ServiceManager psdk = ServiceManager.instance();
        // When readiness was already sent, consent is neither set nor awaited again.
        if (!psdk.getAppLifeCycleMgr().mOnPSDKReadySent) {
            // a first launch: the player gives consent, the services that read it (analytics) start
            psdk.getConsentManager().setConsent(ConsentType.PA);
            GameHost.waitFor(() -> psdk.getAppLifeCycleMgr().mOnPSDKReadySent);
        }
        // A one-element array lets the anonymous delegate store the outcome; null means no answer
        // yet.
        final Boolean[] fetched = {null};
        // The helper is not kept; only its delegate matters, recording the fetch outcome into
        // fetched.
        new ConfigurationFetcherHelper(null, null, new ConfigurationFetcherDelegate() {
            @Override
            public void onConfigurationFetched(boolean didFetchSucceed) {
                fetched[0] = didFetchSucceed;
            }

            @Override
            public void onConnectivityChanged() {
            }
        });
        // Both conditions must hold. If the wait ends with fetched still null, unboxing the return
        // value throws a NullPointerException.
        GameHost.waitFor(() -> fetched[0] != null && scriptsFound() > scripts);
        return fetched[0];
    }

    /**
     * Same as restart, but it drops the fetch outcome and returns the campaign instance of the new
     * launch.
     */
    private NativeCampaignImpl start(JSONObject config) {
        restart(config);
        return ServiceManager.instance().getNativeCampaign();
    }

    /** script 2 (named by the remote configuration) and both videos downloaded */
    private NativeCampaignImpl published() throws Exception {
        // Published before start, so the launch's fetch selects script 2. The checks below confirm
        // that the "_2.zip" downloads finished and the loaded code says version 2.
        publish("/nativeCampaign/javascript/nativeCampaignJavascript_2.zip");
        NativeCampaignImpl campaign = start(mHost.sampleConfig());
        assertTrue(NativeCampaignExample.waitForDownloads(mHost, "_2.zip"));
        assertTrue(campaign.mJsMgr.getJsCode().contains("version 2"));
        return campaign;
    }

    /**
     * Builds "call UIAction UILocation" strings, such as "logEvent Impression mainMenu", from
     * uiInteraction events at index from onward. The sublist is copied first, so events added
     * during the loop do not disturb it.
     */
    private static List<String> uiEvents(int from) {
        List<String> events = new ArrayList<>();
        for (FlurryAgent.Event event : new ArrayList<>(FlurryAgent.sEvents.subList(from, FlurryAgent.sEvents.size()))) {
            if (event.name().equals("uiInteraction")) {
                events.add(event.call() + " " + event.params().get("UIAction") + " " + event.params().get("UILocation"));
            }
        }
        return events;
    }

    @Test
    public void showTapAndHideTheScriptsVideo() throws Exception {
        NativeCampaignImpl campaign = published();
        // Event count before the show, so uiEvents sees only events from this show on.
        int mark = FlurryAgent.sEvents.size();
        // The arguments are centre x and y, width and height as screen percentages, plus a
        // rotation, as assertPlace checks them.
        assertTrue(campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        assertEquals("cocoDance", campaign.mLocations.get("mainMenu").getCurrentVideoIdPlaying());
        TextureView view = videoView(mHost);
        // the player gets its surface but cannot read the file; like a device's, it refuses calls in a wrong state
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 10, 10);
        // Cleared at once, so the strict player setting applies only to the surface call above.
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        NativeCampaignExample.tap(view);
        // the game has an attribution provider (appsFlyer): the content's tracking link, with the id, location and video
        assertEquals(mHost.mFileServer.getAddress() + "/track/cocodance?advertising_id=" + idfa(mHost) + "&af_adset=mainMenu&af_ad=cocoDance",
                shadowOf(mHost.mActivity).getNextStartedActivity().getDataString());
        assertTrue(campaign.hideLocation("mainMenu"));
        GameHost.idle();
        // Hiding takes effect after the main looper idles: the view then has no parent.
        assertNull(view.getParent());
        // Expected order: an impression at show, a timed Close started, the tap's click, then the
        // Close timing ended by the hide.
        assertEquals(List.of("logEvent Impression mainMenu", "logTimedEvent Close mainMenu", "logEvent Click mainMenu",
                "endTimedEvent Close mainMenu"), uiEvents(mark));
        // Only the video that played counts a display and a click ("1 1"); every other content
        // video stays at "0 0".
        JSONArray content = campaign.serialize("mainMenu").getJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject video = content.getJSONObject(i);
            assertEquals(video.getString("videoId").equals("cocoDance") ? "1 1" : "0 0", video.getInt("display") + " " + video.getInt("click"));
        }
    }

    /**
     * Sizes are truncated to int, e.g. a 1920-pixel-wide screen at width 30 gives 576. The centre
     * is the view's X plus half its width, compared within one pixel. The rotation must match
     * exactly.
     */
    private void assertPlace(float x, float y, float width, float height, float angle) {
        DisplayMetrics screen = new DisplayMetrics();
        mHost.mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        TextureView view = videoView(mHost);
        int w = view.getLayoutParams().width;
        int h = view.getLayoutParams().height;
        assertEquals((int) (screen.widthPixels * width / 100), w);
        assertEquals((int) (screen.heightPixels * height / 100), h);
        assertEquals(screen.widthPixels * x / 100, view.getX() + w / 2f, 1);
        assertEquals(screen.heightPixels * y / 100, view.getY() + h / 2f, 1);
        assertEquals(angle, view.getRotation(), 0);
    }

    @Test
    public void locationValuesOverrideTheGames() throws Exception {
        NativeCampaignImpl campaign = published();
        assertTrue(campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        // The game asked for 50,50,40,30,0, but mainMenu's configured place and angle win.
        assertPlace(80, 75, 30, 20, 5);
        assertTrue(campaign.hideLocation("mainMenu"));
        GameHost.idle();
        assertTrue(campaign.showLocation("levelEnd", 50, 40, 60, 30, 0));
        // levelEnd keeps the game's own values.
        assertPlace(50, 40, 60, 30, 0);
    }

    @Test
    public void refusals() throws Exception {
        NativeCampaignImpl campaign = published();
        // A location the configuration lacks is refused, and so is a second show of a location
        // already shown.
        assertFalse("unknown location", campaign.showLocation("shop", 50, 50, 40, 30, 0));
        assertTrue(campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        assertFalse("already shown", campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        assertTrue(campaign.hideLocation("mainMenu"));

        // Once the package named here is installed, the script answers without a show:
        // showLocation returns false and no video is set.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.quabelix.cocodance";
        shadowOf(mHost.mActivity.getPackageManager()).installPackage(installed);
        assertFalse("script answers without show", campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        assertNull(campaign.mLocations.get("mainMenu").getCurrentVideoIdPlaying());

        JSONObject disabled = mHost.sampleConfig();
        // With enable false in the nativeCampaign section, showLocation refuses and no video view
        // is added.
        disabled.getJSONObject("nativeCampaign").put("enable", false);
        NativeCampaignImpl off = start(disabled);
        assertFalse("disabled", off.showLocation("levelEnd", 50, 40, 60, 30, 0));
        assertNull(videoView(mHost));
    }

    @Test
    public void failedFetchKeepsLocalValuesAndFailedDownloadKeepsTheScript() throws Exception {
        // No remote file is published yet, so the fetch reports failure and the local
        // configuration's script 1 is downloaded.
        assertFalse(restart(mHost.sampleConfig()));
        assertTrue(NativeCampaignExample.waitForDownloads(mHost, "_1.zip"));

        // This path is not served, so the download fails, a javascriptDownloadFailed event is
        // logged and version 1 stays loaded.
        publish("/nativeCampaign/javascript/missing.zip");
        int mark = FlurryAgent.sEvents.size();
        JSONObject config = mHost.sampleConfig();
        config.remove("appsFlyer");
        NativeCampaignImpl campaign = start(config);
        // Events after mark are searched through their string form.
        assertTrue(GameHost.waitFor(() -> FlurryAgent.sEvents.subList(mark, FlurryAgent.sEvents.size()).toString()
                .contains("javascriptDownloadFailed")));
        assertTrue(campaign.mJsMgr.getJsCode().contains("version 1"));
        assertTrue(campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        // without an attribution provider a tap opens the store page
        NativeCampaignExample.tap(videoView(mHost));
        assertEquals("market://details?id=com.quabelix.cocodance", shadowOf(mHost.mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aVideoRemovedFromTheConfigurationIsStopped() throws Exception {
        NativeCampaignImpl campaign = published();
        assertTrue(campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        // Index 1 of the sample content, the skate video.
        JSONObject skate = mHost.sampleConfig().getJSONObject("nativeCampaign").getJSONArray("content").getJSONObject(1);
        // A configuration holding only the skate video stops and removes the playing video,
        // leaving one entry in the serialized content.
        campaign.mConfigurationFetcherHelper.onRemoteConfiguration(
                new JSONObject().put("nativeCampaign", new JSONObject().put("content", new JSONArray().put(skate))));
        GameHost.idle();
        assertNull(videoView(mHost));
        JSONArray content = campaign.serialize("mainMenu").getJSONArray("content");
        assertEquals(1, content.length());
        assertEquals("cocoSkate", content.getJSONObject(0).getString("videoId"));
    }

    @Test
    public void aVideoWithoutAnAddressIsKeptAsNotOnDisk() throws Exception {
        NativeCampaignImpl campaign = start(mHost.sampleConfig());
        // The entry has a videoId and no address; it is kept with existsOnDisk false.
        campaign.mConfigurationFetcherHelper.onRemoteConfiguration(new JSONObject().put("nativeCampaign",
                new JSONObject().put("content", new JSONArray().put(new JSONObject().put("videoId", "cocoBallet")))));
        JSONObject ballet = campaign.serialize("mainMenu").getJSONArray("content").getJSONObject(0);
        assertEquals("cocoBallet false", ballet.getString("videoId") + " " + ballet.getBoolean("existsOnDisk"));
    }
}
