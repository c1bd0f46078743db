// Stand-in for the MoPub SDK's MoPubView (not served by any registry): a plain banner view that loads on request (listener called later on the main looper; without a network it fails with NO_CONNECTION) and reports taps. In place of the ad's art it shows a solid blue bar with a word.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {

    /**
     * onBannerExpanded and onBannerCollapsed are never called by this stub.
     */
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    /**
     * Stored but never read: this stub never refreshes, while the SDK reloads the banner on a
     * timer when autorefresh is on.
     */
    private boolean mAutorefreshEnabled = true;
    private volatile BannerAdListener mListener;
    private volatile boolean mLoaded = false;
    private volatile boolean mDestroyed = false;

    public MoPubView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x1f, 0x4e, 0x9c));
        TextView label = new TextView(context);
        label.setText("Banner ad");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BannerAdListener listener = mListener;
                if (mLoaded && listener != null) {
                    listener.onBannerClicked(MoPubView.this);
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        mAutorefreshEnabled = enabled;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        // Only a null or empty ad unit id gives NO_FILL; with a network the stub loads without
        // asking any server, unlike the SDK.
        final boolean fail = mAdUnitId == null || mAdUnitId.isEmpty();
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean connected = network != null && network.isConnected();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                BannerAdListener listener = mListener;
                mLoaded = !fail && connected;
                if (listener == null) {
                    return;
                }
                if (!connected) {
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_CONNECTION);
                } else if (fail) {
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                } else {
                    listener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mLoaded = false;
        mListener = null;
    }
}
