// Stand-in for Google Mobile Ads' AdSize: no ad network is reachable here, so a size is only
// carried to the ad view, which shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    /** The 300 x 250 dp rectangle. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An anchored banner as wide as asked (in dp). With no ad server to choose the height, it is
     * the standard banner's 50 dp, or 90 dp from the 728 dp leaderboard width up.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width >= 728 ? 90 : 50);
    }
}
