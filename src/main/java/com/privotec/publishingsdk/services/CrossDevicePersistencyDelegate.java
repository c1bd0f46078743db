package com.privotec.publishingsdk.services;

public interface CrossDevicePersistencyDelegate {
    // reason is the ordinal of GoogleDriveAgent.Reason
    void onStoreChangeReasonKey(String[] keys, int reason);

    void onUpdate(String[] keys);
}
