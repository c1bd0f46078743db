/*
 * Shows one banner from a MoPub provider at the bottom centre of the given layout and relays the
 * provider's callbacks to the game's delegate. Nothing happens until start runs. It builds the
 * provider and its view, sizes the view in pixels, adds it hidden inside a full-size
 * RelativeLayout, then requests an ad. A completed request shows the banner and a failed one hides
 * it; the visibility change is posted to the UI thread, and the game delegate is told without
 * waiting for it.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

import org.json.JSONObject;

public class BannersImpl implements AdsProvidersDelegate {
    private static final String TAG = BannersImpl.class.getSimpleName();

    private final Activity mActivity;
    private final ViewGroup mLayout;
    private final AdsProvidersDelegate mGameDelegate;
    private final String mAdKey;
    private final String mOrientation;
    /**
     * Both are set only by start, and setVisible reads mBannerView, so the callbacks need start to
     * have run first.
     */
    private AdsProviders mProvider;
    private View mBannerView;

    public BannersImpl(Activity activity, JSONObject config, ViewGroup layout, AdsProvidersDelegate gameDelegate) {
        mActivity = activity;
        mLayout = layout;
        mGameDelegate = gameDelegate;
        mAdKey = config.optString("adKey");
        // A missing "orientation" falls back to "landscape"; a missing "adKey" gives an empty
        // string.
        mOrientation = config.optString("orientation", "landscape");
    }

    public void start() {
        mProvider = new MoPubAdsProviders(mActivity, mAdKey, mOrientation);
        mBannerView = mProvider.createAdView(this);
        // The provider size is scaled by screen density, so 320x50 at density 2.0 becomes 640x100
        // pixels.
        float density = mActivity.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                Math.round(mProvider.getWidth() * density), Math.round(mProvider.getHeight() * density));
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBannerView.setLayoutParams(bannerParams);
        // Kept hidden until requestCompleted reports an ad.
        mBannerView.setVisibility(View.GONE);
        // This wrapper fills the parent so that the bottom and centre rules above place the
        // banner, whatever kind of ViewGroup mLayout is.
        RelativeLayout container = new RelativeLayout(mActivity);
        container.addView(mBannerView);
        mLayout.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Log.v(TAG, "banner " + mProvider.getWidth() + "x" + mProvider.getHeight() + " requested");
        mProvider.requestAd();
    }

    @Override
    public void requestCompleted() {
        setVisible(true);
        mGameDelegate.requestCompleted();
    }

    // may come from a background thread (no network)
    @Override
    public void requestFailed() {
        setVisible(false);
        mGameDelegate.requestFailed();
    }

    @Override
    public void bannerTapped() {
        mGameDelegate.bannerTapped();
    }

    /**
     * Posts to the UI thread because requestFailed may arrive on a background thread, and views
     * may only be changed on the UI thread.
     */
    private void setVisible(final boolean visible) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
