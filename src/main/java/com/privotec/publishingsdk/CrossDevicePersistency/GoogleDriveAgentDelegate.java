/*
 * Receives GoogleDriveAgent's conflict reports and the keys of completed merge uploads.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

public interface GoogleDriveAgentDelegate {
    public void onDiffDetected(GoogleDriveAgent.Reason reason,String[] keys);
    public void onUpdate( String[] keys);
}
