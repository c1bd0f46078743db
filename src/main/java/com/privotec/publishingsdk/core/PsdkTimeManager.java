package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.os.SystemClock;

import com.privotec.publishingsdk.core.utils.LocalStorage;

/**
 * Counts the time the game is in the foreground: in this session, and over all sessions.
 */
public class PsdkTimeManager extends AppLifeCycleDelegate {
    private static final String PERSISTENCY_KEY_TOTAL_GAME_TIME = "psdkTotalGameTime";

    private final LocalStorage mLocalStorage;
    private final long mPreviousGameTime;
    private long mSessionTime;
    private long mForegroundSince;

    public PsdkTimeManager(Activity activity) {
        mLocalStorage = new LocalStorage(activity);
        mPreviousGameTime = mLocalStorage.getLong(PERSISTENCY_KEY_TOTAL_GAME_TIME, 0);
        mForegroundSince = SystemClock.elapsedRealtime();
    }

    /** milliseconds in the foreground in this session */
    public synchronized long getTotalSessionTime() {
        long time = mSessionTime;
        if (mForegroundSince >= 0) {
            time += SystemClock.elapsedRealtime() - mForegroundSince;
        }
        return time;
    }

    /** milliseconds in the foreground over all sessions */
    public long getTotalGameTime() {
        return mPreviousGameTime + getTotalSessionTime();
    }

    @Override
    public synchronized void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        if (mForegroundSince < 0) {
            mForegroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onPaused() {
        if (mForegroundSince >= 0) {
            mSessionTime += SystemClock.elapsedRealtime() - mForegroundSince;
            mForegroundSince = -1;
        }
        mLocalStorage.setLong(PERSISTENCY_KEY_TOTAL_GAME_TIME, getTotalGameTime());
    }
}
