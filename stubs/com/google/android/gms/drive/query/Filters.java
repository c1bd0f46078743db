// Stand-in for Google Drive's query Filters (Drive is a server).
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static Filter eq(SearchableField field, String value) {
        return new Filter(field, value);
    }
}
