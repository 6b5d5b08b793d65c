/*
 * Calls the app's Retrofit services against a StubServer of its own, checking the consent fetch,
 * the selection post and the ad list. The test points RetrofitProvider at the stub through
 * baseUrl. The After method stops the server and clears the URL system property, so later tests do
 * not pick up this server's address.
 */
package com.evmerel.systemrepair.datalayers.retrofit

import android.os.Looper
import com.common.module.model.Consent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import stubserver.StubServer
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class ApiInterfaceTest {

    /**
     * Started when the test instance is built, so each test has its own server on a free port.
     */
    private val server = StubServer.start(0, Paths.get("stubs/server/data"))

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(RetrofitProvider.SERVER_URL_PROPERTY)
    }

    @Test
    fun readsConsentAndAdsAndPostsSelectionFromTheServer() {
        RetrofitProvider.baseUrl = server.url()
        val params = hashMapOf<String, Any>("appName" to "System Repair", "accountName" to "SampleStudio")
        var consent: Consent? = null
        var onMainThread = false
        // With enqueue, Retrofit on Android delivers the callback through the main looper. The
        // loop below must therefore idle that looper for onResponse to run.
        RetrofitProvider.createConsentService(ApiInterface::class.java).getConsent(params)
            .enqueue(object : Callback<Consent> {
                override fun onResponse(call: Call<Consent>, response: Response<Consent>) {
                    onMainThread = Looper.myLooper() == Looper.getMainLooper()
                    consent = response.body()
                }

                // A failed call rethrows from inside idle(), so the test fails with the cause
                // instead of timing out.
                override fun onFailure(call: Call<Consent>, t: Throwable) = throw t
            })
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds. If consent is still null after that, the !! below throws.
        while (consent == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(onMainThread)
        assertEquals("Your privacy", consent!!.data!!.account!!.title)

        val selection = hashMapOf<String, Any>("selection" to "button1")
        // execute() runs on the test thread and returns only after the response, so the server has
        // recorded the selection by then.
        assertFalse(RetrofitProvider.createConsentService(ApiInterface::class.java).postSelection(selection).execute().body()!!.isError)
        assertEquals(listOf(mapOf("selection" to "button1")), server.selections())

        val ads = RetrofitProvider.createAdService(ApiInterface::class.java)
        // The key the stub's data knows returns ads: two in the first category and no
        // changeStatus.
        val body = ads.getServerAdsUsingAppKey("YOUR_APP_KEY").execute().body()!!
        assertFalse(body.isError)
        assertEquals(2, body.data!![0].adsOfThisCategory!!.size)
        assertNull(body.changeStatus)
        // Any other key still gets a body, but one marked as an error rather than an HTTP failure.
        assertTrue(ads.getServerAdsUsingAppKey("OTHER_KEY").execute().body()!!.isError)
    }
}
