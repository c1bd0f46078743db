package com.privotec.publishingsdk.services;

/** The game's values, kept on the device and synced with the player's Google Drive across devices. */
public interface CrossDevicePersistency {
    /** @return the value kept for the key, or null when there is none */
    Object objectForKey(String key);

    boolean setObject(String key, Object value);
}
