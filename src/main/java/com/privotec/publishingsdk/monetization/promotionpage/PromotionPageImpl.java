/*
 * Shows downloaded promotion pages in a web view, one page per location. The config's "pages"
 * object maps locations to page URLs. setLocation downloads a location's page on a worker thread
 * into the cache folder; back on the UI thread it records the file and reports loaded or failed to
 * the delegate given by setAltDelegate. show opens the recorded file in a fresh page view and
 * relays its click and close events, and a life cycle hook lets the back button close a displayed
 * page.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.TTFormWebView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PromotionPageImpl extends Source {
    private static final String TAG = PromotionPageImpl.class.getSimpleName();
    private static final String PAGES_FOLDER = "promotionPage";

    /**
     * Maps each location to its page URL; filled once in the constructor.
     */
    private final Map<String, String> mPageUrls = new HashMap<String, String>();
    /**
     * Maps each location to its downloaded page file; a location is ready only while it has an
     * entry here.
     */
    private final Map<String, String> mPageFiles = new ConcurrentHashMap<String, String>();
    private LocationInternalDelegate mDelegate;
    /**
     * The view on screen, or null once it has reported closing.
     */
    private PageView mPageView;
    private boolean mEnabled = true;
    private boolean mClosedByBackButton = false;

    // TTFormWebView opens its page only for its own package and subclasses
    private static class PageView extends TTFormWebView {
        void open(String url, Activity activity) {
            start(url, activity);
        }
    }

    public PromotionPageImpl(PublishingSDKAppInfo appInfo, JSONObject config) {
        super(appInfo);
        JSONObject pages = config.optJSONObject("pages");
        if (pages != null) {
            Iterator<String> it = pages.keys();
            while (it.hasNext()) {
                String location = it.next();
                mPageUrls.put(location, pages.optString(location));
            }
        }
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public boolean onBackPressed() {
                if (mPageView == null || !mPageView.isDisplayed()) {
                    return false;
                }
                // The flag is set before closeWebView, so it already holds when the close report
                // is handled.
                mClosedByBackButton = true;
                mPageView.closeWebView();
                return true;
            }
        });
    }

    /**
     * Returns a live view of the configured locations, not a copy.
     */
    public Set<String> getLocations() {
        return mPageUrls.keySet();
    }

    public void setAltDelegate(LocationInternalDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean show(final String location) {
        if (!isLocationReady(location)) {
            Log.v(TAG, "no page ready for " + location);
            return false;
        }
        mClosedByBackButton = false;
        // Each show builds a new view, and location is captured so that its click and close
        // reports name the location it showed.
        mPageView = new PageView();
        mPageView.setDelegate(new TTFormWebView.TTFormDelegate() {
            @Override
            public void onClosed() {
                mPageView = null;
                mDelegate.onClosed(location, PromotionPageImpl.this);
            }
        });
        mPageView.mapAction("click", new TTFormWebView.TTFormAction() {
            @Override
            public void doAction(JSONObject action) {
                mDelegate.onClicked(location, PromotionPageImpl.this);
            }
        });
        // Opens the page through a file URI of the recorded path, then reports shown as soon as
        // open returns.
        mPageView.open(Uri.fromFile(new File(mPageFiles.get(location))).toString(), mAppInfo.getActivity());
        mDelegate.onShown(location, this);
        return true;
    }

    @Override
    public boolean isLocationReady(String location) {
        return mEnabled && mPageFiles.containsKey(location);
    }

    @Override
    public boolean close() {
        if (mPageView == null || !mPageView.isDisplayed()) {
            return false;
        }
        mPageView.closeWebView();
        return true;
    }

    @Override
    public void enable(boolean e) {
        mEnabled = e;
    }

    @Override
    public void setLocation(final String locationName) {
        final String url = mPageUrls.get(locationName);
        // A location with no configured URL fails at once, on the caller's thread.
        if (url == null) {
            mDelegate.onLocationFailed(locationName, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
            return;
        }
        // Each location downloads into its own folder, for example
        // cacheDir/promotionPage/level_end.
        final File folder = new File(mAppInfo.getCacheDir(), PAGES_FOLDER + "/" + locationName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean downloaded = new HttpConnector().startDownload(url, folder.getAbsolutePath());
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            // The page file is taken to be the URL's last path segment inside that
                            // folder: a URL ending in /promo/index.html gives folder/index.html.
                            mPageFiles.put(locationName, new File(folder, Uri.parse(url).getLastPathSegment()).getAbsolutePath());
                            mDelegate.onLocationLoaded(locationName, PromotionPageImpl.this);
                        } else {
                            Log.e(TAG, "the page of " + locationName + " could not be downloaded from " + url);
                            // A failed download also drops any earlier file, so the location stops
                            // being ready.
                            mPageFiles.remove(locationName);
                            mDelegate.onLocationFailed(locationName, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, PromotionPageImpl.this);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }
}
