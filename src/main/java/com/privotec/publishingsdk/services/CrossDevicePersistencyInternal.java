package com.privotec.publishingsdk.services;

public interface CrossDevicePersistencyInternal {
    void onSignedInToGooglePlayServices(Object googleSignInAccount);
}
