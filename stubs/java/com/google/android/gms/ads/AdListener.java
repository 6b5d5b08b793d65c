// Stand-in for Google Mobile Ads' AdListener: no ad network is reachable here, so a banner's
// listener only ever hears onAdFailedToLoad. Both methods do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
