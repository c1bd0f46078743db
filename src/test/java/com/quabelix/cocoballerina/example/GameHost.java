package com.quabelix.cocoballerina.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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
    public final File mFilesRoot;
    public final FileServer mFileServer;
    public final ConsentServer mConsentServer;
    public final GameDelegates mDelegates = new GameDelegates();
    /** the game's cross-device persistency delegate; without one the PSDK asks the player itself */
    public CrossDevicePersistencyDelegate mCrossDevicePersistencyDelegate;
    public ActivityController<UnityHostActivity> mController;
    public UnityHostActivity mActivity;
    public JSONObject mConfig;

    public GameHost() throws Exception {
        mFilesRoot = Files.createTempDirectory("psdk-files").toFile();
        mFileServer = new FileServer(mFilesRoot);
        mConsentServer = new ConsentServer();
        System.setProperty("drive.stub.root", Files.createTempDirectory("drive").toString());
    }

    /** The configuration the game ships, pointed at the servers on this machine. */
    public JSONObject sampleConfig() throws Exception {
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
        mController = Robolectric.buildActivity(UnityHostActivity.class).create();
        mActivity = mController.get();
        ServiceManager.instance().setup(mActivity, config, mActivity.mLayout, mDelegates, mCrossDevicePersistencyDelegate,
                mDelegates, mDelegates, mDelegates, mDelegates.mYouTubeDelegate);
        mController.start().resume();
        idle();
        return mActivity;
    }

    /** Ends the game's activity, as when the player leaves the game. */
    public void quit() {
        mController.pause().stop().destroy();
        idle();
    }

    public void stop() {
        mFileServer.stop();
        mConsentServer.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work such as HTTP calls included). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static void title(String title) {
        System.out.println();
        System.out.println("=== " + title + " ===");
    }
}
