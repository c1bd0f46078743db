// Stand-in for the Fyber SDK's RewardedVideoRequester (not served by any registry): requests a rewarded video; the answer (an Intent for RewardedVideoActivity) comes later on the main looper.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.videos.RewardedVideoActivity;

public class RewardedVideoRequester {

    private final RequestCallback mCallback;
    private boolean mNotifyUserOnCompletion = true;

    private RewardedVideoRequester(RequestCallback callback) {
        mCallback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester notifyUserOnCompletion(boolean notifyUser) {
        mNotifyUserOnCompletion = notifyUser;
        return this;
    }

    public void request(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    mCallback.onRequestError(RequestError.NULL_CONTEXT);
                } else {
                    mCallback.onAdAvailable(new Intent(context, RewardedVideoActivity.class));
                }
            }
        });
    }
}
