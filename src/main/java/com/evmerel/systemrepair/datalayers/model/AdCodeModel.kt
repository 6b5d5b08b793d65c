package com.evmerel.systemrepair.datalayers.model

/**
 * The ad unit codes of the app, read with Gson from the app's database node and from AppPref
 * "AD_CODE_DATA". adtype picks the ad network (CleanerPrefs.adType means Ad Manager, the adx*
 * codes); the others are the AdMob codes. Empty until loaded.
 */
data class AdCodeModel(
    var adtype: String = "",
    var appopen: String = "",
    var banner: String = "",
    var interstitial: String = "",
    var native: String = "",
    var rectbanner: String = "",
    var adxappopen: String = "",
    var adxbanner: String = "",
    var adxinterstitial: String = "",
    var adxnative: String = "",
    var adxrectbanner: String = ""
)
