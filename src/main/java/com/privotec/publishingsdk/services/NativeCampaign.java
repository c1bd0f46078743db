package com.privotec.publishingsdk.services;

/**
 * The native campaign as the game calls it: a video shown in a location of the game's screen.
 */
public interface NativeCampaign {
    /**
     * Shows the video that the campaign's script picks for the location. Position and size are percents of the
     * screen (the centre of the view), angle in degrees; the location's configured values win over them.
     * @return true when a video is shown
     */
    boolean showLocation(String locationName, float x, float y, float width, float height, float angle);

    /** @return true when the location's video was stopped */
    boolean hideLocation(String locationName);
}
