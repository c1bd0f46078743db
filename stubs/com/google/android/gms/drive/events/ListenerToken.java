// Stand-in for Google Drive's ListenerToken (Drive is a server): names a change listener so it can be removed.
package com.google.android.gms.drive.events;

public interface ListenerToken {
}
