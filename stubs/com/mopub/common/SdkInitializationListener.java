// Stand-in for the MoPub SDK's SdkInitializationListener (not served by any registry): told when the SDK has started.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
