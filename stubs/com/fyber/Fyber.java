// Stand-in for the Fyber SDK's Fyber (not served by any registry): starts the SDK with an app id and an optional security token.
package com.fyber;

import android.app.Activity;

public class Fyber {
    private final String mAppId;
    private final Activity mActivity;
    private String mSecurityToken;

    private Fyber(String appId, Activity activity) {
        mAppId = appId;
        mActivity = activity;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId, activity);
    }

    public Fyber withSecurityToken(String securityToken) {
        mSecurityToken = securityToken;
        return this;
    }

    public Settings start() {
        return new Settings();
    }

    /** The settings of the started SDK (the program reads none). */
    public static class Settings {
    }
}
