// Stand-in for Google Mobile Ads' AdView (an AdMob banner): no ad network is reachable here, so
// the view shows nothing and every load ends in onAdFailedToLoad (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
