// Stand-in for Google Drive's MetadataChangeSet (Drive is a server): metadata values to store beside a file on this machine.
package com.google.android.gms.drive;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Values are kept here only as strings, with a boolean or date turned into text, unlike Drive's
 * typed metadata.
 */
public class MetadataChangeSet {
    final Map<String, String> mValues;

    private MetadataChangeSet(Map<String, String> values) {
        mValues = values;
    }

    public static class Builder {
        private final Map<String, String> mValues = new HashMap<>();

        public Builder setTitle(String title) {
            mValues.put("title", title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mValues.put("mimeType", mimeType);
            return this;
        }

        public Builder setStarred(boolean starred) {
            mValues.put("starred", String.valueOf(starred));
            return this;
        }

        public Builder setLastViewedByMeDate(Date date) {
            mValues.put("lastViewedByMeDate", String.valueOf(date.getTime()));
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(new HashMap<>(mValues));
        }
    }
}
