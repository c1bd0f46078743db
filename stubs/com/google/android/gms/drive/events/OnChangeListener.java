// Stand-in for Google Drive's OnChangeListener (Drive is a server): hears that another client changed a file.
package com.google.android.gms.drive.events;

public interface OnChangeListener {
    void onChange(ChangeEvent event);
}
