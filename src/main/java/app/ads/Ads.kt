/*
 * Routes every ad request in the app to one of three paths. AdsHelper handles it when the loaded
 * ad codes' adtype equals CleanerPrefs.adType; otherwise the banners show a demo banner filled
 * from AdCache when isStatusChanged is on, and Google Mobile Ads only when the install is flagged
 * as from the Play Store and consent is recorded. The flags are read from AppPref on every call,
 * so a change applies from the next call. Interstitials share one file-level slot:
 * loadInterstitialAd fills it and attaches the full-screen callback, showInterstitialAd shows
 * whatever is held, and the callback empties the slot and loads the next ad, so a load must come
 * before the first show.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.Gson
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.application.BaseApplication
import com.yarolegovich.slidingrootnav.SlidingRootNav

/**
 * The one interstitial shared by every caller; null means none is loaded or it has already been
 * shown.
 */
private var interstitialAd: InterstitialAd? = null

/**
 * This is the only writer of interstitialAd; the load callbacks and the full-screen callbacks all
 * go through it, passing null to empty the slot.
 */
fun setInterstitialAd(ad: InterstitialAd?) {
    interstitialAd = ad
}

/**
 * Shows an anchored adaptive banner in group. A null group is accepted by the real-ad path, which
 * then skips the banner, but not by the demo path.
 */
fun Context.showBannerAd(group: ViewGroup?) {
    // A matching ad type hands everything to AdsHelper. Otherwise the demo banner takes priority,
    // and real ads need both the Play Store flag and the consent flag.
    if (BaseApplication.getInstance().adCodeModel.adtype.equals(CleanerPrefs.adType, ignoreCase = true)) {
        AdsHelper.showBannerAd(group, this)
    } else {
        // Each flag defaults to false when it was never written, so on a fresh install with a
        // non-matching adtype no banner is shown at all.
        val isStatusChange = AppPref.getInstance().sharedPreferences.getBoolean(
            "isStatusChanged", false
        )
        if (isStatusChange) {
            val inflate = LayoutInflater.from(this).inflate(
                R.layout.layout_demo_banner, group, false
            )

            // The demo path requires a non-null group and replaces a banner from an earlier call.
            group!!.removeAllViews()
            group.addView(inflate)
            setDataToDemoBanner(inflate)
            group.visibility = View.VISIBLE
        } else {
            // Real ads need both an install flagged as from the Play Store and a recorded consent
            // choice; if either is missing, the container is left untouched.
            val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean(
                "IS_FROM_PLAY_STORE", false
            )
            if (isFromPlayStore) {
                val isAdsConsentSet = AppPref.getInstance().sharedPreferences.getBoolean(
                    "ADS_CONSENT_SET_KEY", false
                )
                if (isAdsConsentSet) {
                    // A container that already has children is left as it is, so repeated calls
                    // add one banner at most.
                    if (group != null && group.childCount == 0) {
                        val bannerAdView = AdView(this)
                        // Extras that request non-personalized ads
                        val extras = Bundle()
                        extras.putString("npa", "1")
                        // Size and ad unit are both set before loadAd, since an AdView needs them
                        // before its first request.
                        bannerAdView.setAdSize(getAdaptiveBannerSize(this))
                        // The unit id comes from the same loaded ad codes whose adtype chose this
                        // path.
                        bannerAdView.setAdUnitId(BaseApplication.getInstance().adCodeModel.banner)
                        group.removeAllViews()
                        group.addView(bannerAdView)
                        group.visibility = View.VISIBLE
                        val isShowNonPersonalizeAdsKey = AppPref.getInstance().sharedPreferences.getBoolean(
                            "SHOW_NON_PERSONALIZE_ADS_KEY", false
                        )
                        // The npa extra is only sent when the non-personalized flag is set;
                        // otherwise a plain request is used.
                        val adRequest = if (isShowNonPersonalizeAdsKey) {
                            AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                                .build()
                        } else {
                            AdRequest.Builder().build()
                        }
                        bannerAdView.loadAd(adRequest)
                        // On load this only applies again the VISIBLE that was set above.
                        bannerAdView.adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                group.visibility = View.VISIBLE
                                super.onAdLoaded()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Measures the whole default display rather than the container, so the banner width follows the
 * screen and not the width of group.
 */
private fun getAdaptiveBannerSize(context: Context): AdSize {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)
    val density = outMetrics.density
    // Adaptive banners take their width in dp, for example 1080 px at density 2.625 gives 411 dp.
    val adWidth = (outMetrics.widthPixels / density).toInt()
    // The SDK returns a size with that width and a height it chooses for the current orientation.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
}

/**
 * Loads one interstitial into the shared slot when none is held. Unlike the banners, it has no
 * demo path, so isStatusChanged has no effect here and only the Play Store and consent flags
 * decide.
 */
fun Context.loadInterstitialAd() {
    // This is the same routing test as the banners, so AdsHelper handles interstitials whenever it
    // handles banners.
    if (BaseApplication.getInstance().adCodeModel.adtype.equals(CleanerPrefs.adType, ignoreCase = true)) {
        AdsHelper.loadInterstitialAd(this)
    } else {
        val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean(
            "IS_FROM_PLAY_STORE", false
        )
        if (isFromPlayStore) {
            val isAdsConsentSet = AppPref.getInstance().sharedPreferences.getBoolean(
                "ADS_CONSENT_SET_KEY", false
            )
            if (isAdsConsentSet) {
                // At most one interstitial is held, so a call made while one is cached does
                // nothing.
                if (interstitialAd != null) {
                    return
                }

                // Extras that request non-personalized ads
                val extras = Bundle()
                extras.putString("npa", "1")
                val isShowNonPersonalizeAdsKey = AppPref.getInstance().sharedPreferences.getBoolean(
                    "SHOW_NON_PERSONALIZE_ADS_KEY", false
                )
                val adRequest = if (isShowNonPersonalizeAdsKey) {
                    AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                } else {
                    AdRequest.Builder().build()
                }
                // The load is asynchronous, so the slot stays null until onAdLoaded; a
                // showInterstitialAd call made before then shows nothing.
                InterstitialAd.load(
                    this,
                    BaseApplication.getInstance().adCodeModel.interstitial,
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            // The callback parameter shadows the top-level property, so the setter
                            // is needed to store the ad.
                            setInterstitialAd(interstitialAd)
                            // The full-screen callback must be attached as soon as the ad is
                            // stored; without it, showing never clears the ad or loads the next
                            // one.
                            this@loadInterstitialAd.attachFullScreenCallback()
                        }


                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            // A failed load leaves nothing cached, so the next call to
                            // loadInterstitialAd retries.
                            setInterstitialAd(null)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Shows the held interstitial, if any. Clearing the slot and starting the next load happen in
 * onAdShowedFullScreenContent, which attachFullScreenCallback set up when the ad was stored.
 */
fun Activity.showInterstitialAd() {
    if (BaseApplication.getInstance().adCodeModel.adtype.equals(CleanerPrefs.adType, ignoreCase = true)) {
        AdsHelper.showInterstitialAd(this)

    } else {
        val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean(
            "IS_FROM_PLAY_STORE", false
        )
        if (isFromPlayStore) {
            val isAdsConsentSet = AppPref.getInstance().sharedPreferences.getBoolean(
                "ADS_CONSENT_SET_KEY", false
            )
            if (isAdsConsentSet) {
                if (interstitialAd != null) {
                    // With no loaded ad nothing is shown, and no load is started here.
                    interstitialAd!!.show(this)
                }
            }
        }
    }
}

/**
 * Shows a medium-rectangle banner in frameLayout and hides it after loading while slidingRootNav's
 * menu is open. inflaterContext is used only to inflate the demo banner.
 */
fun Context.showRectangleBannerAd(
    frameLayout: ViewGroup?,
    inflaterContext: Context?,
    slidingRootNav: SlidingRootNav?
) {
    if (BaseApplication.getInstance().adCodeModel.adtype.equals(CleanerPrefs.adType, ignoreCase = true)) {
        // The AdsHelper path receives the receiver as its context and never sees inflaterContext.
        AdsHelper.showNavBanner(frameLayout, this, slidingRootNav)
    } else {
        val isStatusChange = AppPref.getInstance().sharedPreferences.getBoolean(
            "isStatusChanged", false
        )
        if (isStatusChange) {
            // The demo layout is inflated with inflaterContext, while the receiver is used to bind
            // it and to open its link.
            val inflate = LayoutInflater.from(inflaterContext).inflate(
                R.layout.layout_demo_banner, frameLayout, false
            )
            frameLayout!!.removeAllViews()
            frameLayout.addView(inflate)
            setDataToDemoBanner(inflate)
            frameLayout.visibility = View.VISIBLE
        } else {
            val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean(
                "IS_FROM_PLAY_STORE", false
            )
            if (isFromPlayStore) {
                val isAdsConsentSet = AppPref.getInstance().sharedPreferences.getBoolean(
                    "ADS_CONSENT_SET_KEY", false
                )
                if (isAdsConsentSet) {
                    // Unlike showBannerAd, this path always replaces whatever the container holds.
                    if (frameLayout != null) {
                        val bannerAdView = AdView(this)
                        // Extras that request non-personalized ads
                        val extras = Bundle()
                        extras.putString("npa", "1")
                        // Medium rectangle is a fixed 300 by 250 dp size, so, unlike showBannerAd,
                        // no screen measuring is needed.
                        bannerAdView.setAdSize(AdSize.MEDIUM_RECTANGLE)
                        // This path uses its own unit id, rectbanner, separate from the banner
                        // unit in showBannerAd.
                        bannerAdView.setAdUnitId(BaseApplication.getInstance().adCodeModel.rectbanner)
                        frameLayout.removeAllViews()
                        frameLayout.addView(bannerAdView)
                        val isShowNonPersonalizeAdsKey = AppPref.getInstance().sharedPreferences.getBoolean(
                            "SHOW_NON_PERSONALIZE_ADS_KEY", false
                        )
                        val adRequest = if (isShowNonPersonalizeAdsKey) {
                            AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                                .build()
                        } else {
                            AdRequest.Builder().build()
                        }
                        bannerAdView.loadAd(adRequest)
                        bannerAdView.adListener = object : AdListener() {
                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                super.onAdFailedToLoad(loadAdError)
                            }

                            override fun onAdLoaded() {
                                // Visibility is decided only once the ad loads; until then the
                                // container keeps its earlier visibility.
                                val isConsentSet = AppPref.getInstance().sharedPreferences.getBoolean(
                                    "ADS_CONSENT_SET_KEY", false
                                )
                                // Only keep the banner visible with consent and while the side
                                // menu is closed; without a menu, consent alone decides.
                                if (isConsentSet && slidingRootNav?.isMenuClosed != false) {
                                    frameLayout.visibility = View.VISIBLE
                                } else {
                                    frameLayout.visibility = View.GONE
                                }
                                super.onAdLoaded()
                            }


                        }
                    }
                }
            }
        }
    }
}


/**
 * Hooks the ad currently in the slot; with an empty slot nothing is attached. The callbacks reload
 * through this receiver, so the context passed here is the one that loads the next ad.
 */
fun Context.attachFullScreenCallback() {
    if (interstitialAd != null) {
        interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
            // Dismissal needs no work, because the slot was already emptied and a reload already
            // started when the ad appeared.
            override fun onAdDismissedFullScreenContent() {
            }

            // Clearing comes before the reload because loadInterstitialAd returns early while an
            // ad is still held. The ad is dropped when it appears, not when it is dismissed, so
            // the next one loads while this one is on screen.
            override fun onAdShowedFullScreenContent() {
                setInterstitialAd(null)
                this@attachFullScreenCallback.loadInterstitialAd()
            }

            // A failed show drops the dead ad and requests a new one, as after a show.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                setInterstitialAd(null)
                this@attachFullScreenCallback.loadInterstitialAd()
            }
        }
    }


}


/**
 * Uri.parse does not check the text, so a malformed URL, or one no app can open, only shows up as
 * an exception from startActivity, which ends in the catch below.
 */
private fun openUrl(context: Context, url: String) {
    // An empty URL is ignored, and any failure to start the view intent is swallowed.
    if (!TextUtils.isEmpty(url)) {
        try {
            val browserIntent =
                Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(url)
            context.startActivity(
                browserIntent
            )
        } catch (e: Exception) {
        }
    }
}

/**
 * Fills an inflated demo banner from the response AdCache holds: logo, description and button
 * texts, plus a tap on the whole banner that opens the response's store URL.
 */
private fun Context.setDataToDemoBanner(inflate: View) {
    val rlMain = inflate.findViewById<RelativeLayout>(R.id.rlMain)
    val ivLogo = inflate.findViewById<ImageView>(R.id.ivLogo)
    val tvDescription = inflate.findViewById<AppCompatTextView>(R.id.tvDescription)
    val tvName = inflate.findViewById<AppCompatTextView>(R.id.tvName)
    val tvNavigate = inflate.findViewById<AppCompatTextView>(R.id.tvNavigate)

    // The JSON written by AdCache.save is read and parsed again each time a demo banner is bound.
    val adDataCached = AdCache.getCachedData(this)
    // The demo banner has no fallback content, so it depends on the cached data parsing into an
    // AdDataResponse.
    val adDataResponse: AdDataResponse = Gson().fromJson(adDataCached, AdDataResponse::class.java)

    // changeStatus and its fields are read through safe calls, so a response without them sets the
    // texts to null and passes a null logo to Glide.
    val changeStatus = adDataResponse.changeStatus

    try {
        // A failed logo load is only logged, so the text fields are still filled in.
        Glide.with(this).load(changeStatus?.appLogo).into(ivLogo)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    tvDescription.text = changeStatus?.description
    // Button text may hold "name##action" in a single value
    if (changeStatus?.buttonText?.split("##".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.size == 2) {
        val splitData =
            changeStatus!!.buttonText!!.split("##".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        tvName.text = splitData[0]
        tvNavigate.text = splitData[1]
    } else {
        tvNavigate.text = changeStatus?.buttonText
    }
    // The click uses the response parsed at bind time, not a fresh read of the cache.
    rlMain.setOnClickListener { view ->
        onDemoBannerClick(adDataResponse, this, view)
    }
}


/**
 * Opens the store URL of the response that was captured when the banner was bound.
 */
private fun onDemoBannerClick(
    adDataResponse: AdDataResponse, context: Context, view: View
) {
    val changeStatus = adDataResponse.changeStatus
    // A missing changeStatus or store URL makes the click do nothing.
    changeStatus?.playStoreUrl?.let { openUrl(context, it) }
}
