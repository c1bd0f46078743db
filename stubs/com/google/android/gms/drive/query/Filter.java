// Stand-in for Google Drive's query Filter (Drive is a server): a field that must equal a value.
package com.google.android.gms.drive.query;

public class Filter {
    final SearchableField mField;
    final String mValue;

    Filter(SearchableField field, String value) {
        mField = field;
        mValue = value;
    }
}
