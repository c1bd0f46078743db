package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState {
    ALCRS_RESTART_APP,   // first resume of a launch
    ALCRS_RESUME         // back from the background
}
