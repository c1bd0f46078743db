/*
 * Two values, LOCAL and REMOTE, for picking one side of a conflict.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

public enum ConflictResolutionResponse {
    LOCAL,
    REMOTE
}
