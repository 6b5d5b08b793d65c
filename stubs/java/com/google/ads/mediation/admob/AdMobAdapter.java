// Stand-in for Google Mobile Ads' AdMobAdapter: no ad network is reachable here; the class only
// names whose network extras (e.g. "npa" = "1") an AdRequest.Builder carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
