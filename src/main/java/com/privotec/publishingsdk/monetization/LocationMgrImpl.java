/*
 * Maps each named ad location to one source and relays every source's reports to the game's
 * delegate. A source is either an interstitial provider built by reflection from the config's
 * "providers" section or the single shared promotion page. The manager acts as delegate for all
 * its sources: a report without a location is named after the locations the caller serves (for
 * loads) or the one it is showing (for shows, clicks and closes). Build it, call start() to
 * request the first ads, then query and show by location.
 */
package com.privotec.publishingsdk.monetization;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageChartboost;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LocationMgrImpl implements LocationInternalDelegate {
    private static final String TAG = LocationMgrImpl.class.getSimpleName();
    private static final String PROMOTION_PAGE_SOURCE = "promotionPage";

    private final PublishingSDKAppInfo mAppInfo;
    private final LocationInternalDelegate mGameDelegate;
    /**
     * Several locations may map to the same source object; lookups by source compare identity.
     */
    private final Map<String, Object> mLocationSources = new HashMap<String, Object>();
    private final List<InterstitialsAdsProviders> mProviders = new ArrayList<InterstitialsAdsProviders>();
    /**
     * Providers that hold an ad now: added on a location-less load report, removed on failure or
     * when show spends the ad.
     */
    private final Set<Object> mLoadedProviders = new HashSet<Object>();
    /**
     * Holds one location per source, recorded by show so that later location-less reports can be
     * named.
     */
    private final Map<Object, String> mShownLocations = new HashMap<Object, String>();
    private PromotionPageChartboost mPromotionPage;

    // the providers are made before any SDK starts, so each registers with its SDK; start() requests their ads
    public LocationMgrImpl(PublishingSDKAppInfo appInfo, JSONObject config, LocationInternalDelegate gameDelegate) {
        mAppInfo = appInfo;
        mGameDelegate = gameDelegate;

        Map<String, Object> sources = new HashMap<String, Object>();
        // Each provider entry gives a class name, an ad key and an attributes object; an entry
        // whose class cannot be built is skipped and stays unknown as a source.
        JSONObject providers = section(config, "providers");
        Iterator<String> names = providers.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject provider = section(providers, name);
            InterstitialsAdsProviders created = createProvider(provider.optString("class"), provider.optString("adKey"),
                    section(provider, "attributes"));
            if (created != null) {
                mProviders.add(created);
                sources.put(name, created);
            }
        }

        JSONObject locations = section(config, "locations");
        Iterator<String> it = locations.keys();
        while (it.hasNext()) {
            String location = it.next();
            String sourceName = locations.optString(location);
            // The first location that names promotionPage builds the page from an optional
            // promotionPage config and a Chartboost source; any later such location shares it.
            if (PROMOTION_PAGE_SOURCE.equals(sourceName) && mPromotionPage == null) {
                JSONObject pageConfig = config.optJSONObject(PROMOTION_PAGE_SOURCE);
                mPromotionPage = new PromotionPageChartboost(appInfo,
                        pageConfig != null ? new PromotionPageImpl(appInfo, pageConfig) : null,
                        new ChartboostImpl(appInfo, section(config, "chartboost")), this);
                sources.put(PROMOTION_PAGE_SOURCE, mPromotionPage);
            }
            // Source names resolve to provider names or promotionPage; an unknown name is logged
            // and its location left unmapped, so that location is never ready.
            Object source = sources.get(sourceName);
            if (source == null) {
                Log.e(TAG, "location " + location + " names the unknown source " + sourceName);
            } else {
                mLocationSources.put(location, source);
            }
        }

        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onDestroy() {
                // the SDKs outlive the game's activity: their later reports concern no location
                mLocationSources.clear();
                mShownLocations.clear();
            }
        });
    }

    /**
     * The class needs a constructor taking (Activity, String, LocationInternalDelegate,
     * JSONObject); this manager is passed as the delegate, so the provider reports here. Any
     * reflective failure, including an exception thrown by the constructor, is logged and gives
     * null.
     */
    private InterstitialsAdsProviders createProvider(String className, String adKey, JSONObject attributes) {
        try {
            Constructor<?> constructor = Class.forName(className)
                    .getDeclaredConstructor(Activity.class, String.class, LocationInternalDelegate.class, JSONObject.class);
            // some providers (Vungle, IronSource) are made only this way: their constructors are private
            constructor.setAccessible(true);
            return (InterstitialsAdsProviders) constructor.newInstance(mAppInfo.getActivity(), adKey, this, attributes);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "failed to create the interstitials provider " + className + " - " + e);
            return null;
        }
    }

    /**
     * Requests an ad from every provider, then requests every promotion page location.
     */
    public void start() {
        for (InterstitialsAdsProviders provider : mProviders) {
            cache(provider);
        }
        if (mPromotionPage != null) {
            cache(mPromotionPage);
        }
    }

    /**
     * For the page, readiness is checked per location; for a provider, it is whether a load report
     * arrived since its last show or failure. An unknown location gives false.
     */
    public boolean isLocationReady(String location) {
        Object source = mLocationSources.get(location);
        if (source != null && source == mPromotionPage) {
            return mPromotionPage.isLocationReady(location);
        }
        return mLoadedProviders.contains(source);
    }

    public boolean show(String location) {
        Object source = mLocationSources.get(location);
        if (source == null) {
            Log.e(TAG, "show: unknown location " + location);
            return false;
        }
        // The location is recorded before showing so that reports raised during show can already
        // be named; the record is undone below if nothing was shown.
        mShownLocations.put(source, location);
        // A provider is shown only while it holds an ad, and removing it from the loaded set
        // spends that ad, so a second show before the next load report returns false.
        if (source == mPromotionPage) {
            if (mPromotionPage.show(location)) {
                return true;
            }
        } else if (mLoadedProviders.remove(source)) {
            ((InterstitialsAdsProviders) source).show();
            return true;
        }
        Log.v(TAG, "show: nothing ready for " + location);
        mShownLocations.remove(source);
        return false;
    }

    /**
     * Stops every provider's ads and turns the promotion page off through enable(false).
     */
    public void stopAds() {
        for (InterstitialsAdsProviders provider : mProviders) {
            provider.stopAds();
        }
        if (mPromotionPage != null) {
            mPromotionPage.enable(false);
        }
    }

    /**
     * The page is asked once for each of its locations; a provider gets one cacheAd call for all
     * its locations, and a false result is only logged.
     */
    private void cache(Object source) {
        if (source == mPromotionPage) {
            for (String location : locationsOf(source)) {
                mPromotionPage.setLocation(location);
            }
        } else if (!((InterstitialsAdsProviders) source).cacheAd()) {
            Log.v(TAG, ((InterstitialsAdsProviders) source).getName() + " requests no ad");
        }
    }

    private List<String> locationsOf(Object source) {
        List<String> locations = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : mLocationSources.entrySet()) {
            if (entry.getValue() == source) {
                locations.add(entry.getKey());
            }
        }
        return locations;
    }

    // the providers report no location: theirs are the locations they serve, or the one shown

    @Override
    public void onLocationLoaded(String location, Object caller) {
        // A report that names its location passes through unchanged and leaves the loaded set
        // alone.
        if (location != null) {
            mGameDelegate.onLocationLoaded(location, caller);
            return;
        }
        // A location-less report marks the provider as holding an ad and is repeated for every
        // location it serves; once onDestroy has cleared the map, it reaches none.
        mLoadedProviders.add(caller);
        for (String served : locationsOf(caller)) {
            mGameDelegate.onLocationLoaded(served, caller);
        }
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        if (location != null) {
            mGameDelegate.onLocationFailed(location, error, caller);
            return;
        }
        // Clearing the mark leaves each served location not ready until the next load report.
        mLoadedProviders.remove(caller);
        for (String served : locationsOf(caller)) {
            mGameDelegate.onLocationFailed(served, error, caller);
        }
    }

    @Override
    public void onShown(String location, Object caller) {
        String shown = shownLocation(location, caller);
        if (shown != null) {
            mGameDelegate.onShown(shown, caller);
        }
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        String shown = shownLocation(location, caller);
        // The record is dropped only after shownLocation has read it, so the report still carries
        // a name; a new ad is then requested for the next show.
        mShownLocations.remove(caller);
        if (shown != null) {
            mGameDelegate.onShowFailed(shown, caller);
            cache(caller);
        }
    }

    @Override
    public void onClosed(String location, Object caller) {
        String shown = shownLocation(location, caller);
        // Same order as onShowFailed: name the report, drop the record, report, then request the
        // next ad.
        mShownLocations.remove(caller);
        if (shown != null) {
            mGameDelegate.onClosed(shown, caller);
            cache(caller);
        }
    }

    @Override
    public void onClicked(String location, Object caller) {
        String shown = shownLocation(location, caller);
        if (shown != null) {
            mGameDelegate.onClicked(shown, caller);
        }
    }

    // null when the caller shows nothing of this service
    private String shownLocation(String location, Object caller) {
        String shown = location != null ? location : mShownLocations.get(caller);
        if (shown == null) {
            Log.v(TAG, "a report of " + caller + " about no location shown by this service, ignored");
        }
        return shown;
    }

    /**
     * A missing or non-object section reads as an empty object, so loops over it run zero times.
     */
    private static JSONObject section(JSONObject config, String name) {
        JSONObject section = config.optJSONObject(name);
        return section != null ? section : new JSONObject();
    }
}
