package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.inmobi.sdk.InMobiSdk;
import com.mopub.common.MoPub;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.services.ConsentManager;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowAlertDialog;

/** Consent: the privacy settings page, the consent server's record and the ad providers (the consent form is in the start). */
public class ConsentExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Consent");
        ConsentManager consent = ServiceManager.instance().getConsentManager();
        System.out.println("the game's settings button: showPrivacySettings()");
        consent.showPrivacySettings();
        tap(formView(host, "privacyForm"), "npa");
        records(host, "NPA");
        System.out.println("consent reaches the providers: MoPub " + MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus()
                + ", InMobi " + InMobiSdk.sConsent);
        System.out.println("the player presses back");
        host.mActivity.onBackPressed();
        System.out.println("privacy pages in the decor view: " + formViews(host, "privacyForm").size());

        System.out.println("-- forget me --");
        consent.showPrivacySettings();
        tap(formView(host, "privacyForm"), "forget");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(confirm).getTitle() + " - the player confirms");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        records(host, "NPA");
        host.mActivity.onBackPressed();
    }

    /** Waits until the consent server holds the mode for this device, and prints the phone's mode and the server's record. */
    private static void records(GameHost host, String mode) {
        // The wait's result is not checked; the line below prints whatever the server holds by
        // then.
        GameHost.waitFor(() -> mode.equals(host.mConsentServer.getStoredConsentMode(idfa(host))));
        System.out.println("mode " + ServiceManager.instance().getConsentManager().getConsentMode()
                + ", server's record " + host.mConsentServer.getStoredConsentMode(idfa(host)));
    }

    /** The device's advertising id, which the consent server keys its records by. */
    public static String idfa(GameHost host) {
        // Null when no advertising id info comes back.
        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(host.mActivity, null);
        return adInfo != null ? adInfo.getId() : null;
    }

    /** The web views in the activity's decor view that show the form ("consentForm" or "privacyForm"). */
    public static List<WebView> formViews(GameHost host, String form) {
        List<WebView> views = new ArrayList<>();
        // Only direct children of the root view are searched, where the forms are added.
        ViewGroup decor = (ViewGroup) host.mActivity.getWindow().getDecorView().getRootView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            // String.valueOf turns a view that loaded nothing into "null", so it is skipped rather
            // than throwing; the form's name must appear as a path segment.
            if (child instanceof WebView && String.valueOf(shadowOf((WebView) child).getLastLoadedUrl()).contains(form + "/")) {
                views.add((WebView) child);
            }
        }
        return views;
    }

    public static WebView formView(GameHost host, String form) {
        List<WebView> views = formViews(host, form);
        return views.isEmpty() ? null : views.get(0);
    }

    /** The player taps the page's link with this id: the web view's client gets the link's URL. */
    public static void tap(WebView view, String linkId) throws Exception {
        String page = shadowOf(view).getLastLoadedUrl().replace("file:///android_asset/", "").replaceAll("\\?.*", "");
        String html;
        try (InputStream in = view.getContext().getAssets().open(page)) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        // The anchor must carry id and then href, in that order, with plain text inside; linkId
        // goes into the pattern unescaped.
        Matcher link = Pattern.compile("<a id=\"" + linkId + "\" href=\"([^\"]+)\">([^<]+)</a>").matcher(html);
        // The result of find is ignored; with no match, group throws IllegalStateException.
        link.find();
        String url = link.group(1);
        System.out.println("the player taps \"" + link.group(2) + "\": "
                + URLDecoder.decode(url.substring(url.indexOf("response=") + 9), "UTF-8"));
        // Hands the URL to the client as a tap on the link would, then runs the work it posted.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        GameHost.idle();
    }
}
