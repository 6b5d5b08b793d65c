// Stand-in for Google Mobile Ads' FullScreenContentCallback: no ad network is reachable here, so
// no interstitial is ever shown and these are never called. They do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
