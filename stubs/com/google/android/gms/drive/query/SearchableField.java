// Stand-in for Google Drive's SearchableField (Drive is a server): the metadata fields a query can filter on.
package com.google.android.gms.drive.query;

public final class SearchableField {
    /**
     * This stub has only TITLE, while Drive's SearchableField also has fields such as MIME_TYPE
     * and STARRED.
     */
    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }
}
