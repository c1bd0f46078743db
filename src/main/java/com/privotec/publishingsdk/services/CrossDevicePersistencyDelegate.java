package com.privotec.publishingsdk.services;

/**
 * The game's side of cross-device persistency. With a delegate the game, not the PSDK's dialog, decides
 * a conflict: it answers onStoreChangeReasonKey with CrossDevicePersistencyImpl.onStoreChangeResponse.
 */
public interface CrossDevicePersistencyDelegate {
    /** Another device changed keys that this device also has; reason is the ordinal of GoogleDriveAgent.Reason. */
    void onStoreChangeReasonKey(String[] keys, int reason);

    /** The keys were synced: local values and Drive are equal again. */
    void onUpdate(String[] keys);
}
