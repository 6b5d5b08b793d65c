// Stand-in for Google Mobile Ads' AdManagerAdView (an Ad Manager banner): no ad network is
// reachable here, so the view shows nothing and every load ends in onAdFailedToLoad (see
// BaseAdView).
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {

    public AdManagerAdView(Context context) {
        super(context);
    }
}
