/*
 * Stands in for the game's Unity activity. onCreate installs a FrameLayout as its content and
 * makes this activity UnityPlayer.currentActivity. Start, resume, pause, stop, destroy, activity
 * results and back presses are passed to the AppLifeCycleMgr that ServiceManager holds at that
 * moment, and are skipped while there is none. Permission results go to the permissions wrapper
 * instead.
 */
package com.quabelix.cocoballerina.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.privotec.androidpermissionswrapper.AndroidPermissionWrapperActivty;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;
import com.unity3d.player.UnityPlayer;

/**
 * Plays the part of the game's Unity activity: it hosts the game's layout and forwards its life cycle,
 * activity results, back presses and permission results to the plugins, as the game's activity does.
 */
public class UnityHostActivity extends Activity {
    /**
     * The activity's content root, created in onCreate and null before it.
     */
    public FrameLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
        // Plugin code that reaches the activity through UnityPlayer.currentActivity sees this
        // instance from here on.
        UnityPlayer.currentActivity = this;
    }

    /**
     * Looked up on every call rather than kept in a field, so the callbacks reach whichever
     * manager ServiceManager holds at that moment; it is null before the PSDK starts.
     */
    private AppLifeCycleMgr lifeCycle() {
        return ServiceManager.instance().getAppLifeCycleMgr();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (lifeCycle() != null) {
            lifeCycle().onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lifeCycle() != null) {
            lifeCycle().onResume();
        }
    }

    @Override
    protected void onPause() {
        // The manager hears pause, stop and destroy before the framework's super call, the reverse
        // of start and resume, so it acts while the activity is still in its earlier state.
        if (lifeCycle() != null) {
            lifeCycle().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (lifeCycle() != null) {
            lifeCycle().onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (lifeCycle() != null) {
            lifeCycle().onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (lifeCycle() != null) {
            lifeCycle().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The manager gets the press first; the default handling, which finishes the activity,
        // runs only when there is no manager or it returns false.
        if (lifeCycle() == null || !lifeCycle().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go straight to the wrapper's static handler, not to super or the
        // life-cycle manager.
        AndroidPermissionWrapperActivty.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
