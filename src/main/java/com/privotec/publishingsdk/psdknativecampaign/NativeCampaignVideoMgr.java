/*
 * Keeps the set of campaign videos keyed by video id and routes show, stop and resume requests to
 * them. The constructor resolves an advertising id, either directly or later through a callback,
 * and each newly created video receives that id. It also creates a full-screen transparent
 * container on the UI thread. setConfig merges a downloaded array: known ids get their config
 * refreshed, new ids are added, and ids absent from the array are stopped and removed. The map is
 * guarded by synchronizing on the manager, and the other methods copy it under that lock so that
 * video calls run outside the lock.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideoMgr {

    protected static final String TAG = NativeCampaignVideoMgr.class.getSimpleName();

    private final PublishingSDKAppInfo mAppInfo;
    private final ViewGroup mMainLayout;
    private final Map<String, NativeCampaignVideo> mVideos;
    private RelativeLayout mContainerView;
    /**
     * Holds "unknown" when ad tracking is limited or no id is available. It stays null if the
     * lookup throws or returns null before any callback arrives.
     */
    private String mAifa;

    /**
     * constructor - instantiate the native campaign video manager
     *
     * @param appInfo - PublishingSDKAppInfo object
     * @param layout  - the main application layout
     */
    public NativeCampaignVideoMgr(PublishingSDKAppInfo appInfo, ViewGroup layout) {
        mVideos = new HashMap<>();
        mAppInfo = appInfo;
        mMainLayout = layout;

        try {
            // The delegate may set mAifa later. Videos created before then keep the value they
            // were constructed with, because NativeCampaignVideo stores it in a final field.
            AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                @Override
                public void updateAdvertisingId(@NonNull AdvertisingIdClient.AdInfo adInfo) {
                    mAifa = !adInfo.isLimitAdTrackingEnabled() && adInfo.getId() != null ? adInfo.getId() : "unknown";
                }
            });

            if (adInfo != null) {
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    mAifa = adInfo.getId() != null ? adInfo.getId() : "unknown";
                } else {
                    mAifa = "unknown";
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to update advertising id. Exception - " + e.getMessage());
        }

        // mContainerView stays null until this runnable executes on the UI thread.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainerView = new RelativeLayout(mAppInfo.getActivity());
                mContainerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mContainerView.setBackgroundColor(Color.TRANSPARENT);
            }
        });

    }

    /**
     * showLocation - show a video in a location
     *
     * @return true if video shown suucessfully, false otherwise
     */
    public boolean showLocation(String location, String videoId, float xPosition, float yPosition, float width, float height, float angle) {
        boolean retCode = false;
        // A null id returns false without a lookup.
        if (videoId != null) {

            NativeCampaignVideo video;
            // Only the map lookup is locked. The show call itself runs outside the lock.
            synchronized (this) {
                video = mVideos.get(videoId);
            }

            if (video == null) {
                Log.e(TAG, "NativeCampaignVideoMgr::showLocation no configured video with id " + videoId);
            } else {
                retCode = video.showLocation(location, xPosition, yPosition, width, height, angle, mContainerView, mMainLayout);
            }
        }

        return retCode;
    }

    /**
     * setConfig - set the configuration by downloaded json array of videos
     */
    public void setConfig(JSONArray config) {
        if (config == null) {
            Log.e(TAG, "NativeCampaignVideoMgr::setConfig no content configured");
        } else {
            synchronized (this) {
                // Collects every id present in the new array for the removal pass below.
                HashSet<String> newVideoIds = new HashSet<>();

                // first start from going over the new configuration and compare it with our current list
                for (int i = 0; i < config.length(); i++) {
                    try {
                        JSONObject videoJson = config.getJSONObject(i);
                        // A NativeCampaignVideo is constructed for every entry, even one whose id
                        // is already known. Its constructor may start a download before the
                        // existing instance is chosen below.
                        NativeCampaignVideo video = new NativeCampaignVideo(mAppInfo, videoJson, mAifa);
                        newVideoIds.add(video.getVideoId());

                        // check if we aleady have this video
                        NativeCampaignVideo oldVideo = mVideos.get(video.getVideoId());
                        // An existing instance keeps its counters and any active player; only its
                        // config is refreshed.
                        if (oldVideo != null) {
                            oldVideo.updateConfig(videoJson);
                        } else {
                            mVideos.put(video.getVideoId(), video);
                        }

                    } catch (JSONException e) {
                        // A malformed entry is skipped and the remaining entries are still
                        // processed.
                        Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                    }
                }

                // now that we have new config check if need to remove some of our old videos
                Set<String> videoIds = new HashSet<>(mVideos.keySet());
                for (String videoId : videoIds) {
                    if (!newVideoIds.contains(videoId)) {
                        NativeCampaignVideo video = mVideos.get(videoId);
                        // Each dropped video is stopped before it is removed from the map.
                        video.stop();
                        mVideos.remove(videoId);
                    }
                }
            }
        }
    }

    /**
     * serialize - write the videos configuration with additional data required (clicks / displays)
     *
     * @return json array of videos
     */
    public JSONArray serialize() {
        JSONArray arr = new JSONArray();

        Set<String> videoIds;
        synchronized (this) {
            // Keys are copied under the lock, and each video is fetched again under a short lock.
            // A video removed in between comes back null and is skipped.
            videoIds = new HashSet<>(mVideos.keySet());
        }

        for (String videoId : videoIds) {
            NativeCampaignVideo video;
            synchronized (this) {
                video = mVideos.get(videoId);
            }
            if (video != null) {
                arr.put(video.serialize());
            }
        }

        return arr;
    }

    /**
     * onResume - on resume resume all playing videos
     */
    public void onResume() {

        Map<String, NativeCampaignVideo> tmpVideos;

        synchronized (this) {
            // The map is copied so that resume calls on videos run without holding the manager's
            // lock.
            tmpVideos = new HashMap<>(mVideos);
        }

        for (NativeCampaignVideo video : tmpVideos.values()) {
            if (video.isPlaying()) {
                video.resume();
            }
        }
    }

    /**
     * Stops every playing video, then empties the container and detaches it from the main layout.
     */
    public void stop() {
        Map<String, NativeCampaignVideo> tmpVideos;

        synchronized (this) {
            tmpVideos = new HashMap<>(mVideos);
        }

        for (NativeCampaignVideo video : tmpVideos.values()) {
            if (video.isPlaying()) {
                video.stop();
            }
        }
        mContainerView.removeAllViews();
        mMainLayout.removeView(mContainerView);
    }

    /**
     * For a known id, delegates to that video's stop and returns its result. For an unknown id, it
     * tears down the container only when no video is playing, and returns false either way.
     */
    public boolean stopWithId(String videoId) {
        NativeCampaignVideo video;

        synchronized (this) {
            video = mVideos.get(videoId);
        }

        if (video == null) {
            boolean videosStillPlaying = false;
            Map<String, NativeCampaignVideo> tmpVideos;
            synchronized (this) {
                tmpVideos = new HashMap<>(mVideos);
            }

            for (NativeCampaignVideo vid : tmpVideos.values()) {
                if (vid.isPlaying()) {
                    videosStillPlaying = true;
                    break;
                }
            }

            if (!videosStillPlaying) {

                mContainerView.removeAllViews();
                mMainLayout.removeView(mContainerView);
            }
            return false;

        } else {
            return (video.stop());
        }
    }
}
