/*
 * Offers a key-value store synced across devices through a GoogleDriveAgent, which the constructor
 * creates and hands to the lifecycle manager. Reads and writes pass straight to the agent. When
 * the agent reports a remote change, a set delegate receives the changed keys. With no delegate, a
 * blocking dialog asks the user whether to keep the local or the remote data. The delegate can
 * also answer through onStoreChangeResponse, naming the side to keep or asking for the built-in
 * dialog. mIsResolvingConflict stops a second dialog from opening while one is showing.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.CrossDevicePersistency;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.CrossDevicePersistencyInternal;

import org.json.JSONObject;

/**
 * PSDKCrossDevicePersistencyService
 * <br/>for PSDK
 */

public class CrossDevicePersistencyImpl extends AppLifeCycleDelegate implements CrossDevicePersistency, CrossDevicePersistencyInternal {
    private static final String TAG = CrossDevicePersistencyImpl.class.getSimpleName();

    private CrossDevicePersistencyDelegate mDelegate;

    private final PublishingSDKAppInfo mAppInfo;
    private final GoogleDriveAgent mGoogleDriveAgent;

    /**
     * Set to true when the dialog is shown and cleared once either side is applied, whether by a
     * button or by onStoreChangeResponse.
     */
    private boolean mIsResolvingConflict;
    private static final String DEFAULT_CONFLICT_TITLE = "Game data cloud update";
    private static final String DEFAULT_CONFLICT_MESSAGE = "Data for this game was updated from another device. Would like to keep your local data, or update from the remote device?";
    private static final String DEFAULT_CONFLICT_LOCAL_BUTTON = "Local";
    private static final String DEFAULT_CONFLICT_REMOTE_BUTTON = "Remote";

    private final String mConflictTitle;
    private final String mConflictMessage;
    private final String mLocalButton;
    private final String mRemoteButton;

    /**
     * Every config key is optional: a null config or a missing key gives the default texts and
     * useRootFolder false.
     */
    public CrossDevicePersistencyImpl(final PublishingSDKAppInfo appInfo, AppLifeCycleMgr appLifeCycleMgr, CrossDevicePersistencyDelegate delegate, JSONObject config){
        mAppInfo = appInfo;

        mConflictTitle = config != null ? config.optString("conflictTitle", DEFAULT_CONFLICT_TITLE) : DEFAULT_CONFLICT_TITLE;
        mConflictMessage = config != null ? config.optString("conflictMessage", DEFAULT_CONFLICT_MESSAGE) : DEFAULT_CONFLICT_MESSAGE;
        mLocalButton = config != null ? config.optString("conflictLocalButton", DEFAULT_CONFLICT_LOCAL_BUTTON) : DEFAULT_CONFLICT_LOCAL_BUTTON;
        mRemoteButton = config != null ? config.optString("conflictRemoteButton", DEFAULT_CONFLICT_REMOTE_BUTTON) : DEFAULT_CONFLICT_REMOTE_BUTTON;
        // The anonymous delegate reads mDelegate each time a callback arrives, not when it is
        // created.
        mGoogleDriveAgent = new GoogleDriveAgent(mAppInfo.getActivity(), new GoogleDriveAgentDelegate() {
            @Override
            public void onDiffDetected(GoogleDriveAgent.Reason reason, String[] keysChanged) {
                // Only REMOTE_CHANGED_DETECTED is acted on; other reasons are ignored. The
                // delegate receives the reason as its enum ordinal.
                if(reason == GoogleDriveAgent.Reason.REMOTE_CHANGED_DETECTED) {
                    if(mDelegate != null) {
                        mDelegate.onStoreChangeReasonKey(keysChanged, reason.ordinal());
                    }
                    else if (!mIsResolvingConflict) {
                        showDialog();
                    }
                }
            }

            @Override
            public void onUpdate(String[] keysChanged) {
                if(mDelegate != null){
                    mDelegate.onUpdate(keysChanged);
                }
            }
        }, config != null && config.optBoolean("useRootFolder", false));

        appLifeCycleMgr.register(mGoogleDriveAgent);

        mDelegate = delegate;
    }

    @Override
    public Object objectForKey(String key) {
        return mGoogleDriveAgent.get(key);
    }

    @Override
    public synchronized boolean setObject(String key, Object value) {
        return mGoogleDriveAgent.put(key, value);
    }

    private void showDialog() {
        // Set before the dialog is built, so a change reported while it is open does not stack a
        // second dialog.
        mIsResolvingConflict = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(mConflictMessage)
                .setTitle(mConflictTitle)
                .setPositiveButton(mLocalButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(TAG, "User chose local.");
                        chooseLocal();
                    }
                })
                .setNegativeButton(mRemoteButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(TAG, "User chose remote.");
                        chooseRemote();
                    }
                });


        AlertDialog dialog = builder.create();
        // Outside touches and the back key cannot close the dialog. From the UI, only the two
        // buttons close it, and both clear the conflict flag.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void chooseLocal()
    {
        mGoogleDriveAgent.chooseLocalJson();
        mIsResolvingConflict = false;
    }

    private void chooseRemote(){
        mGoogleDriveAgent.chooseRemoteJson();
        mIsResolvingConflict = false;
    }

    /**
     * resolution must be non-null. It is compared with the enum constant names, for example
     * "REMOTE" or "LOCAL". "INTERNAL_PSDK" opens the dialog unless one is already open, and any
     * other string is ignored.
     */
    public void onStoreChangeResponse(String resolution){
        if(resolution.equals(ConflictResolutionResponse.REMOTE.name())){
            Log.v(TAG,"PSDKCrossDevicePersistencyService::onStoreChangeResponse: remote.");
            chooseRemote();
        }
        else if(resolution.equals(ConflictResolutionResponse.LOCAL.name())){
            Log.v(TAG,"PSDKCrossDevicePersistencyService::onStoreChangeResponse: local.");
            chooseLocal();
        }
        else if (resolution.equals("INTERNAL_PSDK") && !mIsResolvingConflict) {
            showDialog();
        }
    }

    @Override
    public void onSignedInToGooglePlayServices(Object googleSignInAccount) {
        mGoogleDriveAgent.onSignedInToGooglePlayServices(googleSignInAccount);
    }
}
