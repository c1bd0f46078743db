/*
 * Tracks play time across sessions. It counts foreground time from construction, closes each
 * stretch in onPaused and opens a new one in onResume. On each pause it writes the earlier
 * sessions' total plus this session's time to LocalStorage. It gets those hooks only once
 * registered with AppLifeCycleMgr, which ServiceManager does.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.os.SystemClock;

import com.privotec.publishingsdk.core.utils.LocalStorage;

public class PsdkTimeManager extends AppLifeCycleDelegate {
    private static final String PERSISTENCY_KEY_TOTAL_GAME_TIME = "psdkTotalGameTime";

    private final LocalStorage mLocalStorage;
    private final long mPreviousGameTime;
    private long mSessionTime;
    /**
     * Start of the current foreground stretch in elapsed-realtime milliseconds, or -1 while
     * paused.
     */
    private long mForegroundSince;

    public PsdkTimeManager(Activity activity) {
        mLocalStorage = new LocalStorage(activity);
        mPreviousGameTime = mLocalStorage.getLong(PERSISTENCY_KEY_TOTAL_GAME_TIME, 0);
        // Counting starts at construction, so the first onResume finds a stretch open and leaves
        // it.
        mForegroundSince = SystemClock.elapsedRealtime();
    }

    public synchronized long getTotalSessionTime() {
        long time = mSessionTime;
        if (mForegroundSince >= 0) {
            time += SystemClock.elapsedRealtime() - mForegroundSince;
        }
        return time;
    }

    public long getTotalGameTime() {
        return mPreviousGameTime + getTotalSessionTime();
    }

    @Override
    public synchronized void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        // A new stretch starts only after a pause, so repeated resumes don't reset the start time.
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
        // For example, 600000 ms stored before plus 90000 ms this session saves 690000.
        // mPreviousGameTime is read only once, so repeated pauses don't count the same time twice.
        mLocalStorage.setLong(PERSISTENCY_KEY_TOTAL_GAME_TIME, getTotalGameTime());
    }
}
