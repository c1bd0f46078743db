package com.privotec.publishingsdk.services;

/** Which consent form the player must see: none, any, or the one for players who bought no-ads. */
public enum ConsentFormType {
    NONE,
    ANY,
    NO_PURCHASE
}
