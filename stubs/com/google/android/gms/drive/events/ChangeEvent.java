// Stand-in for Google Drive's ChangeEvent (Drive is a server): tells which parts of a file another client changed.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public class ChangeEvent {
    private final DriveId mDriveId;
    private final boolean mContentChanged;
    private final boolean mMetadataChanged;

    public ChangeEvent(DriveId driveId, boolean contentChanged, boolean metadataChanged) {
        mDriveId = driveId;
        mContentChanged = contentChanged;
        mMetadataChanged = metadataChanged;
    }

    public boolean hasContentChanged() {
        return mContentChanged;
    }

    public boolean hasMetadataChanged() {
        return mMetadataChanged;
    }

    @Override
    public String toString() {
        return "ChangeEvent[" + mDriveId + ", content=" + mContentChanged + ", metadata=" + mMetadataChanged + "]";
    }
}
