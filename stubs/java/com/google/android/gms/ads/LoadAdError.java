// Stand-in for Google Mobile Ads' LoadAdError: no ad network is reachable here, so every load
// ends with one of these ("no fill", code 3) in the failure callback.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
