/*
 * Runs MainActivity against the stub ad server, through the inherited server, startStubServer and
 * hostUntil. It covers when a fetched ad response leads to DemoActivity and what each menu row and
 * home tile starts. It also checks that back opens the exit screen, or only closes the menu while
 * the menu is open. Started activities are read from the shadow's queue, and each next() call
 * consumes one.
 */
package com.evmerel.systemrepair.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.ads.AdCache
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.application.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StubServerTest() {

    private val app = ApplicationProvider.getApplicationContext<BaseApplication>()
    /**
     * The rate and update dialogs both open this market URI for the app.
     */
    private val store = "market://details?id=com.evmerel.systemrepair"

    /**
     * A null intent gives the default launch.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Opens the menu from the toolbar and taps one of its rows. */
    private fun tapRow(main: MainActivity, row: Int) {
        // ivEnd opens the menu. The idle runs posted work such as showing the row's dialog.
        main.findViewById<View>(R.id.ivEnd).performClick()
        main.findViewById<View>(row).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun next(main: MainActivity) = shadowOf(main).nextStartedActivity
    private fun dialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    @Test
    fun serverAdsOpenTheDemoOnlyWhenTheyHoldAChangeStatus() {
        val main = launch()
        // The test waits until the default response is cached. It then expects isStatusChanged
        // stored as false and the screen to stay open.
        hostUntil(main) { AdCache.getCachedData(app) != null }
        assertFalse(AppPref.getInstance().getValue("isStatusChanged", true))
        assertFalse(main.isFinishing)

        // A second stub server serves ads/YOUR_APP_KEY.json from a temp folder. That response
        // holds changeStatus, so launching finishes main and opens DemoActivity.
        val data = Files.createTempDirectory("ads")
        Files.createDirectories(data.resolve("ads"))
        Files.writeString(data.resolve("ads/YOUR_APP_KEY.json"), """{"isError":false,"data":[{"adsOfThisCategory":[]}],""" +
            """"changeStatus":{"description":"New app","buttonText":"Go##Install","playStoreUrl":"https://example.com"}}""")
        val demoServer = startStubServer(data)
        try {
            val changed = launch()
            hostUntil(changed) { changed.isFinishing }
            assertEquals(DemoActivity::class.java.name, next(changed).component?.className)
            // Clearing the cache makes the next wait see a fresh fetch.
            AdCache.clear(app)
            // With comeFromDemo, the same changeStatus response starts nothing and main stays
            // open.
            val fromDemo = launch(Intent(app, MainActivity::class.java).putExtra("comeFromDemo", true))
            hostUntil(fromDemo) { AdCache.getCachedData(app) != null }
            assertNull(next(fromDemo))
            assertFalse(fromDemo.isFinishing)
        } finally {
            demoServer.stop()
            // Points systemrepair.server.url back at the base server so later launches do not
            // reach the stopped one.
            System.setProperty("systemrepair.server.url", server.url())
        }
    }

    @Test
    fun removeAdsRowOffersTheAdFreeBuyOnlineAndTheInternetDialogOffline() {
        // These three flags together make the consent row visible.
        listOf("IS_FROM_PLAY_STORE", "EEA_USER", "ADS_CONSENT_SET_KEY").forEach { AppPref.getInstance().setValue(it, true) }
        val main = launch()
        val consentRow = main.findViewById<View>(R.id.llConsent)
        assertEquals(View.VISIBLE, consentRow.visibility)
        tapRow(main, R.id.llInApp)
        // The billing flow ends unpaid, so REMOVE_ADS_KEY stays false even though the consent row
        // goes.
        dialogView(com.module.R.id.tvBuy).performClick()
        // the billing flow ends unpaid and tells the screen, which then drops the consent row
        hostUntil(main) { consentRow.visibility == View.GONE }
        assertFalse(AppPref.getInstance().getValue("REMOVE_ADS_KEY", false))

        // With no active network, the same row shows the internet dialog, which has a close
        // button, instead of the buy dialog.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tapRow(main, R.id.llInApp)
        assertTrue(dialogView(R.id.tvClose).isShown)
    }

    @Test
    fun rateRowShowsTheRateDialogThenTheStorePage() {
        val main = launch()
        tapRow(main, R.id.llRateApp)
        dialogView(R.id.tvRateNow).performClick()
        assertEquals(store, next(main).dataString)
    }

    @Test
    fun shareRowSharesTheAppMessage() {
        val main = launch()
        tapRow(main, R.id.llShareApp)
        val chooser = next(main)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT. Its text only has to begin with
        // the share message.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(main.getString(R.string.share_app_message)))
    }

    @Test
    fun privacyRowFetchesTheConsentThenOpensItsPolicy() {
        val main = launch()
        tapRow(main, R.id.llPrivacy)
        // peek leaves the intent queued so next() can read its url extra afterwards.
        hostUntil(main) { shadowOf(main).peekNextStartedActivity()?.component?.className == PrivacyPolicyActivity::class.java.name }
        assertEquals("https://www.example.com/privacy-policy", next(main).getStringExtra("url"))
    }

    @Test
    fun licencesRowOpensTheLicences() {
        val main = launch()
        tapRow(main, R.id.llLicenses)
        assertEquals(LicenseDetailActivity::class.java.name, next(main).component?.className)
    }

    @Test
    fun consentRowShowsTheConsentDialog() {
        val main = launch()
        tapRow(main, R.id.llConsent)
        // The consent dialog appears asynchronously, so the test waits until it shows.
        hostUntil(main) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Your privacy", (dialogView(R.id.tvTitle) as TextView).text.toString())
    }

    @Test
    fun checkUpdateRowShowsTheUpdateDialogThenTheStorePage() {
        val main = launch()
        tapRow(main, R.id.llCheckUpdate)
        dialogView(R.id.tvUpdateNow).performClick()
        assertEquals(store, next(main).dataString)
    }

    @Test
    fun tilesOpenTheirScreensAndBackOpensTheExitScreen() {
        val main = launch()
        // Each tile records one started activity, and next() consumes it before the following
        // tile.
        mapOf(
            R.id.clSystemOptimize to SystemOptimizeActivity::class.java,
            R.id.clCpuMonitoring to CpuUsageActivity::class.java,
            R.id.clDeviceInfo to DeviceInfoActivity::class.java
        ).forEach { (tile, screen) ->
            main.findViewById<View>(tile).performClick()
            assertEquals(screen.name, next(main).component?.className)
        }
        // With the menu closed, back starts ExitActivity rather than finishing.
        main.onBackPressed()
        assertEquals(ExitActivity::class.java.name, next(main).component?.className)
    }

    @Test
    fun withTheMenuOpenTheOptimizeTileAndBackOnlyCloseIt() {
        // The tile click and back each only close the menu, so nothing starts and rlAdsRec is
        // visible again.
        val main = launch()
        main.findViewById<View>(R.id.ivEnd).performClick()
        main.findViewById<View>(R.id.clSystemOptimize).performClick()
        main.findViewById<View>(R.id.ivEnd).performClick()
        main.onBackPressed()
        assertNull(next(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rlAdsRec).visibility)
    }
}
