package com.privotec.androidpermissionswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.quabelix.cocoballerina.example.GameHost;
import com.quabelix.cocoballerina.example.UnityHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void requestedPermissionsReachTheGameThroughTheHostActivity() throws Exception {
        GameHost host = new GameHost();
        UnityHostActivity activity = host.launch(host.sampleConfig());
        AndroidPermissionsWrapper permissions = new AndroidPermissionsWrapper(activity, host.mDelegates);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(permissions.checkSelfPermission(Manifest.permission.CAMERA));
        assertFalse(permissions.checkSelfPermission(Manifest.permission.RECORD_AUDIO));

        permissions.requestPermissions("android.permission.CAMERA;android.permission.RECORD_AUDIO");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AndroidPermissionsWrapper.PERMISSION_ID, request.requestCode);
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

        activity.onRequestPermissionsResult(7, request.requestedPermissions, results);
        assertTrue(host.mDelegates.mCalls.stream().noneMatch(c -> c.startsWith("onRequestPermissionsResult")));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(host.mDelegates.heard(
                "onRequestPermissionsResult(android.permission.CAMERA;true;android.permission.RECORD_AUDIO;false)"));
        host.stop();
    }
}
