package com.quabelix.cocoballerina.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's example: the game launches, starts the PSDK, and calls each plugin and PSDK service as its scripts would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        GameHost host = new GameHost();
        try {
            // Every part below uses the activity and the ServiceManager that this launch sets up,
            // so launch comes first.
            host.launch(host.sampleConfig());
            // the example's parts, one line each
            StartExample.run(host);
            PluginsExample.run(host);
            InterstitialsExample.run(host);
            BannersExample.run(host);
            YouTubeExample.run(host);
            NativeCampaignExample.run(host);
            ConsentExample.run(host);
            CrossDevicePersistencyExample.run(host);
            RewardedAdsExample.run(host);
        } finally {
            // In finally so both local servers stop even when a part throws.
            host.stop();
        }
    }
}
