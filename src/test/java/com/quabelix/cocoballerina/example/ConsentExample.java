package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mopub.common.MoPub;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.services.ConsentManager;
import com.privotec.publishingsdk.services.ConsentType;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 7: consent, from the consent server's answer to the forms, the server's record and the ad providers. */
public class ConsentExample {

    static void run(GameHost host) throws Exception {
        GameHost.title("Job 7: Consent");
        say("-- a fresh install on a new phone (no consent stored, no record on the consent server); "
                + "the next launches start the PSDK with the consent part of the configuration only --");
        newPlayer(host);
        say("-- the consent server is down at launch: the mode falls back by audience, nothing is stored --");
        host.mConsentServer.setDown(true);
        for (String audience : new String[] {"children", "non_children"}) {
            launch(host, config(host, audience, true));
            say("audience " + audience + ": mode " + consent().getConsentMode() + ", consent valid " + consent().hasConsent());
        }
        host.mConsentServer.setDown(false);

        say("-- the game shows its own popups (usePSDKGDPRPopups false) --");
        launch(host, config(host, "non_children", false));
        consent().onSplashRemoved();
        say("after the splash, PSDK consent form shown: " + (formView(host, "consentForm") != null));
        say("the game's popup: the player picks NPA -> ConsentManager.setConsent(NPA)");
        consent().setConsent(ConsentType.NPA);
        records(host, "NPA");

        newPlayer(host);
        say("-- PSDK popups: the consent form opens after the splash --");
        launch(host, host.sampleConfig());
        say("server answered, consent needed: " + !consent().hasConsent() + ", consent form shown: " + (formView(host, "consentForm") != null));
        say("game: ConsentManager.onSplashRemoved()");
        consent().onSplashRemoved();
        WebView form = formView(host, "consentForm");
        say("decor view <- web view " + shadowOf(form).getLastLoadedUrl());
        tap(form, "pa");
        say("consent form closed: " + (formView(host, "consentForm") == null));
        records(host, "PA");

        say("-- the privacy settings page (the game's settings button, tapped twice) --");
        consent().showPrivacySettings();
        consent().showPrivacySettings();
        say("privacy pages in the decor view: " + countViews(host, "privacyForm") + " (" + shadowOf(formView(host, "privacyForm")).getLastLoadedUrl() + ")");
        int logged = ShadowLog.getLogsForTag("ConsentInstructor").size();
        tap(formView(host, "privacyForm"), "npa");
        say("consent reaches every provider:");
        List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("ConsentInstructor");
        for (ShadowLog.LogItem item : told.subList(logged, told.size())) {
            say("  " + item.msg);
        }
        say("  MoPub's consent status: " + (MoPub.getPersonalInformationManager() != null
                ? MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus() : "MoPub not started"));
        records(host, "NPA");
        tap(formView(host, "privacyForm"), "policy");
        shadowOf(host.mActivity).getNextStartedActivity();
        Intent policy = shadowOf(host.mActivity).getNextStartedActivityForResult().intent;
        say("started " + policy.getAction() + " " + policy.getData());
        say("the player presses back");
        host.mActivity.onBackPressed();
        say("privacy pages in the decor view: " + countViews(host, "privacyForm") + ", displayed " + consent().isPrivacyWebViewDisplayed());

        say("-- the server is down when the player changes consent --");
        host.mConsentServer.setDown(true);
        consent().showPrivacySettings();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        tap(formView(host, "privacyForm"), "pa");
        GameHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        say("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        host.mActivity.onBackPressed();
        say("mode " + consent().getConsentMode() + ", server's record " + host.mConsentServer.getStoredConsentMode(idfa(host)));
        host.mConsentServer.setDown(false);
        say("the server is back; the player leaves the game and comes back (pause, resume): the failed send is retried");
        host.mController.pause().resume();
        records(host, "PA");

        say("-- forget me --");
        consent().showPrivacySettings();
        tap(formView(host, "privacyForm"), "forget");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        say("dialog: " + shadowOf(confirm).getTitle() + " - the player confirms");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        records(host, "NPA");
        host.mActivity.onBackPressed();
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /** Waits until the consent server holds the mode for this device, and prints the phone's mode and the server's record. */
    private static void records(GameHost host, String mode) {
        GameHost.waitFor(() -> mode.equals(host.mConsentServer.getStoredConsentMode(idfa(host))));
        say("mode " + consent().getConsentMode() + ", server's record " + host.mConsentServer.getStoredConsentMode(idfa(host)));
    }

    private static ConsentManager consent() {
        return ServiceManager.instance().getConsentManager();
    }

    /** A new phone: the PSDK's data cleared, and the consent server has no record of the device. */
    private static void newPlayer(GameHost host) {
        host.mActivity.getSharedPreferences("psdkLocalStorage", Context.MODE_PRIVATE).edit().clear().commit();
        host.mConsentServer.clear();
    }

    /** The consent part of the sample configuration (global and consent sections), for an audience, with the PSDK's popups or the game's own. */
    public static JSONObject config(GameHost host, String audience, boolean psdkPopups) throws Exception {
        JSONObject sample = host.sampleConfig();
        JSONObject config = new JSONObject();
        config.put("global", sample.getJSONObject("global").put("audience", audience));
        config.put("consent", sample.getJSONObject("consent").put("usePSDKGDPRPopups", psdkPopups));
        return config;
    }

    /** Launches the game (a restart when it ran before) and waits until the consent server's answer was handled. */
    public static void launch(GameHost host, JSONObject config) throws Exception {
        if (host.mController != null) {
            host.quit();
        }
        int answers = consentAnswers();
        host.launch(config);
        GameHost.waitFor(() -> consentAnswers() > answers);
        Thread.sleep(50);
        GameHost.idle();
    }

    private static int consentAnswers() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConsentManager")) {
            if (item.msg.startsWith("manageConseent")) {
                count++;
            }
        }
        return count;
    }

    /** The device's advertising id, which the consent server keys its records by. */
    public static String idfa(GameHost host) {
        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(host.mActivity, null);
        return adInfo != null ? adInfo.getId() : null;
    }

    /** The web views in the activity's decor view that show the form ("consentForm" or "privacyForm"). */
    private static List<WebView> formViews(GameHost host, String form) {
        List<WebView> views = new ArrayList<>();
        ViewGroup decor = (ViewGroup) host.mActivity.getWindow().getDecorView().getRootView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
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

    public static int countViews(GameHost host, String form) {
        return formViews(host, form).size();
    }

    /** The player taps the page's link with this id: the web view's client gets the link's URL. */
    public static void tap(WebView view, String linkId) throws Exception {
        String page = shadowOf(view).getLastLoadedUrl().replace("file:///android_asset/", "").replaceAll("\\?.*", "");
        String html;
        try (InputStream in = view.getContext().getAssets().open(page)) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        Matcher link = Pattern.compile("<a id=\"" + linkId + "\" href=\"([^\"]+)\">([^<]+)</a>").matcher(html);
        link.find();
        String url = link.group(1);
        System.out.println("the player taps \"" + link.group(2) + "\": "
                + URLDecoder.decode(url.substring(url.indexOf("response=") + 9), "UTF-8"));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        GameHost.idle();
    }
}
