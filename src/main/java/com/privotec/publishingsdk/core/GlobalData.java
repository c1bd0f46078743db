/*
 * Holds app-wide settings read from the "global" config section: the store name, the audience and
 * whether rewarded ads are included. It also keeps a current level that the game sets. The nested
 * Audience turns the configured audience into an AudienceMode and, for a mixed audience, refines
 * it once an age is known.
 */
package com.privotec.publishingsdk.core;

import org.json.JSONObject;

public class GlobalData {
    /**
     * In a mixed audience, ages below this count as children.
     */
    private static final int NON_CHILDREN_MIN_AGE = 13;

    public enum AudienceMode {
        CHILDREN("children"),
        MIXED_UNKNOWN("mixed_unknown"),
        MIXED_CHILDREN("mixed_children"),
        MIXED_NON_CHILDREN("mixed_non_children"),
        NON_CHILDREN("non_children");

        /**
         * Lowercase text returned by toString and therefore by getAudienceModeStr.
         */
        private final String mText;

        AudienceMode(String text) {
            mText = text;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    public static class Audience {
        private AudienceMode mAudienceMode;
        /**
         * Stays -1 until setAge is called.
         */
        private int mAge = -1;

        Audience(String audience) {
            // The match ignores case. "children" gives CHILDREN, "mixed" gives MIXED_UNKNOWN, and
            // any other text, an empty string included, gives NON_CHILDREN.
            if ("children".equalsIgnoreCase(audience)) {
                mAudienceMode = AudienceMode.CHILDREN;
            } else if ("mixed".equalsIgnoreCase(audience)) {
                mAudienceMode = AudienceMode.MIXED_UNKNOWN;
            } else {
                mAudienceMode = AudienceMode.NON_CHILDREN;
            }
        }

        public AudienceMode getAudienceMode() {
            return mAudienceMode;
        }

        public String getAudienceModeStr() {
            return mAudienceMode.toString();
        }

        public int getAge() {
            return mAge;
        }

        public void setAge(int age) {
            mAge = age;
            // Only a mixed audience is refined; CHILDREN and NON_CHILDREN just store the age. A
            // mixed audience with age 12 becomes MIXED_CHILDREN and with age 13
            // MIXED_NON_CHILDREN, and later calls can switch between the two.
            if (mAudienceMode != AudienceMode.CHILDREN && mAudienceMode != AudienceMode.NON_CHILDREN) {
                mAudienceMode = age < NON_CHILDREN_MIN_AGE ? AudienceMode.MIXED_CHILDREN : AudienceMode.MIXED_NON_CHILDREN;
            }
        }

        public boolean isUnderAged() {
            // MIXED_UNKNOWN counts as not under age until an age is set.
            return mAudienceMode == AudienceMode.CHILDREN || mAudienceMode == AudienceMode.MIXED_CHILDREN;
        }
    }

    private final String mStore;
    private final Audience mAudience;
    private final boolean mRewardedAdsIncluded;
    /**
     * Starts at 0, and only setLevel changes it.
     */
    private int mLevel;

    public GlobalData(JSONObject globalConfig, boolean rewardedAdsIncluded) {
        JSONObject config = globalConfig != null ? globalConfig : new JSONObject();
        mStore = config.optString("store", "google");
        // A missing "audience" key means children, while an unrecognised value means non-children.
        mAudience = new Audience(config.optString("audience", "children"));
        mRewardedAdsIncluded = rewardedAdsIncluded;
    }

    public String getStore() {
        return mStore;
    }

    public Audience getAudience() {
        return mAudience;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public boolean isRewardedAdsIncluded() {
        return mRewardedAdsIncluded;
    }
}
