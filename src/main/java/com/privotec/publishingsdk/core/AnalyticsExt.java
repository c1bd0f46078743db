/*
 * Gives access to the Flurry API key from the analytics configuration.
 */
package com.privotec.publishingsdk.core;

public interface AnalyticsExt {
    String getFlurryAPIKey();
}
