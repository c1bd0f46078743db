// Stand-in for Google Mobile Ads' OnContextChangedListener (not served by any registry): told when the mediation adapter's context changes.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface OnContextChangedListener {
    void onContextChanged(Context context);
}
