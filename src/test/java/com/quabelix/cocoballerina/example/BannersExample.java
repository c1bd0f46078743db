/*
 * An example step for the banner demo. It waits until the MoPub banner is in the game's layout
 * with a visible parent frame, then prints the frame's size in dp against the screen's. It taps
 * the banner, waits for the game to hear bannerTapped, and finally prints InMobi's account id and
 * consent object.
 */
package com.quabelix.cocoballerina.example;

import android.view.View;

import com.inmobi.sdk.InMobiSdk;
import com.mopub.mobileads.MoPubView;

/** The MoPub banner in the game's layout, and InMobi's consent object. */
public class BannersExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Banners");
        // Both conditions are needed: the banner must exist and its parent frame must be visible.
        GameHost.waitFor(() -> GameHost.find(host.mActivity.mLayout, MoPubView.class) != null
                && ((View) GameHost.find(host.mActivity.mLayout, MoPubView.class).getParent()).getVisibility() == View.VISIBLE);
        MoPubView banner = GameHost.find(host.mActivity.mLayout, MoPubView.class);
        View frame = (View) banner.getParent();
        float density = host.mActivity.getResources().getDisplayMetrics().density;
        // Pixels are divided by density and rounded, e.g. 480 px at density 1.5 gives 320 dp.
        System.out.println("banner loaded and shown in the game's layout: " + Math.round(frame.getLayoutParams().width / density) + "x"
                + Math.round(frame.getLayoutParams().height / density) + " dp, on a screen of "
                + host.mActivity.getResources().getConfiguration().screenWidthDp + "x"
                + host.mActivity.getResources().getConfiguration().screenHeightDp + " dp played in landscape");
        System.out.println("the player taps the banner");
        // Only calls after this index count, so an earlier tap cannot satisfy the wait.
        int from = host.mDelegates.mCalls.size();
        banner.performClick();
        GameHost.waitFor(() -> host.mDelegates.heardSince(from, "bannerTapped()"));

        GameHost.title("InMobi, initialised once consent is valid");
        System.out.println("InMobi account " + InMobiSdk.sAccountId + ", consent object " + InMobiSdk.sConsent);
    }
}
