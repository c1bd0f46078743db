/*
 * Result codes for a connection: success, failure or no network.
 */
package com.privotec.publishingsdk.core;

public enum ConnectorStatus {
    CONNECTOR_STATUS_OK,
    CONNECTOR_STATUS_FAILED,
    CONNECTOR_STATUS_NO_NETWORK
}
