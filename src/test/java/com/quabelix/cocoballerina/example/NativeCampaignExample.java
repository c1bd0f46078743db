/*
 * Shows the native campaign's video in a game location and tracks what that records. It first
 * waits until the version-1 script and both videos are on disk, then marks the Flurry event count
 * and shows mainMenu. It finds the TextureView added to the game's layout and prints its placement
 * and the display counter from the local-storage preferences. It taps the view, printing the click
 * counter and the started intent, then hides the location and prints the Flurry events logged
 * since the mark.
 */
package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.NativeCampaign;

import java.io.File;
import java.util.ArrayList;

/** The native campaign's videos in the game's locations. */
public class NativeCampaignExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Native campaign");
        // "_1.zip" selects the first of the two script versions GameHost serves.
        System.out.println("script and both videos downloaded and unpacked: " + waitForDownloads(host, "_1.zip"));
        NativeCampaign campaign = ServiceManager.instance().getNativeCampaign();
        // Flurry events from earlier sections are skipped by starting at this index.
        int mark = FlurryAgent.sEvents.size();
        System.out.println("showLocation(mainMenu, 50, 50, 40, 30, 0) -> " + campaign.showLocation("mainMenu", 50, 50, 40, 30, 0));
        TextureView view = videoView(host);
        System.out.println("video view at x=" + view.getX() + " y=" + view.getY() + ", " + view.getLayoutParams().width + "x"
                + view.getLayoutParams().height + " px, rotated " + view.getRotation() + " (the location's values)");
        // Counters live in the PSDK's local-storage preferences under "display_" or "click_" plus
        // the video id; 0 is printed when a counter was never written.
        System.out.println("shown " + storage(host).getLong("display_cocoDance", 0) + " time(s)");
        tap(view);
        System.out.println("the player taps it -> clicks " + storage(host).getLong("click_cocoDance", 0) + ", opened "
                + shadowOf(host.mActivity).getNextStartedActivity().getData());
        System.out.println("hideLocation(mainMenu) -> " + campaign.hideLocation("mainMenu"));
        // Lets the posted removal run before the view's parent is checked.
        GameHost.idle();
        System.out.println("video view removed " + (view.getParent() == null));
        // Copies the range first, so events logged while printing do not disturb the sublist being
        // iterated.
        for (FlurryAgent.Event event : new ArrayList<>(FlurryAgent.sEvents.subList(mark, FlurryAgent.sEvents.size()))) {
            System.out.println("flurry <- " + event.call() + " " + event.name() + " " + event.params());
        }
    }

    /** Waits until the script whose URL ends so and both videos are on the disk. */
    public static boolean waitForDownloads(GameHost host, String scriptUrlEnd) {
        return GameHost.waitFor(() -> {
            for (String video : new String[] {"cocoDance", "cocoSkate"}) {
                // A video counts as ready only once its mp4 exists and its zip has been removed,
                // meaning it has been unpacked and the archive deleted.
                if (!new File(videoDir(host, video), video + ".mp4").isFile() || new File(videoDir(host, video), video + ".zip").exists()) {
                    return false;
                }
            }
            // The empty default makes a missing script URL read as not ready rather than throw.
            return storage(host).getString("nativeCampaignJavascriptUrl", "").endsWith(scriptUrlEnd);
        });
    }

    private static File videoDir(GameHost host, String videoId) {
        // The cache subfolder holding each video's files.
        return new File(host.mActivity.getCacheDir(), "ttpsdk/nativeCampaign/" + videoId);
    }

    private static SharedPreferences storage(GameHost host) {
        // The preferences of the game's own activity, where the counters and the script URL are
        // read.
        return host.mActivity.getSharedPreferences("psdkLocalStorage", Context.MODE_PRIVATE);
    }

    /** the video view the campaign shows in the game's layout, or null */
    public static TextureView videoView(GameHost host) {
        return GameHost.find(host.mActivity.mLayout, TextureView.class);
    }

    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) with the same down and event time and no meta state; no
        // ACTION_UP follows.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
