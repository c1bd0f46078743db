/*
 * Holds one placement area's geometry, read from a configuration object, along with a report count
 * and a last-seen time. The constructor reads the name, position, size and tilt through a
 * ConfigurationFetcherHelper, passing -1 as the second argument of each numeric read. It then
 * restores the last-seen value from local storage under a key built from the name. setLastSeen
 * writes back to that same key, and serialize returns a copy of the config with the report count
 * and any known last-seen value added.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignLocation {

    /**
     * Used both as the storage key prefix and as the JSON key in serialize. The full storage key
     * is this prefix, an underscore and the location name, e.g. "lastSeen_lobby" for a location
     * named lobby.
     */
    private static final String PSDK_NATIVE_CAMPAIGN_LOCATION_LAST_SEEN = "lastSeen";

    private final String mName;
    private final JSONObject mConfig;
    private final float mXposition;
    private final float mYposition;
    private final float mWidth;
    private final float mHeight;
    private final int mAngle;
    private final LocalStorage mLocalStorage;
    private long mLastSeen;
    /**
     * Starts at 0 for every new instance and is never persisted; only setReports changes it.
     */
    private int mReports;
    private String mCurrentVideoIdPlaying;

    /**
     * constructor - instantiate the location object
     *
     * @param appInfo - PublishingSDKAppInfo object
     * @param config  - configuration dictionary
     */
    public NativeCampaignLocation(PublishingSDKAppInfo appInfo, JSONObject config) {
        mLocalStorage = new LocalStorage(appInfo.getActivity());
        mConfig = config;
        mReports = 0;
        ConfigurationFetcherHelper fetcher = new ConfigurationFetcherHelper(config, null, null);
        mName = fetcher.getString("name");
        mXposition = fetcher.getFloat("positionX", -1);
        mYposition = fetcher.getFloat("positionY", -1);
        mWidth = fetcher.getFloat("sizeW", -1);
        mHeight = fetcher.getFloat("sizeH", -1);
        mAngle = fetcher.getInt("tilt", -1);
        // Must run after mName is assigned, because the key embeds the name; -1 is the value used
        // when storage holds nothing for that key.
        mLastSeen = mLocalStorage.getLong(PSDK_NATIVE_CAMPAIGN_LOCATION_LAST_SEEN + "_" + mName, -1);
    }

    public String getName() {
        return mName;
    }

    public String getCurrentVideoIdPlaying() {
        return mCurrentVideoIdPlaying;
    }

    public void setCurrentVideoIdPlaying(String currentVideoIdPlaying) {
        this.mCurrentVideoIdPlaying = currentVideoIdPlaying;
    }

    public void setLastSeen(long date) {
        mLastSeen = date;
        // Persists under the same key the constructor reads, so a later instance with the same
        // name restores this value.
        mLocalStorage.setLong(PSDK_NATIVE_CAMPAIGN_LOCATION_LAST_SEEN + "_" + mName, date);
    }

    public float getXposition() {
        return mXposition;
    }

    public float getYposition() {
        return mYposition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public int getAngle() {
        return mAngle;
    }

    public int getReports() {
        return mReports;
    }

    public void setReports(int reports) {
        this.mReports = reports;
    }

    /**
     * @return dictionary the describe the location in a json format
     */
    public JSONObject serialize() {

        JSONObject jsonConfig = null;

        try {
            // Round-tripping through toString builds a separate JSONObject, so the puts below
            // leave mConfig untouched.
            jsonConfig = new JSONObject(mConfig.toString());
            jsonConfig.put("reports", mReports);
            // A location whose last-seen value was never stored keeps -1 from the constructor and
            // is serialized without the lastSeen field.
            if (mLastSeen != -1) {
                jsonConfig.put(PSDK_NATIVE_CAMPAIGN_LOCATION_LAST_SEEN, mLastSeen);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            // On a JSON error the caller gets null instead of a partially filled object.
            jsonConfig = null;
        }
        return jsonConfig;
    }
}
