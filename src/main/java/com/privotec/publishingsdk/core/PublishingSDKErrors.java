/*
 * Error codes for the SDK core; it defines one base value.
 */
package com.privotec.publishingsdk.core;

public enum PublishingSDKErrors {
    PSDK_CORE_BASE_ERROR
}
