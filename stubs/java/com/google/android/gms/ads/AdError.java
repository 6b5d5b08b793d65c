// Stand-in for Google Mobile Ads' AdError: no ad network is reachable here, so errors are only
// made by the stand-ins themselves and handed to the callbacks.
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }
}
