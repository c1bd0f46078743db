/*
 * Robolectric tests of consent handling. They cover the consent form shown after the splash, the
 * consent server's stored modes and overrides, the fallback when the server is down, retries of
 * failed sends on resume, the privacy settings page and its effect on MoPub, and games that use
 * their own popups. The host's consent server is switched down or up, given overrides and read
 * back by the device's advertising id. Launches builds and launches the configurations.
 */
package com.privotec.publishingsdk.services;

import static com.quabelix.cocoballerina.example.ConsentExample.formView;
import static com.quabelix.cocoballerina.example.ConsentExample.formViews;
import static com.quabelix.cocoballerina.example.ConsentExample.idfa;
import static com.quabelix.cocoballerina.example.ConsentExample.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.privotec.publishingsdk.Launches;
import com.privotec.publishingsdk.core.ServiceManager;
import com.quabelix.cocoballerina.example.GameHost;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private GameHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new GameHost();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private ConsentManager consent() {
        return ServiceManager.instance().getConsentManager();
    }

    /** The consent part of the sample configuration (and the named sections), for an audience, with the PSDK's popups or the game's own. */
    private JSONObject config(String audience, boolean psdkPopups, String... sections) throws Exception {
        // Starts from the sample sections and overrides the audience and whether the PSDK's own
        // popups are used.
        JSONObject config = Launches.config(mHost, sections);
        config.getJSONObject("global").put("audience", audience);
        config.getJSONObject("consent").put("usePSDKGDPRPopups", psdkPopups);
        return config;
    }

    private void launch(String audience, boolean psdkPopups) throws Exception {
        Launches.launch(mHost, config(audience, psdkPopups));
    }

    private boolean serverHolds(String mode) {
        // Waits until the server's stored mode for this device equals mode; a null stored value
        // just keeps waiting.
        return GameHost.waitFor(() -> mode.equals(mHost.mConsentServer.getStoredConsentMode(idfa(mHost))));
    }

    @Test
    public void newPlayerChoosesOnTheFormShownAfterTheSplash() throws Exception {
        Launches.launch(mHost, mHost.sampleConfig());
        // Without a stored choice nothing is consented, and no form appears before the splash is
        // removed.
        assertFalse(consent().hasConsent());
        assertNull(formView(mHost, "consentForm"));

        consent().onSplashRemoved();
        WebView form = formView(mHost, "consentForm");
        assertNotNull(form);
        // The game is told the remote mode is NONE while the form waits for a choice.
        assertTrue(mHost.mDelegates.heard("onRemoteConsentModeReady(NONE)"));

        tap(form, "pa");
        assertNull(formView(mHost, "consentForm"));
        assertEquals(ConsentType.PA, consent().getConsentMode());
        assertTrue(mHost.mDelegates.heard("onPSDKReady()"));
        // The tapped choice is sent and stored on the server, and the instructor then allows
        // consent for the network named here.
        assertTrue(serverHolds("PA"));
        assertTrue(ServiceManager.instance().getConsentInstructor().shouldConsent("ironsource"));
    }

    @Test
    public void serverAnswerDecidesTheMode() throws Exception {
        launch("children", true);
        assertEquals(ConsentType.UA, consent().getConsentMode()); // the remote mode, stored
        assertTrue(consent().hasConsent());

        // An override for this package's name.
        mHost.mConsentServer.setOverrideConsentMode(mHost.mActivity.getPackageName(), "NE");
        launch("children", true);
        assertEquals(ConsentType.NE, consent().getConsentMode()); // the override beats the stored mode
        // An NE mode means the player is treated as outside the EU.
        assertFalse(ServiceManager.instance().getConsentInstructor().isInEU());

        mHost.mConsentServer.setOverrideConsentMode(mHost.mActivity.getPackageName(), null);
        launch("non_children", true);
        assertEquals(ConsentType.UA, consent().getConsentMode()); // the stored local mode; NE was not stored
        assertTrue(consent().hasConsent());
    }

    @Test
    public void serverDownFallsBackByAudienceWithoutStoring() throws Exception {
        // With the server down the mode comes from the audience (children gives UA, non_children
        // gives NPA) and readiness still follows.
        mHost.mConsentServer.setDown(true);
        launch("children", true);
        assertEquals(ConsentType.UA, consent().getConsentMode());
        assertTrue(mHost.mDelegates.heard("onPSDKReady()"));

        launch("non_children", true);
        assertEquals(ConsentType.NPA, consent().getConsentMode());
    }

    @Test
    public void failedSendsAreRetriedOnResume() throws Exception {
        mHost.mConsentServer.setDown(true);
        launch("non_children", true);
        consent().showPrivacySettings();
        tap(formView(mHost, "privacyForm"), "pa");
        // A failed send shows a dialog and stores nothing on the server.
        assertTrue(GameHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertNull(mHost.mConsentServer.getStoredConsentMode(idfa(mHost)));
        mHost.mConsentServer.setDown(false);
        // Pausing then resuming the activity resends the choice that failed.
        mHost.mController.pause().resume();
        assertTrue(serverHolds("PA"));

        mHost.mConsentServer.setDown(true);
        // Forget, confirmed with the positive button, falls back to NPA locally while the server
        // is down; after resume the server holds NPA.
        tap(formView(mHost, "privacyForm"), "forget");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A dialog newer than the confirmation shows that the send was tried.
        assertTrue(GameHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm));
        assertEquals(ConsentType.NPA, consent().getConsentMode());
        mHost.mConsentServer.setDown(false);
        mHost.mController.pause().resume();
        assertTrue(serverHolds("NPA"));
    }

    @Test
    public void privacyPageOpensOnceTellsProvidersAndClosesOnBack() throws Exception {
        Launches.launch(mHost, config("children", true, "banners"));
        consent().showPrivacySettings();
        // The second call opens no second page.
        consent().showPrivacySettings();
        assertEquals(1, formViews(mHost, "privacyForm").size());
        // the page's scripts may not read local files, and a link with a broken escape is only logged
        WebView page = formView(mHost, "privacyForm");
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs() || page.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://?response=50%"));

        // the banners' MoPub hears each choice
        tap(formView(mHost, "privacyForm"), "pa");
        assertEquals(ConsentStatus.EXPLICIT_YES, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
        tap(formView(mHost, "privacyForm"), "npa");
        assertEquals(ConsentStatus.EXPLICIT_NO, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
        assertFalse(ServiceManager.instance().getConsentInstructor().shouldConsent("ironsource"));

        // Back closes the page without finishing the game's activity.
        mHost.mActivity.onBackPressed();
        assertEquals(0, formViews(mHost, "privacyForm").size());
        assertFalse(consent().isPrivacyWebViewDisplayed());
        assertFalse(mHost.mActivity.isFinishing());
    }

    @Test
    public void ownPopupsTellTheGameTheFormType() throws Exception {
        launch("non_children", false);
        // With the game's own popups, the game hears ANY and no PSDK form appears after the
        // splash; the game's own setConsent then leads to readiness.
        assertTrue(mHost.mDelegates.heard("onRemoteConsentModeReady(ANY)"));
        consent().onSplashRemoved();
        assertNull(formView(mHost, "consentForm"));

        consent().setConsent(ConsentType.NPA);
        GameHost.idle();
        assertTrue(mHost.mDelegates.heard("onPSDKReady()"));
    }
}
