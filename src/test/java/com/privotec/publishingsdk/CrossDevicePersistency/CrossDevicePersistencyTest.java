package com.privotec.publishingsdk.CrossDevicePersistency;

import static com.quabelix.cocoballerina.example.CrossDevicePersistencyExample.aMinuteLater;
import static com.quabelix.cocoballerina.example.CrossDevicePersistencyExample.dialogOn;
import static com.quabelix.cocoballerina.example.CrossDevicePersistencyExample.onDrive;
import static com.quabelix.cocoballerina.example.CrossDevicePersistencyExample.otherDevice;
import static com.quabelix.cocoballerina.example.CrossDevicePersistencyExample.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.quabelix.cocoballerina.example.CrossDevicePersistencyExample.OtherDevice;
import com.quabelix.cocoballerina.example.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CrossDevicePersistencyTest {
    private GameHost mHost;
    private final List<String> mGameHeard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mHost = new GameHost();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The start, with a configuration naming only this service. */
    private CrossDevicePersistencyImpl launch() throws Exception {
        mHost.launch(new JSONObject("{\"crossDevicePersistency\":{}}"));
        return ServiceManager.instance().getCrossDevicePersistency();
    }

    /**
     * Device A (the game, through the start) and device B, signed in with one account. A minute passes: A, which
     * created the Drive file, checks it once more at its next sync (for a duplicate another device made meanwhile).
     */
    private OtherDevice twoDevices(CrossDevicePersistencyImpl a) {
        signIn(a);
        OtherDevice b = otherDevice(mHost.mConfig).get();
        signIn(b.mPersistency);
        aMinuteLater();
        return b;
    }

    /** B changes level, which A has, and sets coins, which A has not; A hears it at its next sync. */
    private void deviceBChanges(OtherDevice b) {
        b.mPersistency.setObject("level", 4);
        b.mPersistency.setObject("coins", 9);
        aMinuteLater();
    }

    @Test
    public void valuesReachTheOtherDeviceAndAConflictAsksThePlayer() throws Exception {
        CrossDevicePersistencyImpl a = launch();
        a.setObject("level", 3);
        OtherDevice b = twoDevices(a);
        assertEquals(3, b.mPersistency.objectForKey("level"));
        deviceBChanges(b);

        AlertDialog dialog = dialogOn(mHost.mActivity);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Local
        GameHost.idle();
        // A keeps its level, takes B's coins, and Drive holds the same
        assertEquals(3, a.objectForKey("level"));
        assertEquals(9, a.objectForKey("coins"));
        assertEquals("{\"level\":3,\"coins\":9}", onDrive(mHost.mActivity).toString());
    }

    @Test
    public void theGamesAnswerMergesPreferringLocalOrRemoteOrHandsTheChoiceToThePSDK() throws Exception {
        mHost.mCrossDevicePersistencyDelegate = new CrossDevicePersistencyDelegate() {
            @Override
            public void onStoreChangeReasonKey(String[] keys, int reason) {
                mGameHeard.add("change " + Arrays.toString(keys));
            }

            @Override
            public void onUpdate(String[] keys) {
                mGameHeard.add("update " + Arrays.toString(keys));
            }
        };
        CrossDevicePersistencyImpl a = launch();
        a.setObject("outfit", "tutu");
        a.setObject("level", 3);
        OtherDevice b = twoDevices(a);
        deviceBChanges(b);
        assertEquals(Arrays.asList("update [outfit, level]", "change [level, coins]"), mGameHeard);
        assertNull(dialogOn(mHost.mActivity));

        a.onStoreChangeResponse("REMOTE");
        GameHost.idle();
        assertEquals("{\"outfit\":\"tutu\",\"level\":4,\"coins\":9}", onDrive(mHost.mActivity).toString());
        assertEquals(4, a.objectForKey("level"));

        b.mPersistency.setObject("outfit", "swan");
        aMinuteLater();
        a.onStoreChangeResponse("LOCAL");
        GameHost.idle();
        assertEquals("tutu", onDrive(mHost.mActivity).get("outfit"));

        a.onStoreChangeResponse("INTERNAL_PSDK");
        assertNotNull(dialogOn(mHost.mActivity));
    }

    @Test
    public void theDialogIsNotShownTwice() throws Exception {
        CrossDevicePersistencyImpl a = launch();
        a.setObject("level", 3);
        OtherDevice b = twoDevices(a);
        deviceBChanges(b);
        assertNotNull(dialogOn(mHost.mActivity));
        int shown = ShadowDialog.getShownDialogs().size();

        b.mPersistency.setObject("level", 5);
        aMinuteLater();
        a.onStoreChangeResponse("INTERNAL_PSDK");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theCachedJsonSurvivesARestartAndAnUnknownKeyIsNull() throws Exception {
        CrossDevicePersistencyImpl a = launch();
        a.setObject("level", 3);
        a.setObject("outfit", "tutu");
        mHost.quit();
        a = launch();
        assertEquals(3, a.objectForKey("level"));
        assertEquals("tutu", a.objectForKey("outfit"));
        assertNull(a.objectForKey("neverSet"));
    }
}
