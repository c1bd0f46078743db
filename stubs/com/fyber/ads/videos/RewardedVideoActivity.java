// Stand-in for the Fyber SDK's rewarded video screen (not served by any registry): the activity that the ad Intent opens; it plays to the end (later on the main looper) and finishes with ENGAGEMENT_STATUS CLOSE_FINISHED, or CLOSE_ABORTED when the user backs out first.
package com.fyber.ads.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoActivity extends Activity {
    public static final String ENGAGEMENT_STATUS = "ENGAGEMENT_STATUS";
    public static final String CLOSE_FINISHED = "CLOSE_FINISHED";
    public static final String CLOSE_ABORTED = "CLOSE_ABORTED";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mVideoEnded = new Runnable() {
        @Override
        public void run() {
            close(CLOSE_FINISHED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler.post(mVideoEnded);
    }

    @Override
    public void onBackPressed() {
        close(CLOSE_ABORTED);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mVideoEnded);
        super.onDestroy();
    }

    private void close(String engagementStatus) {
        if (isFinishing()) {
            return;
        }
        mHandler.removeCallbacks(mVideoEnded);
        setResult(RESULT_OK, new Intent().putExtra(ENGAGEMENT_STATUS, engagementStatus));
        finish();
    }
}
