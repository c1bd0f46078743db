/*
 * Callbacks a native campaign video player sends: a click, and removal from its view.
 */
package com.privotec.publishingsdk.psdknativecampaign;

public interface NativeCampaignVideoPlayerDelegate {
    void onClicked();

    void removeFromView();
}
