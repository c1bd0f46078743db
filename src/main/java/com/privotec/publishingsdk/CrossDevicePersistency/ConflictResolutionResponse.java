package com.privotec.publishingsdk.CrossDevicePersistency;

/** The game's answer to a conflict: keep this device's values or take those of the other device. */
public enum ConflictResolutionResponse {
    LOCAL,
    REMOTE
}
