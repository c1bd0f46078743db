// Stand-in for the MoPub SDK's MoPubReward (not served by any registry): the reward a completed rewarded video grants.
package com.mopub.common;

public class MoPubReward {
    private final boolean mSuccessful;
    private final String mLabel;
    private final int mAmount;

    public MoPubReward(boolean successful, String label, int amount) {
        mSuccessful = successful;
        mLabel = label;
        mAmount = amount;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getAmount() {
        return mAmount;
    }
}
