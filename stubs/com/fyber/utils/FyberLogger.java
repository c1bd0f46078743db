// Stand-in for the Fyber SDK's FyberLogger (not served by any registry): turns the SDK's logging on or off.
package com.fyber.utils;

public class FyberLogger {
    private static volatile boolean sEnabled = false;

    private FyberLogger() {
    }

    /**
     * Only stores the flag; this stub writes no SDK logs.
     */
    public static void enableLogging(boolean enabled) {
        sEnabled = enabled;
    }
}
