package com.privotec.publishingsdk.services;

/** Called by the Google Play Games plugin once the player has signed in: the account is a GoogleSignInAccount. */
public interface CrossDevicePersistencyInternal {
    void onSignedInToGooglePlayServices(Object googleSignInAccount);
}
