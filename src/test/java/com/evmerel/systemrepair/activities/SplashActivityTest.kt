/*
 * Drives SplashActivity under Robolectric against the stub server that StubServerTest starts once
 * for the class. It checks which screen the splash leads to, how long it waits and how it settles
 * ad consent. Each test sets the installer package, network state and AppPref flags, then calls
 * launch. It then hosts the activity with hostUntil until a dialog shows, a flag is written or the
 * splash finishes. Preferences written between launches in one test are what the next launch
 * reads, as the offline and consent tests show.
 */
package com.evmerel.systemrepair.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.ads.CleanerPrefs
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.application.BaseApplication
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : StubServerTest() {

    private val app = ApplicationProvider.getApplicationContext<BaseApplication>()
    /**
     * A getter, so each use asks AppPref for its instance at that moment instead of holding one
     * taken when the test object is built.
     */
    private val prefs get() = AppPref.getInstance()

    /**
     * Runs before every test, so each one starts with the ad-free flag in CleanerPrefs cleared,
     * whatever an earlier test left.
     */
    @Before
    fun newProcess() = CleanerPrefs.setAdFreeSet(false)

    /**
     * Sets the installer the package manager reports for this app. In these tests
     * "com.android.vending" is the Play Store install, and any other name is an install from
     * elsewhere.
     */
    private fun installedBy(installer: String?) =
        app.packageManager.setInstallerPackageName(app.packageName, installer)

    /**
     * With no active network info the app sees no connection. Nothing in this class sets it back,
     * so every later launch in the same test stays offline.
     */
    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /** Starts the splash as the launcher does; online, the connectivity broadcast is sticky. */
    private fun launch(online: Boolean = true): SplashActivity {
        // Sticky, so a receiver the splash registers during setup, after this call, still gets the
        // broadcast at once.
        if (online) app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // setup() takes the activity through create, start and resume and makes it visible.
        // Anything the splash does later needs hostUntil to run the looper and draw.
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    private fun nextScreen(splash: SplashActivity): String? {
        // Hosts the splash until it finishes itself, then takes the next entry from the shadow's
        // started-activity queue. The result is null if it started nothing.
        hostUntil(splash) { splash.isFinishing }
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun playStoreStartAsksConsentThenOpensMain() {
        installedBy("com.android.vending")
        val splash = launch()
        // The dialog appears only after the splash has fetched its consent text. The title checked
        // below is the one the stub server's consent data holds.
        hostUntil(splash) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Your privacy", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Continue is the only user step; the rest of the flow runs on from this click.
        dialog.findViewById<View>(R.id.tvContinue).performClick()

        assertEquals(MainActivity::class.java.name, nextScreen(splash))
        assertEquals("Version 1.0.3", splash.findViewById<TextView>(R.id.tvAppVersion).text.toString())
        // The splash posts the choice to the stub server, which records every selection. The last
        // record must be "button1", the value Continue sends.
        assertEquals("button1", server.selections().last()["selection"])
        // After Continue, the consent library must hold PERSONALIZED.
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
    }

    @Test
    fun offlineStartGoesOnToMainOrToTheDemoScreen() {
        offline()
        // Offline, the splash skips the consent step and goes straight to MainActivity.
        assertEquals(MainActivity::class.java.name, nextScreen(launch(online = false)))
        prefs.setValue("isStatusChanged", true)
        // The same offline start with isStatusChanged set to true goes to DemoActivity instead.
        assertEquals(DemoActivity::class.java.name, nextScreen(launch(online = false)))
    }

    @Test
    fun splashWaitsLongerOnlyForAnAdOfAPlayStoreInstall() {
        // Launches without the connectivity broadcast, so no consent step interrupts. It then
        // waits until the splash has chosen a nonzero delayTime and returns it.
        fun delayOf(setUp: () -> Unit): Int {
            setUp()
            val splash = launch(online = false)
            hostUntil(splash) { splash.delayTime != 0 }
            return splash.delayTime
        }
        // Consent is already marked as set, so the splash goes straight to choosing its delay.
        prefs.setValue("ADS_CONSENT_SET_KEY", true)
        installedBy("com.android.vending")
        // A Play Store install with ads not removed and an active network gets the long 15000
        // wait. Each later case changes one condition and gets 3000: ads removed, another
        // installer, or no active network. The resets between the cases keep the other conditions
        // as in the first.
        assertEquals(15000, delayOf {})
        assertEquals(3000, delayOf { prefs.setValue("REMOVE_ADS_KEY", true) })
        prefs.setValue("REMOVE_ADS_KEY", false)
        assertEquals(3000, delayOf { installedBy("com.example.other") })
        installedBy("com.android.vending")
        assertEquals(3000, delayOf { offline() })
    }

    @Test
    fun consentStatusKeptFromBeforeOrOutsideTheEeaNeedsNoDialog() {
        // Each round clears ADS_CONSENT_SET_KEY and waits until the splash writes it again, which
        // shows the consent step has finished. It then checks that no dialog was shown.
        fun startWith(installer: String, status: ConsentStatus) {
            prefs.setValue("ADS_CONSENT_SET_KEY", false)
            installedBy(installer)
            // A status already held by the consent library stands for a choice made before this
            // start.
            ConsentInformation.getInstance(app).consentStatus = status
            // Cleared for every round, as newProcess does only once per test.
            CleanerPrefs.setAdFreeSet(false)
            val splash = launch()
            hostUntil(splash) { prefs.getValue("ADS_CONSENT_SET_KEY", false) }
            assertNull(ShadowDialog.getLatestDialog())
        }
        // A Play Store install with a stored PERSONALIZED status is recorded as an EEA user
        // without the non-personalized flag. NON_PERSONALIZED sets that flag.
        startWith("com.android.vending", ConsentStatus.PERSONALIZED)
        assertEquals(true, prefs.getValue("EEA_USER", false))
        assertEquals(false, prefs.getValue("SHOW_NON_PERSONALIZE_ADS_KEY", false))
        startWith("com.android.vending", ConsentStatus.NON_PERSONALIZED)
        assertEquals(true, prefs.getValue("SHOW_NON_PERSONALIZE_ADS_KEY", false))
        // Another installer with status UNKNOWN still needs no dialog and is recorded as not EEA.
        // The default true in the read below makes the false a value that was written.
        startWith("com.example.other", ConsentStatus.UNKNOWN)
        assertEquals(false, prefs.getValue("EEA_USER", true))
    }
}
