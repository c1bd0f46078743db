/*
 * Sends string messages to the Unity GameObject named PSDKUnityBridge through UnitySendMessage.
 * blockTouches forwards "true" or "false" to that object's OnBlockTouches method.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityUtils {
    private static final String TAG = UnityUtils.class.getSimpleName();
    public static final String UNITY_BRIDGE_OBJECT = "PSDKUnityBridge";

    public static void psdkUnitySendMessage(String method, String message) {
        Log.v(TAG, "psdkUnitySendMessage " + method + " - " + message);
        UnityPlayer.UnitySendMessage(UNITY_BRIDGE_OBJECT, method, message);
    }

    public static void blockTouches(boolean shouldBlock) {
        psdkUnitySendMessage("OnBlockTouches", Boolean.toString(shouldBlock));
    }
}
