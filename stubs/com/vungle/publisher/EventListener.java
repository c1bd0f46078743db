// Stand-in for the older Vungle Publisher SDK's EventListener (not served by any registry): the ad events the program's VungleDelegate implements.
package com.vungle.publisher;

public interface EventListener {
    void onAdEnd(boolean completed);

    void onAdPlayableChanged(boolean isAdPlayable);

    void onAdStart();

    void onAdUnavailable(String reason);

    void onVideoView(boolean isCompleteView, int watchedMillis, int videoDurationMillis);
}
