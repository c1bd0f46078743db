/*
 * Passes activity lifecycle events to registered delegates and keeps a launch counter. The
 * constructor increments a session number stored in LocalStorage, so each construction counts as a
 * new session. Each handler loops over a copy of the delegate list taken under the lock. A
 * delegate may therefore register another during a callback; the new one joins from the next
 * event.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;

import java.util.ArrayList;
import java.util.List;

public class AppLifeCycleMgr {
    private static final String TAG = AppLifeCycleMgr.class.getSimpleName();
    private static final String PERSISTENCY_KEY_SESSION_NUMBER = "psdkSessionNumber";

    private final List<AppLifeCycleDelegate> mDelegates = new ArrayList<>();
    private final int mSessionNumber;
    private boolean mResumedOnce;
    /**
     * Set by ServiceManager once onPSDKReady has been sent; it keeps the consent services from
     * being started twice.
     */
    public boolean mOnPSDKReadySent;

    public AppLifeCycleMgr(Activity activity) {
        LocalStorage localStorage = new LocalStorage(activity);
        // Stored as a long and narrowed to int. The first launch reads 0 and becomes session 1.
        mSessionNumber = (int) localStorage.getLong(PERSISTENCY_KEY_SESSION_NUMBER, 0) + 1;
        localStorage.setLong(PERSISTENCY_KEY_SESSION_NUMBER, mSessionNumber);
        Log.v(TAG, "session number " + mSessionNumber);
    }

    public int getSessionNumber() {
        return mSessionNumber;
    }

    public synchronized void register(AppLifeCycleDelegate delegate) {
        // Null and already registered delegates are ignored, so each delegate hears an event once,
        // in the order of registration.
        if (delegate != null && !mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    private synchronized List<AppLifeCycleDelegate> delegates() {
        return new ArrayList<>(mDelegates);
    }

    public void onStart() {
        for (AppLifeCycleDelegate delegate : delegates()) {
            delegate.onStart();
        }
    }

    public void onResume() {
        // The first onResume after construction reports ALCRS_RESTART_APP, and every later one
        // reports ALCRS_RESUME.
        AppLifeCycleResumeState state = mResumedOnce ? AppLifeCycleResumeState.ALCRS_RESUME : AppLifeCycleResumeState.ALCRS_RESTART_APP;
        mResumedOnce = true;
        for (AppLifeCycleDelegate delegate : delegates()) {
            delegate.onResume(state, this);
        }
    }

    public void onPause() {
        for (AppLifeCycleDelegate delegate : delegates()) {
            delegate.onPaused();
        }
    }

    public void onStop() {
        for (AppLifeCycleDelegate delegate : delegates()) {
            delegate.onStop();
        }
    }

    public void onDestroy() {
        for (AppLifeCycleDelegate delegate : delegates()) {
            delegate.onDestroy();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (AppLifeCycleDelegate delegate : delegates()) {
            // The non-short-circuit OR lets every delegate see the result even after one has
            // handled it. The total is true if any delegate returned true.
            handled |= delegate.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public boolean onBackPressed() {
        for (AppLifeCycleDelegate delegate : delegates()) {
            // Unlike onActivityResult, the first delegate that returns true ends the loop, and
            // later delegates are not asked.
            if (delegate.onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
