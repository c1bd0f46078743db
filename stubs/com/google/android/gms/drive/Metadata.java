// Stand-in for Google Drive's Metadata (Drive is a server): what is stored beside a file on this machine.
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Properties;

public class Metadata {
    private final DriveId mDriveId;
    private final Properties mProperties;

    Metadata(DriveId driveId, Properties properties) {
        mDriveId = driveId;
        mProperties = properties;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    public String getTitle() {
        return mProperties.getProperty("title");
    }

    public Date getCreatedDate() {
        return new Date(Long.parseLong(mProperties.getProperty("createdDate")));
    }
}
