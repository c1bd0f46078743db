/*
 * Process-wide singleton that builds and owns the SDK's services from one JSON configuration.
 * setup always creates the core pieces, then builds each optional service only when its config key
 * is present; absent ones stay null. The getters return whatever setup made. Consent-bound
 * services start together in startConsentServices, right away if consent is already held or else
 * when the consent manager reports a valid status. That start happens once per setup and ends with
 * onPSDKReady. Until then analytics goes to AnalyticsFake, which drops events. setup ends by
 * starting the remote configuration download.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.psdkanalytics.AnalyticsImpl;
import com.privotec.publishingsdk.CrossDevicePersistency.CrossDevicePersistencyImpl;
import com.privotec.publishingsdk.adsproviders.inmobi.InMobiInitializer;
import com.privotec.publishingsdk.banners.BannersImpl;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.LocationMgrImpl;
import com.privotec.publishingsdk.psdknativecampaign.NativeCampaignImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.RewardedAdsImpl;
import com.privotec.publishingsdk.rewardedads.VungleBridge;
import com.privotec.publishingsdk.services.Analytics;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.JSExecutor;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;
import com.privotec.publishingsdk.youtube.YouTubeWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceManager {
    private static final String TAG = ServiceManager.class.getSimpleName();
    /**
     * Created lazily by instance and never cleared; a second setup call replaces the services it
     * holds.
     */
    private static ServiceManager sInstance;

    /**
     * Analytics that logs and drops every event. getAnalytics returns it until the consent
     * services start Flurry, and always when no analytics section is configured.
     */
    public static class AnalyticsFake implements Analytics {
        @Override
        public void logEvent(long eventType, String eventName, JSONObject params, boolean timed) {
            logEvent(eventType, eventName, params, timed, false);
        }

        @Override
        public void logEvent(long eventType, String eventName, JSONObject params, boolean timed, boolean includeEventType) {
            Log.v(TAG, "analytics not started, dropping event " + eventName);
        }

        @Override
        public void endLogEvent(String eventName, JSONObject params) {
            Log.v(TAG, "analytics not started, dropping end of event " + eventName);
        }
    }

    private PublishingSDKAppInfo mAppInfo;
    private AppLifeCycleMgr mAppLifeCycleMgr;
    private PsdkTimeManager mPsdkTimeManager;
    private GlobalData mGlobalData;
    private ConfigurationFetcher mConfigurationFetcher;
    private JSExecutor mJSExecutor;
    /**
     * Replaced by mAnalyticsImpl only in startConsentServices.
     */
    private Analytics mAnalytics = new AnalyticsFake();
    /**
     * Null when the config has no "analytics" key; getAnalyticsExt then returns null.
     */
    private AnalyticsImpl mAnalyticsImpl;
    private ConsentManager mConsentManager;
    private ConsentInstructor mConsentInstructor;
    private StartupDelegate mStartupDelegate;
    private CrossDevicePersistencyImpl mCrossDevicePersistency;
    private NativeCampaignImpl mNativeCampaign;
    private RewardedAdsImpl mRewardedAds;
    private LocationMgrImpl mLocationMgr;
    private BannersImpl mBanners;
    private YouTubeWebView mYouTubeWebView;
    private String mInMobiAccountId;
    private JSONObject mSingular;
    private JSONObject mAppsFlyer;

    /**
     * Synchronized so two threads making the first call can't create two instances.
     */
    public static synchronized ServiceManager instance() {
        if (sInstance == null) {
            sInstance = new ServiceManager();
        }
        return sInstance;
    }

    public void setup(Activity activity, JSONObject config, ViewGroup layout, StartupDelegate startupDelegate,
                      CrossDevicePersistencyDelegate crossDevicePersistencyDelegate, AdsProviderDelegate rewardedAdsDelegate,
                      LocationInternalDelegate locationsDelegate, AdsProvidersDelegate bannersDelegate,
                      YouTubeWebViewDelegate youTubeDelegate) {
        // config must not be null, though any of its sections may be missing. Order matters here:
        // the lifecycle manager exists before the time manager registers with it and before the
        // services that take it are built.
        mAppInfo = new PublishingSDKAppInfo(activity);
        mStartupDelegate = startupDelegate;
        // Reset so that a repeated setup drops events again until the services restart with the
        // new lifecycle manager.
        mAnalytics = new AnalyticsFake();
        mAppLifeCycleMgr = new AppLifeCycleMgr(activity);
        mPsdkTimeManager = new PsdkTimeManager(activity);
        // Registering lets the time manager get pause and resume callbacks and save play time.
        mAppLifeCycleMgr.register(mPsdkTimeManager);
        // The rewarded-ads flag is true only when a provider entry names the VungleBridge class.
        mGlobalData = new GlobalData(config.optJSONObject("global"), startsVungle(config.optJSONObject("rewardedAds")));
        JSONObject fetcherConfig = config.optJSONObject("configurationFetcher");
        // Without a "configurationFetcher" section or its "url", the fetcher gets null and reports
        // null to its helpers.
        mConfigurationFetcher = new ConfigurationFetcher(activity, fetcherConfig != null ? fetcherConfig.optString("url", null) : null);
        mJSExecutor = new JSExecutor();

        // A missing "consent" section becomes an empty object, so the reads below fall back to
        // their defaults.
        JSONObject consentConfig = section(config, "consent");
        mConsentManager = new ConsentManager(mAppInfo, consentConfig.optString("serverDomain", null), startupDelegate,
                consentConfig.optBoolean("noAdsPurchased", false), consentConfig);
        mConsentInstructor = new ConsentInstructor(mConsentManager, activity);

        // Each optional service is built only when its key is present and stays null otherwise, so
        // callers of the matching getters must check for null.
        mAnalyticsImpl = config.has("analytics") ? new AnalyticsImpl(activity, config.optJSONObject("analytics")) : null;
        mCrossDevicePersistency = config.has("crossDevicePersistency") ? new CrossDevicePersistencyImpl(mAppInfo, mAppLifeCycleMgr,
                crossDevicePersistencyDelegate, config.optJSONObject("crossDevicePersistency")) : null;
        mNativeCampaign = config.has("nativeCampaign")
                ? new NativeCampaignImpl(config.optJSONObject("nativeCampaign"), mAppLifeCycleMgr, mAppInfo, layout) : null;
        mRewardedAds = config.has("rewardedAds")
                ? new RewardedAdsImpl(activity, config.optJSONObject("rewardedAds"), rewardedAdsDelegate) : null;
        mLocationMgr = config.has("locations")
                ? new LocationMgrImpl(mAppInfo, config.optJSONObject("locations"), locationsDelegate) : null;
        mBanners = config.has("banners")
                ? new BannersImpl(activity, config.optJSONObject("banners"), layout, bannersDelegate) : null;
        mYouTubeWebView = config.has("youtube")
                ? new YouTubeWebView(mAppInfo, config.optJSONObject("youtube"), youTubeDelegate) : null;
        JSONObject inMobiConfig = config.optJSONObject("inmobi");
        // InMobi is initialised later, and only when an "accountId" is set.
        mInMobiAccountId = inMobiConfig != null ? inMobiConfig.optString("accountId", null) : null;
        mSingular = config.optJSONObject("singular");
        mAppsFlyer = config.optJSONObject("appsFlyer");

        // The listener is added before hasConsent is checked, so consent arriving in between is
        // not missed. If both paths fire, the flag check on the UI thread still starts the
        // services once.
        mConsentManager.addListener(new ConsentManager.ConsentListener() {
            @Override
            public void onReceivedValidConsentStatus() {
                startConsentServices();
            }
        });
        if (mConsentManager.hasConsent()) {
            startConsentServices();
        }
        // Started last, after services built above may have registered their helpers; helpers that
        // register later still get the result.
        mConfigurationFetcher.fetch();
    }

    private void startConsentServices() {
        // Posted to the UI thread because some services build views here, such as the banner. Runs
        // on that one thread also execute one at a time, so the flag check below cannot race.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the flag is set, later consent updates restart nothing.
                if (mAppLifeCycleMgr.mOnPSDKReadySent) {
                    return;
                }
                Log.v(TAG, "consent is valid (" + mConsentManager.getConsentMode() + "), starting the services that read it");
                if (mAnalyticsImpl != null) {
                    mAnalyticsImpl.start();
                    // Switched only after start, so events logged from here on reach a running
                    // Flurry session.
                    mAnalytics = mAnalyticsImpl;
                }
                if (mInMobiAccountId != null) {
                    InMobiInitializer.instance().init(mAppInfo.getActivity(), mInMobiAccountId);
                }
                if (mRewardedAds != null) {
                    mRewardedAds.start();
                }
                if (mLocationMgr != null) {
                    mLocationMgr.start();
                }
                if (mBanners != null) {
                    mBanners.start();
                }
                mAppLifeCycleMgr.mOnPSDKReadySent = true;
                if (mStartupDelegate != null) {
                    mStartupDelegate.onPSDKReady();
                }
            }
        });
    }

    // the rewarded ads' Vungle bridge starts Vungle; without it the Vungle interstitials do
    private static boolean startsVungle(JSONObject rewardedAdsConfig) {
        // A missing config or "providers" array gives false, and entries that are not objects are
        // skipped. A match needs the exact fully qualified class name.
        JSONArray providers = rewardedAdsConfig != null ? rewardedAdsConfig.optJSONArray("providers") : null;
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject provider = providers.optJSONObject(i);
            if (provider != null && VungleBridge.class.getName().equals(provider.optString("class"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty object for a missing or non-object section, so callers can read options
     * with defaults.
     */
    private static JSONObject section(JSONObject config, String name) {
        JSONObject section = config.optJSONObject(name);
        return section != null ? section : new JSONObject();
    }

    public AppLifeCycleMgr getAppLifeCycleMgr() {
        return mAppLifeCycleMgr;
    }

    public PsdkTimeManager getPsdkTimeManager() {
        return mPsdkTimeManager;
    }

    public GlobalData getGlobalData() {
        return mGlobalData;
    }

    public ConfigurationFetcher getConfigurationFetcher() {
        return mConfigurationFetcher;
    }

    public JSExecutor getJSExecutor() {
        return mJSExecutor;
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }

    /**
     * Null when no analytics section was configured, even after the services start.
     */
    public AnalyticsExt getAnalyticsExt() {
        return mAnalyticsImpl;
    }

    public ConsentManager getConsentManager() {
        return mConsentManager;
    }

    public ConsentInstructor getConsentInstructor() {
        return mConsentInstructor;
    }

    public CrossDevicePersistencyImpl getCrossDevicePersistency() {
        return mCrossDevicePersistency;
    }

    public NativeCampaignImpl getNativeCampaign() {
        return mNativeCampaign;
    }

    public RewardedAdsImpl getRewardedAds() {
        return mRewardedAds;
    }

    public LocationMgrImpl getLocationMgr() {
        return mLocationMgr;
    }

    public BannersImpl getBanners() {
        return mBanners;
    }

    public YouTubeWebView getYouTubeWebView() {
        return mYouTubeWebView;
    }

    /**
     * Returns the raw "singular" JSON section as an Object, or null when absent.
     */
    public Object getSingular() {
        return mSingular;
    }

    public Object getAppsFlyer() {
        return mAppsFlyer;
    }
}
