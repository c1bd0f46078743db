package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localservers.ConsentServer;
import localservers.FileServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Does Unity's part for the example and the tests: the game's activity, the servers on 127.0.0.1,
 * the configuration the game ships, and the PSDK's start as the game's scripts call it.
 */
public class GameHost {
    /**
     * A fresh temporary directory. FileServer serves files from it, and publish() fills it.
     */
    public final File mFilesRoot;
    public final FileServer mFileServer;
    public final ConsentServer mConsentServer;
    public final GameDelegates mDelegates = new GameDelegates();
    /** the game's cross-device persistency delegate; without one the PSDK asks the player itself */
    public CrossDevicePersistencyDelegate mCrossDevicePersistencyDelegate;
    /**
     * Both of these are replaced on every launch(). A reference held from an earlier launch points
     * at the destroyed activity.
     */
    public ActivityController<UnityHostActivity> mController;
    public UnityHostActivity mActivity;
    public JSONObject mConfig;

    public GameHost() throws Exception {
        mFilesRoot = Files.createTempDirectory("psdk-files").toFile();
        mFileServer = new FileServer(mFilesRoot);
        mConsentServer = new ConsentServer();
        // A system property is JVM-wide, so a second GameHost overwrites the first one's
        // directory.
        System.setProperty("drive.stub.root", Files.createTempDirectory("drive").toString());
        // Runs after the servers exist, because the install link embeds mFileServer.getAddress().
        publish();
    }

    /** Serves what the sample configuration names: the native campaign's script and videos, gameStart's page, a YouTube image. */
    private void publish() throws Exception {
        // A relative path, so it resolves only when the tests run from the module's root
        // directory.
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/nativeCampaignJavascript.js")), "UTF-8");
        // The two versions differ only in a trailing comment. That gives each URL distinct
        // contents, and waitForDownloads can tell them apart by URL suffix ("_1.zip").
        for (String version : new String[] {"1", "2"}) {
            serve("nativeCampaign/javascript/nativeCampaignJavascript_" + version + ".zip", "nativeCampaignJavascript.js",
                    script + "// version " + version + "\n");
        }
        for (String video : new String[] {"cocoDance", "cocoSkate"}) {
            serve("nativeCampaign/videos/" + video + ".zip", video + ".mp4", "fake mp4 " + video);
        }
        String install = "privotec://?response=" + URLEncoder.encode("{\"actions\":[{\"type\":\"click\"},"
                + "{\"type\":\"openurl\",\"url\":\"" + mFileServer.getAddress() + "/track/cocodance\"}]}", "UTF-8");
        String close = "privotec://?response=" + URLEncoder.encode("{\"actions\":[{\"type\":\"close\"}]}", "UTF-8");
        // No entry name is given, so the page is written as plain HTML rather than zipped.
        serve("promotionPage/gameStart.html", null, "<html><body style=\"background:#fff\"><h1>Coco Dance is out!</h1><a href=\"" + install
                + "\">Install</a> <a href=\"" + close + "\">Close</a></body></html>");
        File image = new File(mFilesRoot, "youtube/vi/cocoBallet1/hqdefault.jpg");
        image.getParentFile().mkdirs();
        // Files.copy throws FileAlreadyExistsException if the target exists. The temporary root is
        // new, so the target never exists here.
        Files.copy(Paths.get("src/test/resources/example/hqdefault.jpg"), image.toPath());
    }

    /** Serves the text at the path, zipped as the entry when one is named. */
    private void serve(String path, String entry, String text) throws Exception {
        File file = new File(mFilesRoot, path);
        file.getParentFile().mkdirs();
        if (entry == null) {
            Files.write(file.toPath(), text.getBytes("UTF-8"));
            return;
        }
        // Closing the stream writes the zip's central directory. An archive left unclosed is
        // unreadable.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** The configuration the game ships, pointed at the servers on this machine. */
    public JSONObject sampleConfig() throws Exception {
        // A classpath-root resource. If it is missing, in is null and readAllBytes throws
        // NullPointerException.
        try (InputStream in = GameHost.class.getResourceAsStream("/example/psdkConfig.json")) {
            String text = new String(in.readAllBytes(), "UTF-8")
                    .replace("http://FILES", mFileServer.getAddress())
                    .replace("http://CONSENT", mConsentServer.getAddress());
            return new JSONObject(text);
        }
    }

    /** Launches the game's activity and starts the PSDK with the configuration, as the game's first scene does. */
    public UnityHostActivity launch(JSONObject config) {
        mConfig = config;
        // Only create() runs here: setup needs mLayout, which onCreate builds. start() and
        // resume() come after setup so that the activity forwards them to a life cycle manager
        // that exists.
        mController = Robolectric.buildActivity(UnityHostActivity.class).create();
        mActivity = mController.get();
        // mCrossDevicePersistencyDelegate is read at this moment, so assign it before launch() for
        // it to take effect.
        ServiceManager.instance().setup(mActivity, config, mActivity.mLayout, mDelegates, mCrossDevicePersistencyDelegate,
                mDelegates, mDelegates, mDelegates, mDelegates.mYouTubeDelegate);
        mController.start().resume();
        // Runs the main-looper tasks that setup and start posted.
        idle();
        return mActivity;
    }

    /** Ends the game's activity, as when the player leaves the game. */
    public void quit() {
        // Same order as Android: each step is forwarded to the PSDK before the activity goes away.
        mController.pause().stop().destroy();
        idle();
    }

    /**
     * Stops only the servers. The activity and the temporary directories stay as they are.
     */
    public void stop() {
        mFileServer.stop();
        mConsentServer.stop();
    }

    public static void idle() {
        // Runs only the main-looper tasks due at the current clock time. Background threads are
        // not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work such as HTTP calls included). */
    public static boolean waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time. A timeout returns false instead of throwing, so callers
        // that ignore the result just carry on.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // A real sleep lets background threads, such as the servers and downloads, make
                // progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The first view of the type in the view's tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and pre-order, and the starting view itself counts.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test sits in the loop condition, so leaf views never enter the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void title(String title) {
        System.out.println();
        System.out.println("=== " + title + " ===");
    }
}
