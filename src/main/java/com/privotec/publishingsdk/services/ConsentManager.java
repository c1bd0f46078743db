/*
 * Works out which ad-consent mode applies to this app user, keeps it on the device and reports it
 * to a consent server. The constructor loads the bundled form paths and the stored mode, then asks
 * for the advertising ID. Once the ID is known and the audience mode is settled, manageConsent
 * posts once, on a worker thread, to the config endpoint. The reply decides whether the stored
 * mode, a remote default or a server override applies, or whether a consent form must be shown. A
 * form is shown at once, or deferred through mWaitForSplashIsDone until onSplashRemoved. Its
 * "setConsent" action leads to setConsent, which stores the choice, notifies listeners or
 * providers and posts it. Failed set and forget posts are flagged in local storage and retried on
 * the next resume or restart.
 */
package com.privotec.publishingsdk.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SplashDelegate so the splash lifecycle can report when a deferred consent form may be
 * shown.
 */
public class ConsentManager implements SplashDelegate {
    private static final String TAG = ConsentManager.class.getSimpleName();
    /**
     * Storage key for the string form of the last stored ConsentType. The constructor reads it and
     * updateConsent writes it.
     */
    private static final String PERSISTENCY_KEY_LOCAL_CONSENT_MODE = "psdkLocalConsentMode";
    /**
     * Boolean storage flag set when a consent post could not be sent and cleared after a 200
     * reply. The resume handler checks it and resends the post.
     */
    private static final String PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND = "failedServerData";
    /**
     * Boolean storage flag for a forget request that still has to be sent. It follows the same
     * set, clear and resend cycle as the consent-data flag.
     */
    private static final String PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND = "failedServerForgetRequestSend";
    /**
     * Shown only when a user-started forget request fails. Background retries never show it.
     */
    private static final String MESSAGE_FORGET_USER_FAILED = "Failed to connect to server. Request to forget will be resent automatically next time you start the app";
    private static final String MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED = "Failed to connect to server. Request to update consent will be resent automatically next time you start the app.";
    /**
     * Asset-relative path. The constructor checks that the file exists and then turns it into a
     * file URL.
     */
    private static final String PSDK_CONSENT_POPUP_DEFAULT_URL = "consentForm/index.html";
    private static final String PRIVACY_SETTINGS_DEFAULT_URL = "privacyForm/index.html";
    /**
     * Keys read from the server config reply. The form URL and version keys are also used in the
     * consent post.
     */
    private static final String CONFIG_KEY_REMOTE_CONSENT_MODE = "remoteConsentMode";
    private static final String CONFIG_KEY_USE_LOCAL_CONSENT = "useLocalConsent";
    private static final String CONFIG_KEY_OVERRIDE_CONSENT_MODE = "overrideConsentMode";
    private static final String CONFIG_KEY_PSDK_CONSENT_FORM_URL = "consentFormURL";
    private static final String CONFIG_KEY_PSDK_CONSENT_FORM_VERSION = "consentFormVersion";
    private static final String CONFIG_KEY_PRIVACY_SETTINGS_URL = "privacySettingsURL";
    /**
     * Used when the constructor receives a null server domain.
     */
    private static final String DEFAULT_SERVER_DOMAIN = "api.consent-server.example";
    /**
     * Timeout passed to every HttpConnector.postData call in this class.
     */
    private static final int SERVER_REQUEST_TIMEOUT = 4000;

    /**
     * Set by onSplashRemoved. The worker in manageConsent reads it to choose between showing the
     * form now and deferring it.
     */
    private boolean mSplashIsDone;
    /**
     * Set when a needed form was deferred because the splash was still up. onSplashRemoved clears
     * it once it shows the form.
     */
    private boolean mWaitForSplashIsDone;
    /**
     * Read from config key "usePSDKGDPRPopups", default true. When false, no form is shown here
     * and the startup delegate gets the computed form type instead.
     */
    private boolean mUsePSDKGDPRPopups;
    /**
     * Full file URL of the bundled page, or null when the asset is missing. A null value removes
     * the offline fallback for that page.
     */
    private String mLocalPrivacySettingsUrl;
    private String mLocalConsentFormUrl;
    private String mLocalConsentFormVersion;
    /**
     * Listeners waiting for a valid consent status. Both notification paths clear the set
     * afterwards, so each registered listener is called at most once.
     */
    private Set<ConsentListener> mConsentListeners;
    private PublishingSDKAppInfo mAppInfo;
    /**
     * One-shot guard. It is cleared as soon as manageConsent passes its gates, so the config
     * request runs at most once per instance.
     */
    private boolean mShouldCallManageConsent;
    private boolean mAdInfoReceived;
    /**
     * May stay null. The config request then sends "anonymous", and set and forget posts are only
     * flagged for a later retry.
     */
    private String mAdvertisingId;
    private boolean mNoAdsPurchased;
    /**
     * Starts true. It is cleared when a stored, remote or override mode settles, on server
     * failure, or by setConsent.
     */
    private boolean mIsConsentNeeded;

    /**
     * Current mode. It stays UNKNOWN until it is restored from storage, received from the server,
     * chosen in a form or set by the failure fallback.
     */
    private ConsentType mLocalConsentMode;
    private StartupDelegate mStartUpDelegate;
    private LocalStorage mLocalStorage;
    private String mServerDomain;
    /**
     * Last successful config reply. Its keys are copied into the consent-ready analytics event.
     */
    private JSONObject mResponse;
    /**
     * Values from the server. They stay null when the request fails or the reply lacks those keys.
     */
    private String mConsentFormUrl;
    private String mPrivacySettingsUrl;
    private String mConsentFormVersion;
    /**
     * True unless the last config request returned 200 with a body. It is reported in the
     * analytics event.
     */
    private boolean mFailedToConnect;
    /**
     * Shared action mapped as "setConsent" on both the consent form and the privacy settings view.
     */
    private TTFormWebView.TTFormAction mSetConsentFormAction;
    /**
     * Kept so the back-press handler can close the privacy view while it is displayed.
     */
    private TTFormWebView mTTFormWebViewPrivacySettings;

    /**
     * Set while the privacy settings view is open. It blocks a second view and lets back press
     * close the first.
     */
    private boolean mPrivacyWebViewDisplayed = false;

    public boolean isPrivacyWebViewDisplayed() {
        return mPrivacyWebViewDisplayed;
    }

    public static interface ConsentListener {
        void onReceivedValidConsentStatus();
    }

    /**
     * The order of steps matters. Storage, the stored mode and mSetConsentFormAction must be ready
     * before the advertising-ID lookup, because a synchronous result calls manageConsent at once
     * and its worker uses all three.
     */
    public ConsentManager(PublishingSDKAppInfo appInfo, String serverDomain, StartupDelegate startupDelegate,
                          boolean noAdsPurchased, JSONObject config) {
        // Defaults to "NA". The consent post sends this version when the device is offline.
        mLocalConsentFormVersion = config.optString(CONFIG_KEY_PSDK_CONSENT_FORM_VERSION, "NA");
        mUsePSDKGDPRPopups = config.optBoolean("usePSDKGDPRPopups", true);
        mConsentListeners = new HashSet<>();
        mAppInfo = appInfo;
        mNoAdsPurchased = noAdsPurchased;
        mShouldCallManageConsent = true;
        mIsConsentNeeded = true;
        mLocalConsentMode = ConsentType.UNKNOWN;
        mStartUpDelegate = startupDelegate;
        mServerDomain = serverDomain;
        AssetManager assetManager = mAppInfo.getActivity().getAssets();
        mLocalPrivacySettingsUrl = PRIVACY_SETTINGS_DEFAULT_URL;
        if (!Utils.fileExistsInAssets(mLocalPrivacySettingsUrl, assetManager)) {
            mLocalPrivacySettingsUrl = null;
            Log.e(TAG, "Missing from assets privacySettings.html file.");
        }
        else {
            mLocalPrivacySettingsUrl = "file:///android_asset/" + mLocalPrivacySettingsUrl;
        }
        mLocalConsentFormUrl = PSDK_CONSENT_POPUP_DEFAULT_URL;
        if (!Utils.fileExistsInAssets(mLocalConsentFormUrl, assetManager)) {
            mLocalConsentFormUrl = null;
            Log.e(TAG, "Missing from assets consentPopup.html file.");
        }
        else {
            mLocalConsentFormUrl = "file:///android_asset/" + mLocalConsentFormUrl;
        }

        if (mServerDomain == null) {
            mServerDomain = DEFAULT_SERVER_DOMAIN;
        }

        mLocalStorage = new LocalStorage(mAppInfo.getActivity());
        // Restores the mode saved by updateConsent. If the key is absent or null, the mode stays
        // UNKNOWN.
        if (mLocalStorage.hasKey(PERSISTENCY_KEY_LOCAL_CONSENT_MODE)) {
            String consentStr = mLocalStorage.getString(PERSISTENCY_KEY_LOCAL_CONSENT_MODE);
            if (consentStr != null) {
                mLocalConsentMode = ConsentType.fromString(consentStr);
            }
        }

        // Handles the form's "setConsent" call. A missing "consentType" param or an UNKNOWN value
        // is ignored, so a form can never reset the mode to UNKNOWN.
        mSetConsentFormAction = new TTFormWebView.TTFormAction() {
            @Override
            public void doAction(JSONObject params) {
                String consentTypeStr = params.optString("consentType", null);
                if (consentTypeStr != null) {
                    ConsentType consentType = ConsentType.fromString(consentTypeStr);
                    if (consentType != ConsentType.UNKNOWN) {
                        setConsent(consentType);
                    }
                }
            }
        };

        // The ID may come back right away or later through the delegate. Both paths set the same
        // fields and call manageConsent, and the one-shot flag stops a second request once one has
        // started.
        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
            @Override
            public void updateAdvertisingId(@NonNull AdvertisingIdClient.AdInfo adInfo) {
                mAdInfoReceived = true;
                mAdvertisingId = adInfo.getId();
                manageConsent();
            }
        });
        if (adInfo != null) {
            mAdInfoReceived = true;
            mAdvertisingId = adInfo.getId();
            manageConsent();
        }
        // Consent and forget posts that failed earlier are resent on resume or restart. They are
        // sent with isUserRequest false, so no failure dialog appears.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
                if (resumeState == AppLifeCycleResumeState.ALCRS_RESUME ||
                        resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
                    if (mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, false)) {
                        sendServerData(false);
                    }
                    if (mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, false)) {
                        sendForgetUserRequest(false);
                    }
                }
            }

            @Override
            public boolean onBackPressed() {
                // Consumes the back press only when it closes an open privacy settings view.
                // Otherwise it returns false and leaves the press to others.
                boolean result = false;
                if(mPrivacyWebViewDisplayed){
                    mTTFormWebViewPrivacySettings.closeWebView();
                    result = true;
                }
                return  result;
            }
        });
    }

    public void addListener(ConsentListener listener) {
        // Null is ignored, and the HashSet stores a repeated listener only once.
        if (listener != null) {
            mConsentListeners.add(listener);
        }
    }

    /**
     * Three gates can make this call do nothing: audience mode not yet known, advertising info not
     * yet received, or the request already started. It must be called again after the blocking
     * condition changes, as the constructor does for ad info.
     */
    public void manageConsent() {
        GlobalData globalData = ServiceManager.instance().getGlobalData();
        if (globalData.getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG, "manageConsent not calling consent since we are mixed mode and age was not set yet.");
        }
        else if (!mAdInfoReceived) {
            Log.v(TAG, "manageConsent not calling consent we did not receive google ad info yet.");
        }
        else if (!mShouldCallManageConsent) {
            Log.v(TAG, "manageConsent not calling because it was already called.");
        }
        else {
            // Cleared before the thread starts, so any call made while the request is in flight
            // skips it.
            mShouldCallManageConsent = false;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject params = new JSONObject();
                        HttpConnector connector = new HttpConnector();
                        if (mAdvertisingId != null) {
                            params.put("idfa", mAdvertisingId);
                        }
                        else {
                            params.put("idfa", "anonymous");
                        }
                        GlobalData globalData = ServiceManager.instance().getGlobalData();
                        int age = globalData.getAudience().getAge();
                        // An unset age (negative) is sent as "0". For example, -1 becomes "0" and
                        // 25 becomes "25".
                        if (age > -1) {
                            params.put("age", Integer.toString(age));
                        }
                        else {
                            params.put("age", "0");
                        }
                        params.put("audienceMode", globalData.getAudience().getAudienceModeStr());
                        params.put("psdkVersion", "4.12.0.1");
                        // Example: with store "s" and app ID "a", the URL is the domain followed
                        // by /privacy/v4/rest/consent/config/s/a.
                        String url = mServerDomain + "/privacy/v4/rest/consent/config/" + globalData.getStore() + "/" + mAppInfo.getAppId();
                        Pair<Integer, String> responsePair = connector.postData(url, params.toString(), SERVER_REQUEST_TIMEOUT, true);
                        // Assumes failure until a 200 reply with a non-null body is seen.
                        mFailedToConnect = true;
                        if (responsePair != null && responsePair.first == 200 && responsePair.second != null) {
                            mFailedToConnect = false;
                            mResponse = new JSONObject(responsePair.second);
                            mConsentFormUrl = mResponse.optString(CONFIG_KEY_PSDK_CONSENT_FORM_URL, null);
                            mPrivacySettingsUrl = mResponse.optString(CONFIG_KEY_PRIVACY_SETTINGS_URL, null);
                            mConsentFormVersion = mResponse.optString(CONFIG_KEY_PSDK_CONSENT_FORM_VERSION, null);
                            // When useLocalConsent is true, a stored mode wins and an UNKNOWN
                            // stored mode takes remoteConsentMode. When it is false,
                            // overrideConsentMode replaces the stored mode. In each case an
                            // UNKNOWN result leaves consent needed.
                            boolean useLocalConsent = mResponse.optBoolean(CONFIG_KEY_USE_LOCAL_CONSENT, true);
                            ConsentType consentType;
                            if (useLocalConsent) {
                                if (mLocalConsentMode == ConsentType.UNKNOWN) {
                                    consentType = ConsentType.fromString(mResponse.optString(CONFIG_KEY_REMOTE_CONSENT_MODE, ConsentType.UNKNOWN.toString()));
                                    if (consentType != ConsentType.UNKNOWN) {
                                        updateConsent(consentType);
                                        mIsConsentNeeded = false;
                                    }
                                }
                                else {
                                    mIsConsentNeeded = false;
                                }
                            }
                            else {
                                consentType = ConsentType.fromString(mResponse.optString(CONFIG_KEY_OVERRIDE_CONSENT_MODE, ConsentType.UNKNOWN.toString()));
                                if (consentType != ConsentType.UNKNOWN) {
                                    updateConsent(consentType);
                                    mIsConsentNeeded = false;
                                }
                            }
                        }
                        else {
                            // A non-200 status or an empty reply falls back to the stored or
                            // audience-derived mode.
                            handleServerFailure();
                        }
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "json exception while parsing server response - " + e.getMessage());
                        // A reply that cannot be parsed gets the same fallback as a failed
                        // connection.
                        handleServerFailure();
                    }

                    // NONE when no consent is needed, NO_PURCHASE when no-ads was bought,
                    // otherwise ANY.
                    ConsentFormType consentFormType = ConsentFormType.NONE;
                    if (mIsConsentNeeded) {
                        if (mNoAdsPurchased) {
                            consentFormType = ConsentFormType.NO_PURCHASE;
                        }
                        else {
                            consentFormType = ConsentFormType.ANY;
                        }
                    }
                    // The analytics event goes out with this type before any form is shown or
                    // deferred.
                    sendRemoteConsentReadyEvent(consentFormType);
                    Log.v(TAG, "manageConseent: mSplashIsDone - " + mSplashIsDone + ", mUsePSDKGDPRPopups - " + mUsePSDKGDPRPopups + ", (mConsentFormUrl != null) - " + (mConsentFormUrl != null));
                    if (mIsConsentNeeded) {
                        if (mUsePSDKGDPRPopups) {
                            // No form can be shown when there is no bundled form and either no
                            // network or no remote URL. Only an analytics event is logged, and
                            // onRemoteConsentModeReady is not called in this branch.
                            if (mLocalConsentFormUrl == null && (!Utils.isNetworkAvailable(mAppInfo.getActivity()) ||
                                    mConsentFormUrl == null || mConsentFormUrl.isEmpty())) {
                                Log.w(TAG, "Consent form URL is null, app will not resume.");
                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("consentUrlIsNull", true);
                                    if (ServiceManager.instance().getAnalytics() != null) {
                                        ServiceManager.instance().getAnalytics().logEvent(2L, "consentUrlIsNull", params, false);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // With the splash gone the form opens now and the delegate is told
                                // NONE. While the splash is up, the form waits for
                                // onSplashRemoved.
                                if (mSplashIsDone) {
                                    TTFormWebView view = new TTFormWebView();
                                    view.mapAction("setConsent", mSetConsentFormAction);
                                    // The remote form is used only with network and a non-empty
                                    // URL. Otherwise the bundled one is used, and the check above
                                    // guarantees it is non-null on that path.
                                    if (!Utils.isNetworkAvailable(mAppInfo.getActivity()) ||
                                            mConsentFormUrl == null || mConsentFormUrl.isEmpty()) {
                                        view.start(mLocalConsentFormUrl, mAppInfo.getActivity());
                                    } else {
                                        view.start(mConsentFormUrl, mAppInfo.getActivity());
                                    }
                                    if (mStartUpDelegate != null) {
                                        mStartUpDelegate.onRemoteConsentModeReady(ConsentFormType.NONE);
                                    }
                                } else {
                                    mWaitForSplashIsDone = true;
                                }
                            }
                        } else {
                            // With SDK popups off, the delegate receives the computed NO_PURCHASE
                            // or ANY type rather than NONE.
                            if (mStartUpDelegate != null) {
                                mStartUpDelegate.onRemoteConsentModeReady(consentFormType);
                            }
                        }
                    }
                    else {
                        if (mStartUpDelegate != null) {
                            mStartUpDelegate.onRemoteConsentModeReady(ConsentFormType.NONE);
                        }
                    }

                    // Listeners are notified here only when no form is needed. Otherwise they wait
                    // for setConsent.
                    if (consentFormType == ConsentFormType.NONE) {
                        for (ConsentListener listener : mConsentListeners) {
                            listener.onReceivedValidConsentStatus();
                        }
                        mConsentListeners.clear();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Static, so all instances share it. The retry task caps it at 5.
     */
    static int retryCount = 0;

    /**
     * Builds the analytics payload. Keys copied from the server reply overwrite same-named fields,
     * so a reply carrying "age" replaces the age computed here.
     */
    private void sendRemoteConsentReadyEvent(final ConsentFormType consentFormType) {
        try {
            JSONObject params = new JSONObject();
            params.put("consentFormType", consentFormType.toString());
            params.put("localConsentMode", mLocalConsentMode.toString());
            params.put("bundleId", mAppInfo.getAppId());
            params.put("failedToConnect", mFailedToConnect);
            GlobalData globalData = ServiceManager.instance().getGlobalData();
            int age = globalData.getAudience().getAge();
            if (age > -1) {
                params.put("age", Integer.toString(age));
            }
            else {
                params.put("age", "0");
            }
            params.put("audienceMode", globalData.getAudience().getAudienceModeStr());
            params.put("psdkVersion", "4.12.0.1");
            params.put("store", globalData.getStore());
            if (mResponse != null) {
                Iterator<String> it = mResponse.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    params.put(key, mResponse.get(key));
                }
            }
            // A missing analytics service and the AnalyticsFake placeholder are both treated as
            // not ready, which leads to a delayed retry.
            if(ServiceManager.instance().getAnalytics() != null && (!(ServiceManager.instance().getAnalytics()instanceof ServiceManager.AnalyticsFake))) {
                ServiceManager.instance().getAnalytics().logEvent(3L, "displayConsentForm", params, false);
            }
            else {
                // Analytics not ready yet; retry a limited number of times
                final Timer timer = new Timer();

                // Each attempt uses a new one-shot Timer that cancels itself inside its task. At
                // 500 ms per attempt, five retries cover about 2.5 seconds, after which the event
                // is dropped.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if (retryCount < 5) {
                            Log.d(TAG, "sendRemoteConsentReadyEvent retry in 0.5 sec");
                            retryCount++;
                            sendRemoteConsentReadyEvent(consentFormType);
                        }
                    }
                }, 500);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a server answer, consent is not asked for. An UNKNOWN mode becomes UA for under-aged
     * users and NPA otherwise. This is set only on the field and not stored, so the next start
     * sees the stored value again.
     */
    private void handleServerFailure() {
        Log.e(TAG, "manageConsent Failed to get server response - using locally stored mode - " + mLocalConsentMode.toString());
        mIsConsentNeeded = false;
        if (mLocalConsentMode == ConsentType.UNKNOWN) {
            GlobalData globalData = ServiceManager.instance().getGlobalData();
            if (globalData.getAudience().isUnderAged()) {
                mLocalConsentMode = ConsentType.UA;
            }
            else {
                mLocalConsentMode = ConsentType.NPA;
            }
        }
    }

    /**
     * NE is held in memory but not written, so after a restart the previously stored mode, or
     * UNKNOWN, comes back.
     */
    private void updateConsent(ConsentType consent) {
        mLocalConsentMode = consent;
        if (consent != ConsentType.NE) {
            mLocalStorage.setString(PERSISTENCY_KEY_LOCAL_CONSENT_MODE, mLocalConsentMode.toString());
        }
    }

    public boolean hasConsent() {
        // Example: with NPA stored but useLocalConsent false and an UNKNOWN override,
        // mIsConsentNeeded stays true and this returns false.
        return (mLocalConsentMode != ConsentType.UNKNOWN) && !mIsConsentNeeded;
    }

    public ConsentType getConsentMode() {
        return mLocalConsentMode;
    }

    /**
     * Without an advertising ID, nothing is posted and the flag is set. Each resume retries, but
     * it keeps hitting this branch until an ID is known.
     */
    private void sendServerData(final boolean isUserRequest) {
        if (mAdvertisingId == null) {
            Log.d(TAG, "Server Failure - Cannot send Set Consent to server - missing IDFA");
            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, true);
        }
        else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject params = new JSONObject();
                        HttpConnector connector = new HttpConnector();
                        GlobalData globalData = ServiceManager.instance().getGlobalData();

                        params.put("idfa", mAdvertisingId);
                        params.put("bundleId", mAppInfo.getAppId());
                        params.put("store", globalData.getStore());
                        params.put("consentMode", mLocalConsentMode.toString());
                        // With network, the server's form version and URL are reported, otherwise
                        // the bundled ones. A null value passed to JSONObject.put removes the key,
                        // so it is left out of the post.
                        if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                            params.put("consentFormVersion", mConsentFormVersion);
                            params.put("consentFormURL", mConsentFormUrl);
                        }
                        else {
                            params.put("consentFormVersion", mLocalConsentFormVersion);
                            params.put("consentFormURL", mLocalConsentFormUrl);
                        }
                        ConsentFormType consentFormType = ConsentFormType.ANY;
                        if (mNoAdsPurchased) {
                            consentFormType = ConsentFormType.NO_PURCHASE;
                        }
                        params.put("consentFormType", consentFormType.toString());
                        String url = mServerDomain + "/privacy/v4/rest/consent/user/set/";
                        Pair<Integer, String> response = connector.postData(url, params.toString(), SERVER_REQUEST_TIMEOUT, true);
                        // A missing reply or a non-200 reply sets the retry flag. Only
                        // user-started requests show a dialog, and the dialog is posted to the UI
                        // thread because this runs on a worker.
                        if (response == null || response.first != 200) {
                            Log.d(TAG, "Failed sending log to the server. Retrying in the next session");
                            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, true);
                            if (isUserRequest) {
                                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showUpdateConsentFailed();
                                    }
                                });
                            }
                        }
                        else {
                            Log.d(TAG, "SetConsent was sent to server successfully");
                            Log.d(TAG, "SetConsent params: " + params.toString());
                            // Clearing the flag stops the resume handler from resending.
                            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, false);
                        }
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "json exception while parsing server response - " + e.getMessage());
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Stores the mode and marks consent as given before notifying anyone, so listeners that query
     * hasConsent see true. It then posts the mode with isUserRequest true, so a failure shows a
     * dialog.
     */
    public void setConsent(ConsentType consentType) {
        updateConsent(consentType);
        mIsConsentNeeded = false;
        try {
            JSONObject params = new JSONObject();
            params.put("consentmode", consentType.toString());
            if(ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(2L, "setConsent", params, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Before the ready event has been sent, waiting listeners are notified. After it, the
        // choice is pushed to all providers through the ConsentInstructor instead.
        if (!ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent) {
            for (ConsentListener listener : mConsentListeners) {
                listener.onReceivedValidConsentStatus();
            }
        }
        else {
            ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
            consentInstructor.setConsentToAllProviders(true);
        }

        // Cleared in both branches, so listeners registered before this call are never notified
        // again.
        mConsentListeners.clear();
        sendServerData(true);
    }

    /**
     * Posts a forget request that carries NPA as the consent mode. Without an advertising ID, it
     * only sets the retry flag and leaves the local mode unchanged.
     */
    private void sendForgetUserRequest(final boolean isUserRequest) {
        if (mAdvertisingId == null) {
            Log.d(TAG, "Forget me was not sent to server - failure");
            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
        }
        else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject params = new JSONObject();
                        HttpConnector connector = new HttpConnector();
                        GlobalData globalData = ServiceManager.instance().getGlobalData();
                        params.put("idfa", mAdvertisingId);
                        params.put("consentMode", ConsentType.NPA.toString());
                        params.put("forgetUser", true);
                        params.put("bundleId", mAppInfo.getAppId());
                        params.put("store", globalData.getStore());
                        String url = mServerDomain + "/privacy/v4/rest/consent/user/forget/";
                        Pair<Integer, String> response = connector.postData(url, params.toString(), SERVER_REQUEST_TIMEOUT, true);
                        if (response == null || response.first != 200) {
                            if (response != null) {
                                Log.e(TAG, "server error for forget request - " + response.first);
                            }
                            Log.d(TAG, "Forget me was not sent to server - failure");
                            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
                            if (isUserRequest) {
                                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showForgetUserFailed();
                                    }
                                });
                            }
                        }
                        else {
                            Log.d(TAG, "Forget me was sent to server successfully");
                            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, false);
                        }
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "json exception creating request - " + e.getMessage());
                        Log.d(TAG, "Forget me was not sent to server - failure");
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
                    }
                }
            });
            t.start();
            // Runs right after the thread starts, so the local mode becomes NPA without waiting
            // for the server's reply.
            if (isUserRequest) {
                updateConsent(ConsentType.NPA);
            }
        }
    }

    /**
     * Creates a dialog, so it must run on the UI thread. The caller wraps it in runOnUiThread.
     */
    private void showForgetUserFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(MESSAGE_FORGET_USER_FAILED).setTitle("Request Failed")
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showUpdateConsentFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED).setTitle("Request Failed")
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage("No network connection available.").setTitle("Error")
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * User-started path. A failed send shows a dialog, and the local mode switches to NPA when an
     * ID is available.
     */
    public void forgetUser() {
        sendForgetUserRequest(true);
    }

    /**
     * The remote page is preferred when there is network and a non-empty URL, otherwise the
     * bundled page is used. If both are null, or a view is already open, nothing happens.
     */
    public void showPrivacySettings() {
        String privacyUrl = mLocalPrivacySettingsUrl;
        if (Utils.isNetworkAvailable(mAppInfo.getActivity()) && mPrivacySettingsUrl != null && !mPrivacySettingsUrl.isEmpty()) {
            privacyUrl = mPrivacySettingsUrl;
        }
        if (privacyUrl != null && !mPrivacyWebViewDisplayed){
            mPrivacyWebViewDisplayed = true;
            mTTFormWebViewPrivacySettings = new TTFormWebView();
            // The close callback clears the flag, which allows the view to reopen and hands back
            // presses to other handlers again.
            mTTFormWebViewPrivacySettings.setDelegate(new TTFormWebView.TTFormDelegate() {
                @Override
                public void onClosed() {
                    mPrivacyWebViewDisplayed = false;
                }
            });
            mTTFormWebViewPrivacySettings.mapAction("setConsent", mSetConsentFormAction);

            // The page's "forgetUser" action only opens a confirmation dialog. forgetUser runs
            // only when Confirm is pressed, and Cancel does nothing.
            mTTFormWebViewPrivacySettings.mapAction("forgetUser", new TTFormWebView.TTFormAction() {
                @Override
                public void doAction(JSONObject params) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
                    builder.setMessage("We will delete all data associated with your IDFA and keep a record of your request to be forgotten.\nHowever, if you continue to use the app you will see non-personalized apps and a new record will be created.")
                            .setTitle("Forget Request")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    forgetUser();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            // The page gets the current mode and store as query params, as
            // url?consentType=<mode>&store=<store>. A null store is replaced by a fixed default
            // value.
            String url = privacyUrl + "?consentType=" + mLocalConsentMode.toString();
            String store = ServiceManager.instance().getGlobalData().getStore();
            if (store != null) {
                url += "&store=" + store;
            }
            else {
                url += "&store=google";
            }
            mTTFormWebViewPrivacySettings.start(url, mAppInfo.getActivity());
        }
    }

    @Override
    public void onSplashAdded() {

    }

    /**
     * Sets mSplashIsDone first, so a config request that finishes after this point shows its form
     * at once instead of deferring it.
     */
    @Override
    public void onSplashRemoved() {
        mSplashIsDone = true;
        boolean isMixedAudience = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN;
        Log.v(TAG, "onSplashRemoved: mWaitForSplashIsDone - " + mWaitForSplashIsDone + ", mUsePSDKGDPRPopups - " + mUsePSDKGDPRPopups + ", isMixedAudience - " + isMixedAudience);
        String consentUrl = mLocalConsentFormUrl;
        // Uses the same URL choice as manageConsent: the remote form with network and a non-empty
        // URL, otherwise the bundled form.
        if (Utils.isNetworkAvailable(mAppInfo.getActivity()) && mConsentFormUrl != null && !mConsentFormUrl.isEmpty()) {
            consentUrl = mConsentFormUrl;
        }
        // Shows the deferred form only if popups are on, a URL exists and the audience mode is
        // settled. If any of these fails, mWaitForSplashIsDone stays true.
        if (mWaitForSplashIsDone && mUsePSDKGDPRPopups && consentUrl != null && !isMixedAudience) {
            mWaitForSplashIsDone = false;
            TTFormWebView view = new TTFormWebView();
            view.mapAction("setConsent", mSetConsentFormAction);
            view.start(consentUrl,  mAppInfo.getActivity());
            if (mStartUpDelegate != null) {
                mStartUpDelegate.onRemoteConsentModeReady(ConsentFormType.NONE);
            }
        }
    }
}
