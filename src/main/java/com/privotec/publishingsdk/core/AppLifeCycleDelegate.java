package com.privotec.publishingsdk.core;

import android.content.Intent;

/**
 * Receives the host activity's life cycle from AppLifeCycleMgr.
 * Every callback does nothing unless a service overrides it.
 */
public abstract class AppLifeCycleDelegate {

    public void onStart() {
    }

    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
    }

    public void onPaused() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** @return true when the delegate handled the activity result */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** @return true when the delegate consumed the back press */
    public boolean onBackPressed() {
        return false;
    }
}
