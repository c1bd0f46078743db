/*
 * Robolectric tests of CocoCommonPlugin against a fresh Activity for each test. setUp makes that
 * activity UnityPlayer.currentActivity, and the tests read the plugin's started intents back from
 * it. setUp also empties the Flurry stub's event list, so each test sees only its own calls. The
 * tests check the share-page intent, the mail intent, the locale strings, how Flurry parameters
 * are paired, and package-manager lookups for installed apps and openable URLs.
 */
package com.quabelix.cococommonplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.sharesdk.onekeyshare.SharePage;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CocoCommonPluginTest {
    private Activity mActivity;
    private final CocoCommonPlugin mPlugin = CocoCommonPlugin.instance();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = mActivity;
        FlurryAgent.sEvents.clear();
    }

    @Test
    public void sharingToAPlatformOpensTheSharePageWithTheAppsName() {
        // initApp runs before sharing; the title and icon extras checked below are expected to
        // carry the app's name and icon.
        mPlugin.initApp();
        mPlugin.shareContentByFacebook("/sdcard/dance.png", "Coco dances");
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SharePage.class.getName(), intent.getComponent().getClassName());
        assertEquals("Coco Ballerina", intent.getStringExtra("notif_title"));
        // Checks only that a non-zero icon resource id was set, since the id itself depends on the
        // build's generated resources.
        assertTrue(intent.getIntExtra("notif_icon", 0) != 0);
        assertEquals("Facebook", intent.getStringExtra("platform"));
        assertEquals("/sdcard/dance.png", intent.getStringExtra("imagePath"));
        assertEquals("Coco dances", intent.getStringExtra("text"));
    }

    @Test
    public void sharingByMailSendsAMailIntent() {
        mPlugin.initApp();
        mPlugin.shareContentByMail("/sdcard/dance.png", "Look", "Coco dances", "friend@example.com");
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Accepts either a plain ACTION_SEND or one wrapped in a chooser, reading the inner intent
        // from EXTRA_INTENT.
        Intent mail = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address arrives as the first element of a String array, the form EXTRA_EMAIL takes.
        assertEquals("friend@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Look", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Coco dances", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void localeIsTheDevicesLocale() {
        // setDefault changes the JVM's default locale for any later test in this process too;
        // "fr_FR" is Locale.toString's form of language plus country.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", mPlugin.getCurrentLanguage());
        assertEquals("FR", mPlugin.getCurrentCountryCode());
    }

    @Test
    public void flurryEventsTakeTheirParametersInPairsAndIgnoreAnUnpairedLast() {
        mPlugin.flurryStartSession("KEY");
        // Three strings give one pair, color=pink; the trailing "size" has no value and is
        // dropped, so event 1 carries only that entry.
        mPlugin.onEventUseMap("dress", new String[] {"color", "pink", "size"});
        // true makes this a timed event, which the stub records as logTimedEvent.
        mPlugin.onEventTime("lesson", true);
        mPlugin.onEventEndTime("lesson");
        mPlugin.flurryEndSession();
        // The indices follow call order because setUp cleared the list: 0 is the start, 1 the
        // dress event, 2 and 3 the timed lesson, and 4 the end.
        assertEquals("onStartSession", FlurryAgent.sEvents.get(0).call());
        assertEquals(Collections.singletonMap("color", "pink"), FlurryAgent.sEvents.get(1).params());
        assertEquals("logTimedEvent", FlurryAgent.sEvents.get(2).call());
        assertEquals("endTimedEvent", FlurryAgent.sEvents.get(3).call());
        assertEquals("onEndSession", FlurryAgent.sEvents.get(4).call());
    }

    @Test
    public void appDetectionAsksThePackageManager() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.quabelix.cocopony";
        // Only this package name is added to the shadow package manager, so any other name, like
        // the one checked next, is not installed.
        shadowOf(mActivity.getPackageManager()).installPackage(installed);
        assertTrue(mPlugin.isAppInstalled("com.quabelix.cocopony"));
        assertFalse(mPlugin.isAppInstalled("com.quabelix.missing"));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quabelix.com")), browser);
        assertTrue(mPlugin.canOpenUrl("https://www.quabelix.com"));
        assertFalse(mPlugin.canOpenUrl("cocoapp://open"));
    }
}
