package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.sdk.InMobiSdk;
import com.mopub.mobileads.MoPubView;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentType;

/** Jobs 12 and 13: the MoPub banner in the game's layout, and InMobi's consent object. */
public class BannersExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Job 12: banners");
        GameHost.waitFor(() -> findBanner(host.mActivity.mLayout) != null
                && ((View) findBanner(host.mActivity.mLayout).getParent()).getVisibility() == View.VISIBLE);
        View banner = (View) findBanner(host.mActivity.mLayout).getParent();
        float density = host.mActivity.getResources().getDisplayMetrics().density;
        System.out.println("banner loaded and shown in the game's layout: " + Math.round(banner.getLayoutParams().width / density) + "x"
                + Math.round(banner.getLayoutParams().height / density) + " dp, on a screen of "
                + host.mActivity.getResources().getConfiguration().screenWidthDp + "x"
                + host.mActivity.getResources().getConfiguration().screenHeightDp + " dp played in landscape");
        System.out.println("the player taps the banner");
        int from = host.mDelegates.mCalls.size();
        findBanner(host.mActivity.mLayout).performClick();
        GameHost.waitFor(() -> InterstitialsExample.heard(host, from, "bannerTapped()"));

        System.out.println("the game restarts without a network");
        ConnectivityManager connectivity = (ConnectivityManager) host.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int offline = InterstitialsExample.restart(host, host.sampleConfig());
        GameHost.waitFor(() -> InterstitialsExample.heard(host, offline, "requestFailed()"));
        GameHost.idle();
        System.out.println("banner visible " + (((View) findBanner(host.mActivity.mLayout).getParent()).getVisibility() == View.VISIBLE));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        GameHost.title("Job 13: InMobi, initialised once consent is valid");
        System.out.println("InMobi account " + InMobiSdk.sAccountId + ", consent object " + InMobiSdk.sConsent);
        System.out.println("the player changes consent to NPA");
        ServiceManager.instance().getConsentManager().setConsent(ConsentType.NPA);
        System.out.println("InMobi consent object " + InMobiSdk.sConsent);
        ServiceManager.instance().getConsentManager().setConsent(ConsentType.PA);
        System.out.println("back to PA: InMobi consent object " + InMobiSdk.sConsent);
    }

    public static MoPubView findBanner(View view) {
        if (view instanceof MoPubView) {
            return (MoPubView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MoPubView found = findBanner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
