/*
 * Adapts the static Chartboost SDK to Source. The constructor starts the SDK with the config's
 * appId and appSignature and installs a delegate that turns its interstitial callbacks into
 * reports, carrying Chartboost's location, to the delegate given by setAltDelegate; that delegate
 * must be set before the first callback arrives. A life cycle hook passes back presses to
 * Chartboost while an interstitial is on screen. The enabled flag gates only requests and
 * readiness.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;

import org.json.JSONObject;

public class ChartboostImpl extends Source {
    private static final String TAG = ChartboostImpl.class.getSimpleName();

    private LocationInternalDelegate mDelegate;
    private boolean mEnabled = true;
    /**
     * True from show until Chartboost reports the dismissal; it gates both back handling and
     * close.
     */
    private boolean mShown = false;
    /**
     * Reset on each show, so it describes the latest interstitial.
     */
    private boolean mClosedByBackButton = false;

    public ChartboostImpl(PublishingSDKAppInfo appInfo, JSONObject config) {
        super(appInfo);
        Chartboost.startWithAppId(appInfo.getActivity(), config.optString("appId"), config.optString("appSignature"));
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public void didCacheInterstitial(String location) {
                Log.v(TAG, "didCacheInterstitial " + location);
                mDelegate.onLocationLoaded(location, ChartboostImpl.this);
            }

            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                Log.v(TAG, "didFailToLoadInterstitial " + location + " - " + error);
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
            }

            @Override
            public void didDisplayInterstitial(String location) {
                mDelegate.onShown(location, ChartboostImpl.this);
            }

            @Override
            public void didClickInterstitial(String location) {
                mDelegate.onClicked(location, ChartboostImpl.this);
            }

            @Override
            public void didDismissInterstitial(String location) {
                mShown = false;
                mDelegate.onClosed(location, ChartboostImpl.this);
            }
        });
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public boolean onBackPressed() {
                // With nothing shown, the back press is left to others; otherwise Chartboost's
                // answer on whether it consumed the press is both returned and remembered.
                if (!mShown) {
                    return false;
                }
                mClosedByBackButton = Chartboost.onBackPressed();
                return mClosedByBackButton;
            }
        });
    }

    public void setAltDelegate(LocationInternalDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean show(String location) {
        if (!isLocationReady(location)) {
            Log.v(TAG, "no interstitial ready for " + location);
            return false;
        }
        // Both flags are set before showing, so a back press right after the call is already
        // routed to Chartboost.
        mShown = true;
        mClosedByBackButton = false;
        Chartboost.showInterstitial(location);
        return true;
    }

    @Override
    public boolean isLocationReady(String location) {
        return mEnabled && Chartboost.hasInterstitial(location);
    }

    @Override
    public boolean close() {
        // Only asks Chartboost to close; mShown stays true until the dismissal callback clears it.
        if (!mShown) {
            return false;
        }
        Chartboost.closeImpression();
        return true;
    }

    @Override
    public void enable(boolean e) {
        // Disabling does not close an interstitial already on screen.
        mEnabled = e;
    }

    @Override
    public void setLocation(String locationName) {
        // While disabled, the request is skipped and this call produces no load or failure report.
        if (mEnabled) {
            Chartboost.cacheInterstitial(locationName);
        }
    }

    @Override
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }
}
