// Stand-in for Google Drive's MetadataBuffer (Drive is a server): the metadata of the files a query found.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> mItems;

    MetadataBuffer(List<Metadata> items) {
        mItems = new ArrayList<>(items);
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public Iterator<Metadata> iterator() {
        return mItems.iterator();
    }

    public void release() {
        mItems.clear();
    }
}
