// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: no ad network is reachable here,
// so only onAdFailedToLoad is ever called. Both do nothing unless overridden.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
