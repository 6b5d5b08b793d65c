// Stand-in for Google Mobile Ads' AdManagerAdRequest: no ad network is reachable here, so a
// request only carries its extras to a load that fails with no fill. Its builder's build()
// makes an AdManagerAdRequest, also after addNetworkExtrasBundle (callers cast that result).
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {

    private AdManagerAdRequest(Builder builder) {
        super(builder);
    }

    public static final class Builder extends AdRequest.Builder {

        @Override
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
