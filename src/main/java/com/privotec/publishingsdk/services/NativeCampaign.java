package com.privotec.publishingsdk.services;

public interface NativeCampaign {
    // position and size in percents of the screen (the view's centre), angle in degrees
    boolean showLocation(String locationName, float x, float y, float width, float height, float angle);

    boolean hideLocation(String locationName);
}
