/*
 * Checks the banner and rectangle ad functions on a resumed ExitActivity by swapping the
 * application's ad codes and AppPref flags and then reading what lands in freshly made containers.
 * With the demo flag set, a cached server response is shown as a house banner on both ad paths.
 * Real ad views are added only when both the Play-Store and consent flags are set. A loaded
 * rectangle stays visible only while consent holds.
 */
package app.ads

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.activities.ExitActivity
import com.evmerel.systemrepair.application.BaseApplication
import com.evmerel.systemrepair.datalayers.model.AdCodeModel
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private val activity = Robolectric.buildActivity(ExitActivity::class.java).setup().get()
    private val prefs = AppPref.getInstance()
    private val app = BaseApplication.getInstance()

    private fun text(group: ViewGroup, id: Int) = group.findViewById<TextView>(id).text.toString()

    @Test
    fun demoBannerIsShownWhenTheStatusChanged() {
        // The cached response's buttonText is split at "##" into the name and the button label, as
        // the tvName and tvNavigate checks show.
        AdCache.save(
            activity, """{"isError":false,"changeStatus":{"description":"Try it",""" +
                """"buttonText":"Demo App##Install","playStoreUrl":"https://example.com"}}"""
        )
        // This flag makes both functions show the cached demo banner instead of requesting an ad.
        prefs.setValue("isStatusChanged", true)
        // Both the AdMob functions and the Ad Manager ones (AdsHelper) show it
        for (type in listOf(CleanerPrefs.adfailedLoadadtype(), CleanerPrefs.adType)) {
            app.adCodeModel = AdCodeModel(adtype = type)
            val group = FrameLayout(activity)
            val rect = FrameLayout(activity)
            // A second call, as on each resume, keeps one banner
            repeat(2) { activity.showBannerAd(group); activity.showRectangleBannerAd(rect, activity, null) }
            // One child after two calls shows that each call replaces the banner rather than
            // adding another one.
            assertEquals(1, group.childCount)
            assertEquals(1, rect.childCount)
            assertEquals("Demo App", text(group, R.id.tvName))
            assertEquals("Install", text(group, R.id.tvNavigate))
            assertEquals("Try it", text(group, R.id.tvDescription))
        }
    }

    @Test
    fun adsAreRequestedOnlyWithThePlayStoreAndConsentFlags() {
        app.adCodeModel = AdCodeModel(adtype = "admob", banner = "banner-code", rectbanner = "rect-code")
        // Returns the ad unit id of each container's first child, or null when the container is
        // empty or holds something other than an AdView.
        val shown = { flags: Pair<Boolean, Boolean> ->
            prefs.setValue("IS_FROM_PLAY_STORE", flags.first)
            prefs.setValue("ADS_CONSENT_SET_KEY", flags.second)
            val banner = FrameLayout(activity).also { activity.showBannerAd(it) }
            val rect = FrameLayout(activity).also { activity.showRectangleBannerAd(it, activity, null) }
            listOf(banner, rect).map { (it.getChildAt(0) as? AdView)?.adUnitId }
        }
        // Missing either flag leaves both containers without an AdView.
        assertEquals(listOf(null, null), shown(false to true))
        assertEquals(listOf(null, null), shown(true to false))
        assertEquals(listOf("banner-code", "rect-code"), shown(true to true))

        // IS_FROM_PLAY_STORE is still true from the last call above, so only consent varies for
        // the Ad Manager path.
        app.adCodeModel = AdCodeModel(adtype = CleanerPrefs.adType, adxbanner = "adx-banner")
        val group = FrameLayout(activity)
        prefs.setValue("ADS_CONSENT_SET_KEY", false)
        activity.showBannerAd(group)
        assertEquals(0, group.childCount)
        prefs.setValue("ADS_CONSENT_SET_KEY", true)
        // The same container is reused; the first call added nothing, so the Ad Manager view is
        // its first child.
        activity.showBannerAd(group)
        assertTrue(group.getChildAt(0) is AdManagerAdView)
    }

    @Test
    fun aLoadedRectangleShowsWithoutAMenuOnlyWhileConsentHolds() {
        prefs.setValue("IS_FROM_PLAY_STORE", true)
        for (type in listOf(CleanerPrefs.adfailedLoadadtype(), CleanerPrefs.adType)) {
            app.adCodeModel = AdCodeModel(adtype = type)
            prefs.setValue("ADS_CONSENT_SET_KEY", true)
            val rect = FrameLayout(activity).also { activity.showRectangleBannerAd(it, activity, null) }
            // BaseAdView covers both AdView and AdManagerAdView. The listener is called by hand,
            // so no network load is needed.
            val loaded = (rect.getChildAt(0) as BaseAdView).adListener
            loaded.onAdLoaded()
            assertEquals(type, View.VISIBLE, rect.visibility)
            prefs.setValue("ADS_CONSENT_SET_KEY", false)
            // The same load callback, fired after consent is withdrawn, hides the container.
            loaded.onAdLoaded()
            assertEquals(type, View.GONE, rect.visibility)
        }
    }
}
