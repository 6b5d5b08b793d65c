/*
 * Checks that DemoActivity renders the changeStatus block of a cached server ad. The buttonText is
 * split on "##" into an app name and a button label. Navigate opens a VIEW intent for
 * playStoreUrl. Skip starts MainActivity with the comeFromDemo extra and finishes the demo.
 */
package com.evmerel.systemrepair.activities

import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.ads.AdCache
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.application.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoActivityTest {

    private val url = "https://play.google.com/store/apps/details?id=com.example.flashlight"

    /**
     * Runs before each test so that onCreate finds the ad already in AdCache.
     */
    @Before
    fun cacheServerAd() = AdCache.save(
        ApplicationProvider.getApplicationContext<BaseApplication>(),
        """{"isError":false,"data":[],"changeStatus":{"description":"A bright torch",""" +
            """"buttonText":"Sample Flashlight##Install","playStoreUrl":"$url"}}"""
    )

    private fun text(demo: DemoActivity, id: Int) = demo.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheCachedAdAndNavigateOpensItsStorePage() {
        val demo = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        assertEquals("A bright torch", text(demo, R.id.tvDescription))
        assertEquals("Sample Flashlight", text(demo, R.id.tvName))
        assertEquals("Install", text(demo, R.id.tvNavigate))

        demo.findViewById<TextView>(R.id.tvNavigate).performClick()
        // nextStartedActivity pops the intent the shadow recorded; no activity is actually
        // launched.
        val opened = shadowOf(demo).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
    }

    @Test
    fun skipOpensMainFromTheDemo() {
        val demo = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        demo.findViewById<TextView>(R.id.tvSkip).performClick()
        val opened = shadowOf(demo).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // MainActivityTest shows this extra keeps MainActivity from sending the user back to the
        // demo.
        assertTrue(opened.hasExtra("comeFromDemo"))
        assertTrue(demo.isFinishing)
    }
}
