/*
 * Walks cross-device persistency through two simulated devices that share one Drive account.
 * Device A is the game launched by GameHost. Device B is an OtherDevice activity built from the
 * same configuration, whose preferences are kept apart by a name prefix. run sets values on A and
 * relaunches it, then signs A in so its values reach Drive, and signs B in so they come down. It
 * then advances the main looper a minute at a time so both devices sync, printing each side and
 * the Drive file read directly by onDrive. Finally it finds the conflict dialog on A with dialogOn
 * and presses its positive button.
 */
package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.privotec.publishingsdk.CrossDevicePersistency.CrossDevicePersistencyImpl;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.CrossDevicePersistency;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Cross-device persistency, synced through the Drive replacement (stubs/). Device A is the game; device B is a
 * second app instance with storage of its own, signed in with the same account. Devices sync with Drive each minute.
 */
public class CrossDevicePersistencyExample {
    /**
     * The keys show prints, in this order; a key added here appears on every printed line for both
     * devices.
     */
    private static final String[] KEYS = {"level", "outfit", "coins", "shoes"};

    /** A second device running the game: its own local storage and its own cross-device persistency. */
    public static class OtherDevice extends Activity {
        /**
         * Built in onCreate, so it is set by the time otherDevice returns, because setup() has
         * already run onCreate; run reads it through deviceB.get().
         */
        public CrossDevicePersistencyImpl mPersistency;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // The configuration arrives as a string extra because an Intent cannot carry a
                // JSONObject; optJSONObject yields null rather than throwing when the
                // "crossDevicePersistency" section is absent.
                JSONObject config = new JSONObject(getIntent().getStringExtra("config"));
                mPersistency = new CrossDevicePersistencyImpl(new PublishingSDKAppInfo(this), new AppLifeCycleMgr(this),
                        null, config.optJSONObject("crossDevicePersistency"));
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so a bad configuration string fails
                // the activity's creation, and with it otherDevice's setup().
                throw new IllegalStateException(e);
            }
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // Prefixing the name gives B its own preference files inside the same test app, for
            // example "psdkLocalStorage" becomes "otherDevice.psdkLocalStorage", so preferences
            // read through this activity never see A's entries.
            return super.getSharedPreferences("otherDevice." + name, mode);
        }
    }

    public static ActivityController<OtherDevice> otherDevice(JSONObject config) {
        Intent intent = new Intent().putExtra("config", config.toString());
        // setup() runs create, start, resume and visible, so mPersistency already exists on the
        // returned controller.
        return Robolectric.buildActivity(OtherDevice.class, intent).setup();
    }

    public static void signIn(CrossDevicePersistency persistency) {
        // what the Google Play Games plugin hands over once the player is signed in
        ((CrossDevicePersistencyImpl) persistency).onSignedInToGooglePlayServices(GoogleSignInAccount.createDefault());
        // Runs the main-looper tasks the sign-in posted before the caller reads values or Drive.
        GameHost.idle();
    }

    /** A minute passes: each signed-in device syncs with Drive once and hears what the other committed. */
    public static void aMinuteLater() {
        // Unlike GameHost.idle, which runs only tasks already due, idleFor moves the looper's
        // clock forward and runs every task scheduled within that minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    /** What the account's Drive holds, as drive.google.com would show it (null before the file exists). */
    public static JSONObject onDrive(Activity activity) throws Exception {
        // The same default account that signIn hands to both devices, so this reads the app folder
        // those devices sync with.
        DriveResourceClient drive = Drive.getDriveResourceClient(activity, GoogleSignInAccount.createDefault());
        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "appCrossDeviceData.json")).build();
        // Returns after the first file matching the title; any further match is never read, and no
        // match falls through to null.
        for (Metadata file : drive.queryChildren(drive.getAppFolder().getResult(), query).getResult()) {
            DriveContents contents = drive.openFile(file.getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY).getResult();
            // Reads the whole file as UTF-8 text and parses it as one JSON object.
            return new JSONObject(new String(contents.getInputStream().readAllBytes(), "UTF-8"));
        }
        return null;
    }

    /** The PSDK's conflict dialog showing on the device, or null. */
    public static AlertDialog dialogOn(Activity device) {
        // The latest dialog may belong to either device, since A and B run in the same test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog's context wraps the activity it was built on, so comparing the base context
        // with the device tells A's dialog from B's.
        boolean onDevice = dialog != null && ((ContextWrapper) dialog.getContext()).getBaseContext() == device;
        // A dialog that has already been dismissed also counts as absent.
        return onDevice && dialog.isShowing() ? dialog : null;
    }

    /** Prints the device's values, and what Drive holds when a device activity is given. */
    private static void show(String side, CrossDevicePersistency persistency, Activity device) throws Exception {
        StringBuilder line = new StringBuilder(side + ":");
        for (String key : KEYS) {
            line.append(" ").append(key).append("=").append(persistency.objectForKey(key));
        }
        // With a null device only local values are printed, and Drive is not queried.
        System.out.println(device != null ? line + "  | Drive: " + onDrive(device) : line);
    }

    static void run(GameHost host) throws Exception {
        GameHost.title("Cross-device persistency");
        // Sets values before any sign-in, so at this point they live only in A's local storage.
        CrossDevicePersistency a = ServiceManager.instance().getCrossDevicePersistency();
        a.setObject("level", 3);
        a.setObject("outfit", "tutu");
        show("device A sets", a, null);
        System.out.println("the player leaves and launches the game again (not signed in yet):");
        host.quit();
        host.launch(host.mConfig);
        // launch runs setup again, so the persistency is fetched anew; reading it shows what A
        // kept across the restart.
        a = ServiceManager.instance().getCrossDevicePersistency();
        show("device A reads", a, null);

        System.out.println("the Google Play Games plugin signs the player in; A's values go to Drive:");
        signIn(a);
        System.out.println("Drive: " + onDrive(host.mActivity));

        System.out.println("device B, same account, signs in: Drive's values come down");
        // B gets the same configuration as A, so both sides sync the same file.
        ActivityController<OtherDevice> deviceB = otherDevice(host.mConfig);
        CrossDevicePersistency b = deviceB.get().mPersistency;
        signIn(b);
        show("device B", b, null);

        System.out.println("B sets coins=120 and A shoes=pink; keys only one side has merge by themselves:");
        b.setObject("coins", 120);
        a.setObject("shoes", "pink");
        // Two minutes pass after the changes on each side before both devices and Drive are
        // printed.
        aMinuteLater();
        aMinuteLater();
        show("device A", a, null);
        show("device B", b, host.mActivity);

        System.out.println("B sets level=4: a conflict for A, whose game has no delegate, so the PSDK asks the player");
        // A conflict because A already holds level=3 and received B's synced values earlier.
        b.setObject("level", 4);
        aMinuteLater();
        // With no delegate set on GameHost, the dialog is expected on A's activity; dialogOn
        // returns null otherwise, and the next line would then fail.
        AlertDialog dialog = dialogOn(host.mActivity);
        System.out.println("dialog on device A: \"" + shadowOf(dialog).getTitle() + "\" ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]: the player taps "
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Clicking the button runs its listener; the idle that follows lets the resolution's
        // posted work finish before A and Drive are printed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.idle();
        show("device A", a, host.mActivity);
        // Ends B's activity so it is no longer running when the later examples run.
        deviceB.pause().stop().destroy();
    }
}
