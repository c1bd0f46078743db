/*
 * Acts out the calls the game's scripts make to the permissions wrapper and to the common plugin,
 * all on the host's activity. Each section first sets up Robolectric state: a granted permission,
 * an installed package, or an activity that resolves a URL. It then calls the plugin and prints
 * what comes back. Started intents are consumed one at a time through printStarted. The permission
 * result goes back through the activity, so it reaches the game as a recorded delegate call.
 */
package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.privotec.androidpermissionswrapper.AndroidPermissionsWrapper;
import com.quabelix.cococommonplugin.CocoCommonPlugin;

import java.util.Locale;

import org.robolectric.shadows.ShadowActivity;

/** What the game's scripts ask of the permissions plugin and of CocoCommonPlugin. */
public class PluginsExample {

    static void run(GameHost host) {
        UnityHostActivity activity = host.mActivity;

        GameHost.title("Runtime permissions");
        // The wrapper reports back to mDelegates, which records onRequestPermissionsResult.
        AndroidPermissionsWrapper permissions = new AndroidPermissionsWrapper(activity, host.mDelegates);
        // Only CAMERA is granted, so the two checks below print different results.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.out.println("checkSelfPermission(CAMERA) = " + permissions.checkSelfPermission(Manifest.permission.CAMERA));
        System.out.println("checkSelfPermission(RECORD_AUDIO) = " + permissions.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        System.out.println("shouldShowRequestPermissionRationale(RECORD_AUDIO) = "
                + permissions.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
        // Several permissions travel as one string separated by ";".
        permissions.requestPermissions(Manifest.permission.CAMERA + ";" + Manifest.permission.RECORD_AUDIO);
        // Robolectric captures the request instead of showing a system dialog, so the run supplies
        // the answer itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("the system asks the player for " + String.join(", ", request.requestedPermissions)
                + " (request code " + request.requestCode + "); the player allows the first only");
        // Results line up by index with requestedPermissions: the first is granted and the second
        // denied.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // Delivers the answer to the activity as the system would after the player responds.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        GameHost.title("Share");
        CocoCommonPlugin plugin = CocoCommonPlugin.instance();
        // Called once before the share calls below.
        plugin.initApp();
        plugin.shareContentBySinaWeibo("/sdcard/coco/dance.png", "Coco dances!");
        // Each share starts an activity; printStarted consumes its intent, so the next call reads
        // the next share's intent.
        printStarted(activity);
        plugin.shareContentByFacebook("/sdcard/coco/dance.png", "Coco dances on Facebook!");
        printStarted(activity);
        plugin.shareContentByMail("/sdcard/coco/dance.png", "Look at Coco", "Coco learnt a new dance.", "friend@example.com");
        printStarted(activity);

        GameHost.title("Locale");
        System.out.println("getCurrentLanguage() = " + plugin.getCurrentLanguage() + " (device locale " + Locale.getDefault() + ")");
        System.out.println("getCurrentCountryCode() = " + plugin.getCurrentCountryCode());

        GameHost.title("Flurry analytics");
        // Clearing the shared event list makes the loop below print only this section's events.
        FlurryAgent.sEvents.clear();
        plugin.flurryStartSession("COCO-FLURRY-KEY");
        plugin.onEvent("levelStart");
        plugin.onEventUseMap("dressChosen", new String[] {"dress", "tutu", "color", "pink"});
        plugin.onEventTime("danceLesson", true);
        plugin.onEventTimeUseMap("stageShow", new String[] {"stage", "2"}, true);
        plugin.onEventEndTime("danceLesson");
        plugin.onEventEndTimeUseMap("stageShow", new String[] {"stars", "3"});
        // The session is ended before the events are printed, so the list also shows the end call.
        plugin.flurryEndSession();
        for (FlurryAgent.Event event : FlurryAgent.sEvents) {
            System.out.println("Flurry received " + event.call() + " " + event.name() + " " + event.params());
        }

        GameHost.title("App detection");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.quabelix.cocopony";
        // Registers the package with Robolectric's package manager; "com.quabelix.missing" is
        // never registered.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        System.out.println("isAppInstalled(com.quabelix.cocopony) = " + plugin.isAppInstalled("com.quabelix.cocopony"));
        System.out.println("isAppInstalled(com.quabelix.missing) = " + plugin.isAppInstalled("com.quabelix.missing"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "BrowserActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quabelix.com")), browser);
        System.out.println("canOpenUrl(https://www.quabelix.com) = " + plugin.canOpenUrl("https://www.quabelix.com"));
        System.out.println("canOpenUrl(cocoapp://open) = " + plugin.canOpenUrl("cocoapp://open"));
    }

    static void printStarted(UnityHostActivity activity) {
        // Consumes the earliest started intent not yet read; if none was started this is null, and
        // getExtras below throws NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + intent);
        // Prints each extra by key; an intent without extras makes getExtras return null, so the
        // loop expects the share to have added some.
        for (String key : intent.getExtras().keySet()) {
            System.out.println("    " + key + " = " + intent.getExtras().get(key));
        }
    }
}
