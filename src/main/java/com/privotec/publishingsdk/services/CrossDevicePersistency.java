package com.privotec.publishingsdk.services;

public interface CrossDevicePersistency {
    Object objectForKey(String key);

    boolean setObject(String key, Object value);
}
