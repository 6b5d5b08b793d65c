/*
 * Shows a banner, a menu rectangle and interstitial ads from Google Ad Manager, or a promotional
 * banner built from locally cached data when the "isStatusChanged" preference is set. Every
 * network ad path first requires the IS_FROM_PLAY_STORE and ADS_CONSENT_SET_KEY preferences, and
 * adds the "npa" extra only when SHOW_NON_PERSONALIZE_ADS_KEY is set. The object holds at most one
 * loaded interstitial in a shared field. loadInterstitialAd fills that field,
 * setFullScreenCallback attaches a callback that clears it and loads the next one after a show or
 * a failed show, and showInterstitialAd only shows what is already held.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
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
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.gson.Gson
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.application.BaseApplication
import com.yarolegovich.slidingrootnav.SlidingRootNav

object AdsHelper {
    /**
     * The single loaded interstitial shared by all callers. Null means none has loaded yet, the
     * last load failed, or the held ad was consumed; loadInterstitialAd requests a new one only
     * while this is null.
     */
    private var interstitialAd: AdManagerInterstitialAd? = null

    /**
     * Converts the screen width from pixels to dp by dividing by density, then asks the SDK for an
     * anchored adaptive size in the current orientation. Example: 1080 px at density 2.625 gives
     * 411.43, which truncates to 411 dp.
     */
    private fun getAdaptiveBannerSize(context: Context): AdSize {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }

    /**
     * A null or empty url does nothing, and any exception from starting the view intent is caught
     * and ignored, so a failed click leaves the caller unaffected.
     */
    private fun openUrl(url: String?, context: Context) {
        if (!url.isNullOrEmpty()) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                context.startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Precondition: interstitialAd must be non-null, because of the !! below. The only caller is
     * onAdLoaded, which assigns the field just before calling this.
     */
    private fun setFullScreenCallback(context: Context) {
        val adCallback: FullScreenContentCallback =
            object : FullScreenContentCallback() {
                // Nothing is needed on dismissal, because the field was already cleared and a
                // reload started in onAdShowedFullScreenContent.
                override fun onAdDismissedFullScreenContent() {
                }

                // A held ad that cannot be shown is dropped and a new one requested, as after a
                // show.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    loadInterstitialAd(context)
                }

                // The field must be cleared before loadInterstitialAd is called, since that method
                // returns early while an ad is held and would otherwise never fetch a replacement.
                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                    loadInterstitialAd(context)
                }
            }
        interstitialAd!!.setFullScreenContentCallback(adCallback)
    }

    // Bind demo banner function called from both showBannerAd() & showNavBanner()
    private fun bindDemoBanner(view: View, context: Context) {

        // These ids are looked up in the passed view, so it must be inflated from
        // layout_demo_banner, as both callers do.
        val rlMain = view.findViewById<RelativeLayout>(R.id.rlMain)
        val ivLogo = view.findViewById<ImageView>(R.id.ivLogo)
        val tvDescription: AppCompatTextView = view.findViewById(R.id.tvDescription)
        val tvName: AppCompatTextView = view.findViewById(R.id.tvName)
        val tvNavigate: AppCompatTextView = view.findViewById(R.id.tvNavigate)

        //  get ad data from cache
        val jsonArray: String? = AdCache.getCachedData(context)

        //  convert data into AdDataResponse
        val adDataResponse: AdDataResponse = Gson().fromJson(jsonArray, AdDataResponse::class.java)


        // set data in demo banner
        val changeStatus = adDataResponse.changeStatus

        // A failed logo load is only logged, so the description and button text below are still
        // filled in.
        try { Glide.with(context).load(changeStatus!!.appLogo).into(ivLogo) }
        catch (e: Exception) { e.printStackTrace() }

        tvDescription.text = changeStatus!!.description

        // A value such as "Install##Open" splits into two parts: "Install" goes to tvName and
        // "Open" to tvNavigate. With no separator, or with more than one, the whole raw text goes
        // to tvNavigate and tvName keeps its layout text.
        val buttonText = changeStatus.buttonText!!.split("##")

        if(buttonText.size == 2) {
            tvName.text = buttonText[0]
            tvNavigate.text = buttonText[1]
        }
        else {
            tvNavigate.text = changeStatus.buttonText
        }

        // demo banner click listener
        rlMain.setOnClickListener {
            // The click uses the response parsed at bind time, so a later change to the cache does
            // not affect a banner that is already shown.
            onDemoBannerClicked(adDataResponse, context, it)
        }
    }

    // demo banner click listener
    private fun onDemoBannerClicked(adDataResponse: AdDataResponse, context: Context, view: View) {
        // A null or empty playStoreUrl makes the click do nothing, because openUrl ignores it.
        val url = adDataResponse.changeStatus!!.playStoreUrl

        openUrl(url, context)
    }

    // load and show banner ad
    fun showBannerAd(adContainer: ViewGroup?, context: Context) {

        // This preference picks the local demo banner over any network ad. When it is set, no Play
        // Store or consent check is made.
        val isStatusChanged = AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)

        if(isStatusChanged) {

            // The view is inflated without attaching it, so the old children can be removed before
            // it is added.
            val view: View = LayoutInflater.from(context).inflate(R.layout.layout_demo_banner, adContainer, false)

            // A banner from an earlier call is replaced, so repeated calls show one banner.
            adContainer!!.removeAllViews()
            adContainer.addView(view)

            bindDemoBanner(view, context)

            // The container is shown at once, because the demo banner's content is local and there
            // is no load to wait for.
            adContainer.visibility = View.VISIBLE
        }
        else {
            // The network banner is requested only when both the Play Store flag and consent are
            // stored. Otherwise the container is left as it is.
            val isFromPlayStore =
                AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)

            if (isFromPlayStore) {
                val isConsentSet = AppPref.getInstance().sharedPreferences.getBoolean(
                    "ADS_CONSENT_SET_KEY",
                    false
                )

                if (isConsentSet) {
                    // A container that already has any child, including a demo banner from an
                    // earlier call, is left alone, so repeated calls send no second request.
                    if (adContainer != null && adContainer.childCount == 0) {
                        val adView = AdManagerAdView(context)
                        adContainer.addView(adView)
                        // The size and ad unit id are set before loadAd, as the SDK requires both
                        // before a banner can load.
                        adView.setAdSize(getAdaptiveBannerSize(context))
                        adView.adUnitId = BaseApplication.getInstance().adCodeModel.adxbanner
                        val extras = Bundle()
                        // The "npa" extra is attached to the request only when the
                        // non-personalized preference is set; otherwise a plain request is built
                        // and the bundle goes unused.
                        extras.putString("npa", "1")
                        val isNonPersonalizeAd = AppPref.getInstance().sharedPreferences.getBoolean(
                            "SHOW_NON_PERSONALIZE_ADS_KEY",
                            false
                        )
                        val adRequest: AdManagerAdRequest =
                            (if (isNonPersonalizeAd) AdManagerAdRequest.Builder()
                                .addNetworkExtrasBundle(
                                    AdMobAdapter::class.java,
                                    extras
                                ).build() else AdManagerAdRequest.Builder().build())
                        adView.loadAd(adRequest)
                        // The container becomes visible only once an ad arrives. Consent is read
                        // again at that point because it may have changed while the request was in
                        // flight.
                        adView.adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                val isAdsConsentSet = AppPref.getInstance().sharedPreferences.getBoolean(
                                    "ADS_CONSENT_SET_KEY",
                                    false
                                )
                                if (isAdsConsentSet) {
                                    adContainer.visibility = View.VISIBLE
                                }
                                super.onAdLoaded()
                            }
                        }
                    }
                }
            }
        }
    }

    // show interstitial ad
    fun showInterstitialAd(context: Activity) {
        // Nothing happens when no interstitial is held. This method never starts a load itself;
        // replacement ads come from the full-screen callback after a show.
        val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
        if (isFromPlayStore){
            val isConsentSet =
                AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)
            if (isConsentSet) {
                if (interstitialAd != null) {
                    interstitialAd?.show(context)
                }
            }
        }
    }

    // load and show banner ad for menu
    fun showNavBanner(adContainer: ViewGroup?, context: Context, nav: SlidingRootNav?) {

        // Follows the same path as showBannerAd, but uses a fixed medium rectangle, the
        // adxrectbanner unit, and a visibility rule that depends on the sliding menu.
        val isStatusChanged = AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)

        if(isStatusChanged) {

            val view: View = LayoutInflater.from(context).inflate(R.layout.layout_demo_banner, adContainer, false)

            // A banner from an earlier call is replaced, so repeated calls show one banner.
            adContainer!!.removeAllViews()
            adContainer.addView(view)

            bindDemoBanner(view, context)

            adContainer.visibility = View.VISIBLE
        }
        else {
            val isFromPlayStore =
                AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
            if (isFromPlayStore) {
                val isConsentSet = AppPref.getInstance().sharedPreferences.getBoolean(
                    "ADS_CONSENT_SET_KEY",
                    false
                )
                if (isConsentSet) {
                    if (adContainer != null && adContainer.childCount == 0) {
                        val adView = AdManagerAdView(context)
                        adContainer.addView(adView)
                        // A fixed 300x250 dp size is used here instead of the adaptive width used
                        // for the main banner.
                        adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
                        adView.adUnitId =
                            BaseApplication.getInstance().adCodeModel.adxrectbanner
                        val extras = Bundle()
                        extras.putString("npa", "1")
                        val isNonPersonalizeAd = AppPref.getInstance().sharedPreferences.getBoolean(
                            "SHOW_NON_PERSONALIZE_ADS_KEY",
                            false
                        )
                        val adRequest: AdManagerAdRequest =
                            (if (isNonPersonalizeAd) AdManagerAdRequest.Builder()
                                .addNetworkExtrasBundle(
                                    AdMobAdapter::class.java,
                                    extras
                                ).build() else AdManagerAdRequest.Builder().build())
                        adView.loadAd(adRequest)
                        adView.adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                val isAdsConsentSet = AppPref.getInstance().sharedPreferences.getBoolean(
                                    "ADS_CONSENT_SET_KEY",
                                    false
                                )
                                // The final visibility follows consent and the menu state, so the
                                // rectangle is hidden while the sliding menu is open even after
                                // consent is confirmed. Without a menu it shows with consent alone.
                                if (isAdsConsentSet && nav?.isMenuClosed != false) {
                                    adContainer.visibility = View.VISIBLE
                                } else {
                                    adContainer.visibility = View.GONE
                                }
                                super.onAdLoaded()
                            }
                        }
                    }
                }
            }
        }
    }

    // load interstitial ad
    fun loadInterstitialAd(context: Context) {

        val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)

        if (isFromPlayStore){
            val isConsentSet =
                AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)
            if (isConsentSet) {
                // Returning early while an ad is held keeps at most one interstitial loaded, so
                // repeated calls before a show do not request more.
                if (interstitialAd != null) return
                val extras = Bundle()
                extras.putString("npa", "1")
                val isNonPersonalizeAd = AppPref.getInstance().sharedPreferences.getBoolean(
                    "SHOW_NON_PERSONALIZE_ADS_KEY",
                    false
                )
                val adRequest: AdManagerAdRequest = if (isNonPersonalizeAd) AdManagerAdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build() else AdManagerAdRequest.Builder().build()
                AdManagerInterstitialAd.load(
                    context,
                    BaseApplication.getInstance().adCodeModel.adxinterstitial,
                    adRequest,
                    object : AdManagerInterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                            // The field is assigned before setFullScreenCallback runs, because
                            // that method dereferences it with !!.
                            interstitialAd = ad
                            setFullScreenCallback(context)
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            // A failed load leaves the field null and is not retried here; the
                            // next call to loadInterstitialAd requests again.
                            interstitialAd = null
                        }
                    })
            }
        }
    }

}
