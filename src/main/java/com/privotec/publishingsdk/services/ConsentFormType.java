package com.privotec.publishingsdk.services;

public enum ConsentFormType {
    NONE,
    ANY,
    NO_PURCHASE
}
