/*
 * Process-wide singleton around the Vungle SDK that passes each init, load and play callback on to
 * every registered TTVungleListener in the order they were added. The expected order of calls is
 * init with the activity and app id, then addPlacementId and addListener, then start, which
 * initializes the SDK and builds the load and play callbacks. loadAd and playAd hand those
 * callbacks to the SDK. While the SDK is not yet initialized, loadAd retries once a second and
 * reports a load error after five retries. Consent is set when initialization succeeds, and
 * setConsent can push it to a mediation adapter class found by reflection.
 */
package com.privotec.wrappers.vungle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VungleWrapper {
    private static final String TAG = VungleWrapper.class.getSimpleName();

    /**
     * Counts consecutive loadAd retries while the SDK is uninitialized; it is shared by all
     * placements and reset by init and when the limit is reached.
     */
    private int mRetryCount;

    @SuppressLint("StaticFieldLeak")
    private static VungleWrapper mInstance = null;
    public static VungleWrapper getInstance() {
        if (mInstance == null)
        {
            mInstance = new VungleWrapper();
        }
        return mInstance;
    }


    private LoadAdCallback mVungleLoadAdCallback;
    private PlayAdCallback mPlayAdCallback;
    private Activity mActivity;
    private String mAppId;
    /**
     * Passed to Vungle.init by start, so placements have to be added before start is called.
     */
    private List<String> mPlacementIds = new ArrayList<>();
    private List<TTVungleListener> mListeners = new ArrayList<>();

    private VungleWrapper() {

    }

    public void init(Activity activity, String appId) {
        mActivity = activity;
        mAppId = appId;
        mRetryCount = 0;
    }

    public void addPlacementId(String placementId) {
        mPlacementIds.add(placementId);
    }

    public void start() {
        // Nothing happens unless an app id and at least one placement are set; in that case the
        // load and play callbacks stay unset.
        if (((mAppId != null) && (!mAppId.isEmpty()) && (!mPlacementIds.isEmpty()))) {
            Vungle.init(mPlacementIds, mAppId, mActivity.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
                    // With no ConsentInstructor available, the consent status is left unchanged;
                    // listeners are notified after any consent update.
                    if (consentInstructor != null) {
                        if (consentInstructor.shouldConsent("vungle")) {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN);
                        } else {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT);
                        }
                    }
                    for (TTVungleListener listener : mListeners) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    for (TTVungleListener listener : mListeners) {
                        listener.onError(throwable);
                    }
                }

                @Override
                public void onAutoCacheAdAvailable(String s) {
                    for (TTVungleListener listener : mListeners) {
                        listener.onAutoCacheAdAvailable(s);
                    }

                }
            });

            // Built after Vungle.init has been called; loadAd and playAd pass these objects to the
            // SDK, and each event is dispatched to all listeners.
            mVungleLoadAdCallback = new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementReferenceId) {

                    for (TTVungleListener listener : mListeners) {
                        listener.onAdLoad(placementReferenceId);
                    }
                }

                @Override
                public void onError(String placementReferenceId, Throwable throwable) {
                    for (TTVungleListener listener : mListeners) {
                        listener.onLoadedError(placementReferenceId, throwable);
                    }
                }
            };

            mPlayAdCallback = new PlayAdCallback() {
                @Override
                public void onAdStart(String placementReferenceId) {
                    for (TTVungleListener listener : mListeners) {
                        listener.onAdStart(placementReferenceId);
                    }
                }

                @Override
                public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
                    for (TTVungleListener listener : mListeners) {
                        listener.onAdEnd(placementReferenceId, completed, isCTAClicked);
                    }
                }

                @Override
                public void onError(String placementReferenceId, Throwable throwable) {
                    for (TTVungleListener listener : mListeners) {
                        listener.onShownError(placementReferenceId, throwable);
                    }
                }
            };
        }
    }

    public void addListener(TTVungleListener listener) {
        mListeners.add(listener);
    }

    /**
     * Example with the SDK still uninitialized: calls one to five raise mRetryCount from 0 to 5
     * and each schedules another try one second later. The sixth call finds 5 >= 5, reports a load
     * error with a null throwable and resets the count, about five seconds after the first call.
     */
    public void loadAd(final String placement) {
        if (Vungle.isInitialized()) {
            Vungle.loadAd(placement, mVungleLoadAdCallback);
        } else {
            if (mRetryCount >= 5) {
                mVungleLoadAdCallback.onError(placement, null);
                mRetryCount = 0;
            } else {
                mRetryCount++;
                Log.d(TAG, "Vungle has not been initialized yet, retrying in 1 sec.");
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Each retry gets its own Timer, which is cancelled inside its task so its
                        // thread ends after this single run.
                        timer.cancel();
                        Log.d(TAG, "Load error, requesting new interstitial.");
                        // The retry runs on the timer thread, not on the thread that first called
                        // loadAd.
                        loadAd(placement);
                    }
                }, 1000);
            }
        }
    }

    public boolean isAdPlayable(String placement) {
        // Asks the SDK directly without checking whether it is initialized.
        return Vungle.canPlayAd(placement);
    }

    public void playAd(String placement, AdConfig config) {
        Vungle.playAd(placement, config, mPlayAdCallback);
    }

    @SuppressWarnings("unchecked")
    public static void setConsent(Activity activity) {
        try {
            Class clazz = Class.forName("com.vungle.mediation.VungleConsent");
            if (clazz != null) {
                try {
                    Method method = clazz.getMethod("updateConsentStatus", Vungle.Consent.class);
                    ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
                    method.invoke(null, consentInstructor.shouldConsent("vungle") ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
