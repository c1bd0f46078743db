/*
 * Represents one campaign video and resolves a playable file for it, first from the app's bundled
 * assets and then from a per-video cache folder. When neither holds a file, it downloads and
 * unzips the video on a background thread. showLocation hands the file to a
 * NativeCampaignVideoPlayer, whose delegate callbacks count clicks, open the store link, and clear
 * the playing state when the view is removed. Display count, click count and last-seen time are
 * persisted in local storage under keys suffixed with the video id. Impressions, clicks and closes
 * are reported to the analytics service, and serialize returns the config enriched with those
 * counters and with install and disk status.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideo {

    // json keys
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN = "lastSeen";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT = "display";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT = "click";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED = "isInstalled";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK = "existsOnDisk";
    /**
     * UIAction values passed to sendLogEvent. Close ends a logged event, while Impression and
     * Click start one.
     */
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_IMPRESSION = "Impression";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_CLOSE = "Close";
    private static final String PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK = "Click";

    protected static final String TAG = NativeCampaignVideo.class.getSimpleName();

    private final String mAifa;
    private final PublishingSDKAppInfo mAppInfo;
    private final LocalStorage mLocalStorage;
    private final String mStore;
    private final String mRemoteDir;
    private JSONObject mConfig;
    /**
     * Set to true when videoUrl opens as an asset. It is then passed to the player so it treats
     * mFilePathOnDisc as an asset name rather than a filesystem path.
     */
    private boolean mIsLocalVideo;
    private String mVideoUrl;
    private String mBundleId;
    private String mTrackingUrl;
    private String mVideoId;
    /**
     * Written by the download thread and read by showLocation, buildLink and serialize on other
     * threads, hence volatile. null means no playable file is known yet.
     */
    private volatile String mFilePathOnDisc;
    /**
     * Seconds, not milliseconds; see the division in showLocation.
     */
    private long mLastSeen;
    private int mShows;
    private int mClicks;
    private AssetFileDescriptor mFileAsd;
    private boolean mIsPlaying;
    private NativeCampaignVideoPlayer mPlayer;
    private String mLocation;
    protected final PublishingSDKFileUtils mFileUtils;

    public NativeCampaignVideo(PublishingSDKAppInfo appInfo, JSONObject config, String aifa) {
        mAifa = aifa;
        mAppInfo = appInfo;
        mLocalStorage = new LocalStorage(mAppInfo.getActivity());
        // Each video gets its own subfolder here, named by its video id.
        mRemoteDir = mAppInfo.getCacheDir() + "/ttpsdk/nativeCampaign";
        mFileUtils = new PublishingSDKFileUtils();
        mStore = ServiceManager.instance().getGlobalData().getStore();

        mConfig = config;
        mIsLocalVideo = false;

        // Must run before the counters are read, because it sets mVideoId, which the storage keys
        // below depend on. It may also start a download.
        updateConfig(config);
        mLastSeen = mLocalStorage.getLong(PSDK_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN + "_" + mVideoId, 0);
        // Counters are stored as longs and narrowed to int here.
        mShows = (int) mLocalStorage.getLong(PSDK_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + mVideoId, 0);
        mClicks = (int) mLocalStorage.getLong(PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + mVideoId, 0);

    }

    public void updateConfig(JSONObject config) {
        mConfig = config;
        // Missing keys leave these fields null. A null videoUrl skips both the asset lookup and
        // the download, and a null trackingUrl makes buildLink return no link.
        mBundleId = config.optString("bundleId", null);
        mVideoUrl = config.optString("videoUrl", null);
        mTrackingUrl = config.optString("trackingUrl", null);
        mVideoId = config.optString("videoId", null);

        // A download starts only when no existing file is found, so an already cached .mp4 for
        // this video id is reused as is.
        if (!updateExistOnDisk()) {
            downloadVideo();
        }
    }

    /**
     * Treats videoUrl as an asset name first. A name that is not among the assets throws
     * IOException, which is logged and falls through to scanning the cache folder.
     */
    public boolean updateExistOnDisk() {
        AssetManager assetManager = mAppInfo.getActivity().getAssets();
        try {
            InputStream inputStream = mVideoUrl != null ? assetManager.open(mVideoUrl) : null;
            if (inputStream != null) {
                inputStream.close();
                mFilePathOnDisc = mVideoUrl;
                mIsLocalVideo = true;
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to get video from assets manager. exception - " + e.getMessage());
        }

        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        File[] fileList = fileUtils.listFiles(mRemoteDir + "/" + mVideoId);
        // The first .mp4 in the listing wins. This path returns true without touching
        // mIsLocalVideo.
        if (fileList != null && fileList.length > 0) {
            for (File f : fileList) {
                if (f.getName().endsWith(".mp4")) {
                    mFilePathOnDisc = f.getAbsolutePath();
                    return true;
                }
            }
        }
        // Returning false leaves mFilePathOnDisc as it was.
        return false;
    }

    public void downloadVideo() {
        // Network and unzip work run off the caller's thread. Until mFilePathOnDisc is set here,
        // showLocation refuses to play.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mVideoUrl != null) {
                    HttpConnector connector;
                    Uri uri = Uri.parse(mVideoUrl);
                    String videoZipFolderPath = mRemoteDir + "/" + mVideoId;
                    // The archive path handed to the unzipper is the folder plus the URL's last
                    // path segment. For example, a videoUrl ending in /clip.zip gives
                    // nativeCampaign/v1/clip.zip under the cache dir.
                    String videoZipFilePath = videoZipFolderPath + "/" + uri.getLastPathSegment();
                    // Clearing first means the .mp4 scan below sees only this download's contents,
                    // not leftovers from an earlier attempt.
                    mFileUtils.clearDir(videoZipFolderPath);
                    mFileUtils.makeDir(videoZipFolderPath);
                    connector = new HttpConnector();
                    if (connector.startDownload(mVideoUrl, videoZipFolderPath)) {

                        ZipDecompress zip = new ZipDecompress(videoZipFilePath, videoZipFolderPath);
                        if (zip.unzip()) {
                            // get the local video url
                            File[] files = mFileUtils.listFiles(videoZipFolderPath);
                            if (files != null && files.length > 0) {
                                // If several .mp4 files are present, the last one listed is kept.
                                // Other .zip files in the folder are deleted.
                                for (File f : files)
                                    if (f.getName().endsWith(".mp4")) {
                                        mFilePathOnDisc = f.getAbsolutePath();
                                    } else if (f.getName().endsWith(".zip")) {
                                        mFileUtils.removeFile(f.getAbsolutePath());
                                    }
                            }
                        } else {
                            Log.e(TAG, "downloadVideo: failed to unzip video zip");
                        }
                        // The archive is deleted whether or not unzipping succeeded.
                        mFileUtils.removeFile(videoZipFilePath);
                    } else {
                        Log.e(TAG, "downloadVideo: failed to download video file");
                    }
                }
            }
        });
        t.start();
    }

    public String getVideoId() {
        return mVideoId;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Refuses to play while already playing or while no file is known. On success it marks the
     * video as playing, increments and persists the display count, records the last-seen time, and
     * logs an Impression. The return value is the player's own show result.
     */
    public boolean showLocation(String location, float xPosition, float yPosition, float width, float height,
                                float angle, RelativeLayout containerView, ViewGroup mainLayout) {
        boolean retCode = false;

        if (mIsPlaying) {
            Log.e(TAG, "showLocation::show failed, video already shown");
        } else if (mFilePathOnDisc == null) {
            Log.e(TAG, "showLocation::show failed, video does not exists on disc");
        } else {
            mLocation = location;
            // A new player is created for every show, and it is released again in removeFromView.
            mPlayer = new NativeCampaignVideoPlayer(mAppInfo, containerView);

            retCode = mPlayer.show(xPosition, yPosition, width, height, angle, mFilePathOnDisc, mIsLocalVideo, new NativeCampaignVideoPlayerDelegate() {

                @Override
                public void onClicked() {
                    // The click count is persisted immediately, before the analytics event is sent
                    // and the store is opened with the link from buildLink.
                    ++mClicks;
                    mLocalStorage.setLong(PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + mVideoId, mClicks);
                    sendLogEvent(PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK);
                    AppLauncher launch = new AppLauncher();
                    launch.OpenAppImpl(mStore, mBundleId, buildLink(), mAppInfo.getActivity());
                }

                @Override
                public void removeFromView() {
                    mPlayer = null;
                    mLocation = null;
                    mIsPlaying = false;
                }
            }, mainLayout);

            if (retCode) {
                mIsPlaying = true;
                mShows++;
                // Converts milliseconds to whole seconds by integer division, e.g. 5,999 ms
                // becomes 5.
                mLastSeen = new DateTime().getMillis() / 1000;
                mLocalStorage.setLong(PSDK_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + mVideoId, mShows);
                mLocalStorage.setLong(PSDK_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN + "_" + mVideoId, mLastSeen);
                sendLogEvent(PSDK_NATIVE_CAMPAIGN_VIDEO_IMPRESSION);
            }
        }

        return retCode;
    }

    public void resume() {
        if (mPlayer != null) {
            mPlayer.resume();
        }
    }

    public boolean stop() {
        if (mPlayer != null) {
            // Close is logged only while the video is marked as playing. With no player, nothing
            // is logged and false is returned.
            if (mIsPlaying) {
                sendLogEvent(PSDK_NATIVE_CAMPAIGN_VIDEO_CLOSE);
            }
            return mPlayer.stop();
        } else {
            return false;
        }
    }

    public JSONObject serialize() {

        JSONObject retJson = null;

        try {
            // Works on a copy, so the counters and flags added below never leak into mConfig.
            retJson = new JSONObject(mConfig.toString());
            retJson.put(PSDK_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT, mClicks);
            retJson.put(PSDK_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT, mShows);
            retJson.put(PSDK_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN, mLastSeen);
            // isInstalled is true only when a bundle id is configured and that package is
            // installed.
            if (mBundleId != null && Utils.isPackageInstalled(mBundleId, mAppInfo.getActivity())) {
                retJson.put(PSDK_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, true);
            } else {
                retJson.put(PSDK_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, false);
            }
            // Reports whether a playable file path is currently known, either an asset or a cached
            // .mp4.
            retJson.put(PSDK_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK, (mFilePathOnDisc != null));

        } catch (JSONException e) {
            Log.e(TAG, "failed to create json object. exception - " + e.getMessage());
            retJson = null;
        }

        return retJson;
    }

    /**
     * Chooses query parameter names based on which service ServiceManager exposes, checking
     * getSingular before getAppsFlyer. Returns null when neither is present.
     */
    private String buildLink() {
        if (ServiceManager.instance().getSingular() != null) {
            return AddToLink("aifa", "pl", "cr");
        } else if (ServiceManager.instance().getAppsFlyer() != null) {
            return AddToLink("advertising_id", "af_adset", "af_ad");
        }
        return null;
    }

    /**
     * Appends up to three query parameters to mTrackingUrl, using "?" for the first and "&"
     * afterwards. For example, a base "T" with aifa "abc", location "lobby" and file
     * ".../v1/clip.mp4" gives "T?aifa=abc&pl=lobby&cr=clip".
     */
    private String AddToLink(String identifierNameField, String locationNameField, String adNameField) {
        String finalLink = mTrackingUrl;
        if (finalLink != null) {
            if (mAifa != null) {
                finalLink += (finalLink.contains("?") ? "&" : "?") + identifierNameField + "=" + mAifa;
            }
            if (mLocation != null) {
                finalLink += (finalLink.contains("?") ? "&" : "?") + locationNameField + "=" + mLocation;
            }
            if (mFilePathOnDisc != null) {
                String fileName;
                // The ad name is the text between the last "/" and the last ".". An asset path
                // without a slash, such as "clip.mp4", yields "clip" from its start.
                int begin = mFilePathOnDisc.lastIndexOf("/");
                if (begin < 0) {
                    fileName = mFilePathOnDisc.substring(0, mFilePathOnDisc.lastIndexOf("."));
                } else {
                    fileName = mFilePathOnDisc.substring(begin + 1, mFilePathOnDisc.lastIndexOf("."));
                }
                finalLink += (finalLink.contains("?") ? "&" : "?") + adNameField + "=" + fileName;
            }
        }
        return finalLink;
    }

    /**
     * Builds a uiInteraction event whose UIName is the file name without its extension. Close ends
     * the event through endLogEvent, while other actions are logged once. Impression additionally
     * logs a second event with UIAction Close and the fourth argument set to true.
     */
    public void sendLogEvent(String action) {

        // Every caller reaches this only after showLocation has found a file, so mFilePathOnDisc
        // is non-null here.
        Uri uriFilePathOnDisc = Uri.parse(mFilePathOnDisc);
        String filePathOnDiscString = uriFilePathOnDisc.getLastPathSegment();

        try {
            JSONObject addedEvent = new JSONObject();
            addedEvent.put("UIAction", action);
            addedEvent.put("UILocation", mLocation);
            addedEvent.put("UIName", filePathOnDiscString.substring(0, filePathOnDiscString.lastIndexOf('.')));
            addedEvent.put("UIType", "Native");
            addedEvent.put("platform", "ANDROID");


            if (action.equals(PSDK_NATIVE_CAMPAIGN_VIDEO_CLOSE)) {
                ServiceManager.instance().getAnalytics().endLogEvent("uiInteraction", addedEvent);
            } else {
                ServiceManager.instance().getAnalytics().logEvent(6, "uiInteraction", addedEvent, false, true);

                if (action.equals(PSDK_NATIVE_CAMPAIGN_VIDEO_IMPRESSION)) {
                    addedEvent.put("UIAction", PSDK_NATIVE_CAMPAIGN_VIDEO_CLOSE);
                    ServiceManager.instance().getAnalytics().logEvent(6, "uiInteraction", addedEvent, true, true);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to create params json. exception - " + e.getMessage());
        }
    }


}
