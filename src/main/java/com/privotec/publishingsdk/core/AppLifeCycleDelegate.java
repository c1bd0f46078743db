/*
 * Base class for lifecycle listeners. Every hook does nothing, and the two boolean hooks return
 * false, meaning not handled, so a subclass overrides only the events it needs.
 */
package com.privotec.publishingsdk.core;

import android.content.Intent;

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

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }
}
