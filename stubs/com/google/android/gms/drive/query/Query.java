// Stand-in for Google Drive's Query (Drive is a server): the files whose metadata pass every filter.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> mFilters;

    private Query(List<Filter> filters) {
        mFilters = filters;
    }

    /** Used by the stand-in DriveResourceClient to run the query. */
    public boolean matches(Metadata metadata) {
        for (Filter filter : mFilters) {
            if (filter.mField == SearchableField.TITLE && !filter.mValue.equals(metadata.getTitle())) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> mFilters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<>(mFilters));
        }
    }
}
