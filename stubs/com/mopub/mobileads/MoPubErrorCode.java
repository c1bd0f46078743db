// Stand-in for the MoPub SDK's MoPubErrorCode (not served by any registry): why an ad failed to load or play.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NO_CONNECTION,
    VIDEO_PLAYBACK_ERROR,
    MRAID_LOAD_ERROR
}
