package com.privotec.publishingsdk.psdknativecampaign;

import static com.quabelix.cocoballerina.example.NativeCampaignExample.videoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.view.TextureView;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.ServiceManager;
import com.quabelix.cocoballerina.example.GameHost;
import com.quabelix.cocoballerina.example.NativeCampaignExample;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCampaignTest {
    private GameHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new GameHost();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private NativeCampaignImpl start(JSONObject config) {
        NativeCampaignExample.restart(mHost, config);
        return ServiceManager.instance().getNativeCampaign();
    }

    /** script 2 (named by the remote configuration) and both videos downloaded */
    private NativeCampaignImpl published() throws Exception {
        NativeCampaignExample.publish(mHost, "/nativeCampaign/javascript/nativeCampaignJavascript_2.zip");
        NativeCampaignImpl campaign = start(mHost.sampleConfig());
        assertTrue(NativeCampaignExample.waitForDownloads(mHost, "_2.zip"));
        assertTrue(campaign.mJsMgr.getJsCode().contains("version 2"));
        return campaign;
    }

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
        int mark = FlurryAgent.sEvents.size();
        assertTrue(campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        assertEquals("cocoDance", campaign.mLocations.get("mainMenu").getCurrentVideoIdPlaying());
        TextureView view = videoView(mHost);
        NativeCampaignExample.tap(view);
        assertEquals("market://details?id=com.quabelix.cocodance", shadowOf(mHost.mActivity).getNextStartedActivity().getDataString());
        assertTrue(campaign.hideLocation("mainMenu"));
        GameHost.idle();
        assertNull(view.getParent());
        assertEquals(List.of("logEvent Impression mainMenu", "logTimedEvent Close mainMenu", "logEvent Click mainMenu",
                "endTimedEvent Close mainMenu"), uiEvents(mark));
        JSONArray content = campaign.serialize("mainMenu").getJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject video = content.getJSONObject(i);
            assertEquals(video.getString("videoId").equals("cocoDance") ? "1 1" : "0 0", video.getInt("display") + " " + video.getInt("click"));
        }
    }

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
        assertPlace(80, 75, 30, 20, 5);
        assertTrue(campaign.hideLocation("mainMenu"));
        GameHost.idle();
        assertTrue(campaign.showLocation("levelEnd", 50, 40, 60, 30, 0));
        assertPlace(50, 40, 60, 30, 0);
    }

    @Test
    public void refusals() throws Exception {
        NativeCampaignImpl campaign = published();
        assertFalse("unknown location", campaign.showLocation("shop", 50, 50, 40, 30, 0));
        assertTrue(campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        assertFalse("already shown", campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        assertTrue(campaign.hideLocation("mainMenu"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.quabelix.cocodance";
        shadowOf(mHost.mActivity.getPackageManager()).installPackage(installed);
        assertFalse("script answers without show", campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        assertNull(campaign.mLocations.get("mainMenu").getCurrentVideoIdPlaying());

        JSONObject disabled = mHost.sampleConfig();
        disabled.getJSONObject("nativeCampaign").put("enable", false);
        NativeCampaignImpl off = start(disabled);
        assertFalse("disabled", off.showLocation("levelEnd", 50, 40, 60, 30, 0));
        assertNull(videoView(mHost));
    }

    @Test
    public void failedFetchKeepsLocalValuesAndFailedDownloadKeepsTheScript() throws Exception {
        NativeCampaignExample.publish(mHost, "/nativeCampaign/javascript/missing.zip");
        assertTrue(new File(mHost.mFilesRoot, "config/remoteConfig.json").delete());
        assertFalse(NativeCampaignExample.restart(mHost, mHost.sampleConfig()));
        assertTrue(NativeCampaignExample.waitForDownloads(mHost, "_1.zip"));

        NativeCampaignExample.publish(mHost, "/nativeCampaign/javascript/missing.zip");
        int mark = FlurryAgent.sEvents.size();
        NativeCampaignImpl campaign = start(mHost.sampleConfig());
        assertTrue(GameHost.waitFor(() -> FlurryAgent.sEvents.subList(mark, FlurryAgent.sEvents.size()).toString()
                .contains("javascriptDownloadFailed")));
        assertTrue(campaign.mJsMgr.getJsCode().contains("version 1"));
        assertTrue(campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
    }

    @Test
    public void aVideoRemovedFromTheConfigurationIsStopped() throws Exception {
        NativeCampaignImpl campaign = published();
        assertTrue(campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        JSONObject skate = mHost.sampleConfig().getJSONObject("nativeCampaign").getJSONArray("content").getJSONObject(1);
        campaign.mConfigurationFetcherHelper.onRemoteConfiguration(
                new JSONObject().put("nativeCampaign", new JSONObject().put("content", new JSONArray().put(skate))));
        GameHost.idle();
        assertNull(videoView(mHost));
        JSONArray content = campaign.serialize("mainMenu").getJSONArray("content");
        assertEquals(1, content.length());
        assertEquals("cocoSkate", content.getJSONObject(0).getString("videoId"));
    }
}
