/*
 * Native campaign service tying configuration, per-location state, JavacriptManager and
 * NativeCampaignVideoMgr together. It registers for lifecycle events and is the configuration
 * fetcher's delegate. On each fetch, initialize either rebuilds the location map and passes the
 * script URL and content list on, or, when disabled, clears the locations and stops video.
 * showLocation asks the script which video to play, using a JSON snapshot of configuration,
 * locations, content and session data, then plays it with geometry overridden by the location;
 * hideLocation stops it. The location map is guarded by this object's lock.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.NativeCampaign;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, NativeCampaign {

	protected static final String TAG = NativeCampaignImpl.class.getSimpleName();

	private static final String PSDK_NATIVE_CAMPAIGN_JAVASCRIPT = "javascriptUrl"; 
	private static final String PSDK_NATIVE_CAMPAIGN_CONTENT = "content"; 
	private static final String PSDK_NATIVE_CAMPAIGN_LOCATIONS = "locations"; 
	private static final String PSDK_NATIVE_CAMPAIGN_ENABLED = "enable"; 
	private static final String PSDK_NATIVE_CAMPAIGN_SESSION_NUMBER = "sessionNumber";
	private static final String PSDK_NATIVE_CAMPAIGN_SESSION_TIME = "sessionTime";
	private static final String PSDK_NATIVE_CAMPAIGN_GLOBAL_TIME = "globalTime";
	private static final String PSDK_NATIVE_CAMPAIGN_LEVEL = "level";
	
	private static final String PSDK_NATIVE_CAMPAIGN_LOCATION_NAME = "locationName";
	
	protected final PublishingSDKAppInfo mAppInfo;
	protected final JavacriptManager mJsMgr;
	protected final NativeCampaignVideoMgr mVideoMgr;
	protected final Map<String,NativeCampaignLocation> mLocations;
	/**
	 * Boxed flag set at construction and again on every initialize; the checks in showLocation and
	 * onResume unbox it.
	 */
	protected Boolean enabled;

	protected final ConfigurationFetcherHelper mConfigurationFetcherHelper;
	
	public NativeCampaignImpl(JSONObject config, AppLifeCycleMgr appLifeCycleMgr, PublishingSDKAppInfo appInfo, ViewGroup layout) {
		// for calling onResume
		appLifeCycleMgr.register(this);

		mAppInfo = appInfo;
		mJsMgr = new JavacriptManager(appInfo);
		mVideoMgr = new NativeCampaignVideoMgr(appInfo, layout);
		// A plain HashMap, so every read and write below happens inside synchronized(this).
		mLocations = new HashMap<String,NativeCampaignLocation>();
		
		mConfigurationFetcherHelper = new ConfigurationFetcherHelper(config, "nativeCampaign", this);
		// Read at construction so calls made before the first fetch already respect the flag,
		// which defaults to true when the key is absent.
		enabled = mConfigurationFetcherHelper.getBool(PSDK_NATIVE_CAMPAIGN_ENABLED, true);
	}
	
	/*
	 * 
	 * NativeCampaign interface
	 * 
	 */	
	@Override
	public boolean showLocation(String locationName, float x, float y, float width, float height, float angle) {

		// Each guard logs and returns false before any location state changes.
		if(!enabled)
		{
			Log.e(TAG, "NativeCampaignImpl::showLocation - service is disabled due to configuration");
			return false;
		}
		if(mJsMgr.getJsCode() == null)
		{
			Log.e(TAG, "NativeCampaignImpl::showLocation - missing JS code, will not show");
			return false;
		}

		NativeCampaignLocation ld;
		synchronized(this)
		{
			ld = mLocations.get(locationName);
		}
		
		if(ld == null)
		{
			Log.e(TAG, "NativeCampaignImpl::showLocation - location " + locationName + " is not configured");
			return false;
		}

		// A location that still holds a video id counts as showing until hideLocation clears it.
		if (ld.getCurrentVideoIdPlaying() != null)
		{
			Log.e(TAG, "NativeCampaignImpl::showLocation - location is already shown");
			return false;
		}
		
		// The counter rises before the script is asked, so it counts attempts, including ones
		// where no video is returned or playback fails.
		ld.setReports(ld.getReports() + 1);
		// serialize returns null on a JSON error, and getVideoId then returns null, so that case
		// ends at the check below.
		String videoId = mJsMgr.getVideoId(serialize(locationName));
		if(null == videoId)
		{
			Log.e(TAG, "NativeCampaignImpl::showLocation - JS code did not return video");
			return false;
		}

		float ldX = x;
		float ldY = y;
		// A value of -1 in the location means the caller's argument is kept. Example: location x =
		// -1, y = 100, caller (10, 20) gives (10, 100).
		if(ld.getXposition() != -1)
			ldX = ld.getXposition();
		if(ld.getYposition() != -1)
			ldY = ld.getYposition();
		
		float ldWidth = width;
		float ldHeight = height;
		if(ld.getWidth() != -1)
			ldWidth = ld.getWidth();
		if(ld.getHeight() != -1)
			ldHeight = ld.getHeight();
		
		float ldAngle = angle;
		if(ld.getAngle() != -1)
			ldAngle = ld.getAngle();
		
		
		Boolean ret = mVideoMgr.showLocation(locationName, videoId, ldX, ldY, ldWidth, ldHeight, ldAngle);
		// Last-seen time and the playing id are recorded only when the video manager reports
		// success.
		if (ret){
			ld.setLastSeen(new DateTime().getMillis());
			ld.setCurrentVideoIdPlaying(videoId);
		}
		return ret;
	}

	@Override
	public boolean hideLocation(String locationName)
	{
		boolean ret = false;
		if (mVideoMgr == null)
			return ret;
		
		String videoId = null;
		NativeCampaignLocation ld;
		synchronized(this)
		{
			ld = mLocations.get(locationName);
		}
		
		if(ld != null)
		{
			videoId = ld.getCurrentVideoIdPlaying();
			// The id is cleared before stopping, so the location becomes showable again whatever
			// stopWithId returns. An unknown name returns false.
			ld.setCurrentVideoIdPlaying(null);

			ret = mVideoMgr.stopWithId(videoId);
		}
		return ret;	
	}
	
	public void initialize(){

		// Re-read on every fetch, so a new configuration can switch the service on or off at
		// runtime.
		enabled = mConfigurationFetcherHelper.getBool(PSDK_NATIVE_CAMPAIGN_ENABLED, true);
		if (enabled)
		{
			updateLocations();
			mJsMgr.setUrl(mConfigurationFetcherHelper.getString(PSDK_NATIVE_CAMPAIGN_JAVASCRIPT));
			mVideoMgr.setConfig(mConfigurationFetcherHelper.getJSONArray(PSDK_NATIVE_CAMPAIGN_CONTENT));
		}
		else
		{
			synchronized(this)
			{
				mLocations.clear();
			}
			mVideoMgr.stop();
		}
	}
	
	public void updateLocations()
	{
		JSONArray locationsJSON = mConfigurationFetcherHelper.getJSONArray(PSDK_NATIVE_CAMPAIGN_LOCATIONS);
		if(locationsJSON == null)
		{
			Log.e(TAG, "NativeCampaignImpl::updateLocations - no locations found locally or remotely");
			return;
		}

		synchronized (this) {
			// The old map is copied so that locations still present by name keep their playing
			// video id and report count, while locations dropped from the configuration lose them.
			// Entries that are not objects or lack "name" are skipped; with duplicate names the
			// later entry wins.
			HashMap<String, NativeCampaignLocation> previousLocations = new HashMap<String, NativeCampaignLocation>(mLocations);
			mLocations.clear();

			for (int i = 0; i < locationsJSON.length(); i++) {
				JSONObject locationJSON;
				try {
					Object objLocationJSON = locationsJSON.get(i);
					if (objLocationJSON != null && objLocationJSON instanceof JSONObject) {
						locationJSON = (JSONObject) objLocationJSON;
						String locationName = locationJSON.getString("name");
						NativeCampaignLocation ld = new NativeCampaignLocation(mAppInfo, locationJSON);
						NativeCampaignLocation oldLd = previousLocations.get(locationName);
						if (oldLd != null) {
							ld.setCurrentVideoIdPlaying(oldLd.getCurrentVideoIdPlaying());
							ld.setReports(oldLd.getReports());
						}
						mLocations.put(locationName, ld);
					}
				} catch (JSONException e) {
					Log.e(TAG, "failed to parse locations json. exception - " + e.getMessage());
				}
			}
		}
	}
	
	protected JSONObject serialize(String locationName){
		JSONObject result;
        try {
            result = mConfigurationFetcherHelper.getJSONObject();
            result.put(PSDK_NATIVE_CAMPAIGN_LOCATIONS, serializeLocations());
        	result.put(PSDK_NATIVE_CAMPAIGN_CONTENT, mVideoMgr.serialize());
            result.put(PSDK_NATIVE_CAMPAIGN_LOCATION_NAME, locationName);
            
            result.put(PSDK_NATIVE_CAMPAIGN_SESSION_NUMBER, ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
            // Both times are converted from milliseconds to whole seconds: 125400 ms becomes 125.
            result.put(PSDK_NATIVE_CAMPAIGN_SESSION_TIME, (int)(ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime()/1000));
            result.put(PSDK_NATIVE_CAMPAIGN_GLOBAL_TIME, (int)(ServiceManager.instance().getPsdkTimeManager().getTotalGameTime()/1000));
            
            result.put(PSDK_NATIVE_CAMPAIGN_LEVEL, ServiceManager.instance().getGlobalData().getLevel());
        } catch (JSONException e) {
            Log.e(TAG, "failed to serialize info. exception - " + e.getMessage());
            return null;
        }
        return result;
	}
	
	protected JSONArray serializeLocations()
	{
		JSONArray locationsArray = new JSONArray();

		synchronized (this) {
            if (mLocations != null) {
                Iterator<NativeCampaignLocation> iter = mLocations.values().iterator();
                while (iter.hasNext()) {
                    NativeCampaignLocation ld = iter.next();
                    locationsArray.put(ld.serialize());
                }
            }
		}
		
		return locationsArray;
	}
	
	@Override
	public void onResume(AppLifeCycleResumeState resumeState, Object destination) {
		if (enabled == true){
			mVideoMgr.onResume();
		}
	}

	@Override
	public void onConfigurationFetched(boolean didFetchSucceed) {
		// Runs whether or not the fetch succeeded; didFetchSucceed is not consulted.
		initialize();	
	}

	@Override
	public void onConnectivityChanged() {
		
	}
}
