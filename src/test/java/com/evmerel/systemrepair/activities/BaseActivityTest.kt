/*
 * Runs BaseActivity's consent dialog, consent request and server-ad loading against a local stub
 * server. RetrofitProvider.baseUrl is pointed at that server, or at failing addresses. Network
 * callbacks arrive on the main looper, so waitFor keeps draining it until the server or a callback
 * shows the expected result. After each test the server stops and the URL property is cleared, so
 * later tests fall back to the default address.
 */
package com.evmerel.systemrepair.activities

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.ads.AdCache
import app.interfaces.ActivityCallback
import com.common.module.model.AdDataResponse
import com.common.module.model.Consent
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.datalayers.retrofit.RetrofitProvider
import com.evmerel.systemrepair.datalayers.serverad.OnAdLoaded
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /**
     * Port 0 lets the system pick a free port; the server answers from the files under the given
     * folder.
     */
    private val server = StubServer.start(0, Paths.get("stubs/server/data"))
    private val activity = Robolectric.buildActivity(ExitActivity::class.java).setup().get()
    private val prefs = AppPref.getInstance()

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(RetrofitProvider.SERVER_URL_PROPERTY)
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls for at most ten seconds, after which the test's own asserts report the failure.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Retrofit posts its callbacks to the main looper, so they run only when the test
            // drains it here.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun consent() = Consent().apply {
        data = Consent.Data().apply {
            account = Consent.Account().apply {
                // The learn-more text holds the privacy title and the link text, separated by "#".
                title = "Privacy"; button1 = "Yes"; button2 = "No"; button3 = ""; learnMore = "Data#Learn more"
            }
        }
    }

    @Test
    fun consentButtonsStoreTheChoiceAndTellTheServerAndTheCallback() {
        RetrofitProvider.baseUrl = server.url()
        var completed = 0
        val callback = object : ActivityCallback {
            override fun onComplete() { completed++ }
        }
        val status = { ConsentInformation.getInstance(activity).consentStatus }

        activity.showConsent(true, callback, consent())
        val first = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, first.findViewById<View>(R.id.cvInApp).visibility)
        // The non-personalised choice dismisses the dialog, records that consent is set and stores
        // the non-personalised status.
        first.findViewById<View>(R.id.tvNonPersonalize).performClick()
        assertFalse(first.isShowing)
        assertTrue(prefs.getValue("ADS_CONSENT_SET_KEY", false))
        assertTrue(prefs.getValue("SHOW_NON_PERSONALIZE_ADS_KEY", false))
        assertEquals(ConsentStatus.NON_PERSONALIZED, status())

        // A learn-more text without "#" is the privacy title alone
        activity.showConsent(true, callback, consent().apply { data!!.account!!.learnMore = "Data" })
        val second = ShadowDialog.getLatestDialog()
        assertEquals("Data", second.findViewById<TextView>(R.id.tvPrivacyTitle).text.toString())
        second.findViewById<View>(R.id.tvContinue).performClick()
        assertFalse(prefs.getValue("SHOW_NON_PERSONALIZE_ADS_KEY", true))
        assertEquals(ConsentStatus.PERSONALIZED, status())
        // Each button press calls onComplete once.
        assertEquals(2, completed)

        // Selections are posted in the background, so the test waits until both reach the server.
        // The non-personalised press is reported as "button2" and the continue press as "button1".
        // The first post also carries the account name.
        waitFor { server.selections().size == 2 }
        assertEquals(listOf("button2", "button1"), server.selections().map { it["selection"] })
        assertEquals("SampleStudio", server.selections()[0]["accountName"])
    }

    @Test
    fun aConsentRequestThatFailsStillCompletes() {
        var completed = 0
        val callback = object : ActivityCallback {
            override fun onComplete() { completed++ }
        }
        // An error status (no such path on the server), then no server at all
        val closedPort = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        // The first URL gives an error status, and the second gives a connection failure.
        for (url in listOf(server.url() + "missing/", closedPort)) {
            RetrofitProvider.baseUrl = url
            activity.requestConsent(callback)
            // The request clears consentInProgress whichever way it ends.
            waitFor { !activity.consentInProgress }
        }
        // Both failures still call onComplete, so a screen waiting on consent goes on.
        assertEquals(2, completed)
    }

    @Test
    fun serverAdResponseIsKeptAndReadsBack() {
        RetrofitProvider.baseUrl = server.url()
        // Set beforehand so the test can check that loading clears it.
        prefs.setValue("isStatusChanged", true)
        var loaded: Boolean? = null
        activity.loadServerAds(object : OnAdLoaded {
            override fun adLoad(result: Boolean) { loaded = result }
        })
        waitFor { loaded != null }

        assertEquals(true, loaded)
        val kept = Gson().fromJson(AdCache.getCachedData(activity), AdDataResponse::class.java)
        // The stub's first category holds two ads, and they are read back from the cache.
        assertEquals(2, kept.data!![0].adsOfThisCategory!!.size)
        // The response has no demo banner, so the demo flag is cleared
        assertFalse(prefs.getValue("isStatusChanged", true))
    }
}
