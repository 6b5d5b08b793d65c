// Stand-in for Google Mobile Ads' AdManagerInterstitialAdLoadCallback: no ad network is
// reachable here, so only onAdFailedToLoad is ever called. Both do nothing unless overridden.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAdLoadCallback {

    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
