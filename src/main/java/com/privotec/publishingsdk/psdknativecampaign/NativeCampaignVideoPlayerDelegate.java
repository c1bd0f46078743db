package com.privotec.publishingsdk.psdknativecampaign;

/**
 * What a NativeCampaignVideoPlayer tells its video.
 */
public interface NativeCampaignVideoPlayerDelegate {
    /** the player tapped the video */
    void onClicked();

    /** the player was stopped and its view is leaving the screen */
    void removeFromView();
}
