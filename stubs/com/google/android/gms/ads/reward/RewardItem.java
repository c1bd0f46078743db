// Stand-in for Google Mobile Ads' RewardItem (not served by any registry): the type and amount of a reward.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
