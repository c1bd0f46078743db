// Stand-in for Unity's UnityPlayer (the game engine hosting this plugin): holds the current activity
// and prints and records each message the Java side sends to the game's scripts.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the game, in order, as {gameObject, method, message}. */
    public static final List<String[]> sMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * This stub only prints and records the message, while Unity calls the named method on the
     * named game object.
     */
    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage: " + obj + "." + method + "(" + msg + ")");
        sMessages.add(new String[] {obj, method, msg});
    }
}
