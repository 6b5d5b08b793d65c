/*
 * Swaps in a shadow for Activity that records finishAffinity, so the tests can tell Exit, which
 * finishes the whole task, from Cancel, which finishes only this screen. It also checks that the
 * license screen loads the license page bundled in the app assets.
 */
package com.evmerel.systemrepair.activities

import android.app.Activity
import android.view.View
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import app.ads.AdCache
import com.evmerel.systemrepair.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ExitActivityTest.AffinityShadow::class])
class ExitActivityTest {

    /** Tells finishAffinity (the whole task) apart from finish (this screen). */
    @Implements(Activity::class)
    class AffinityShadow : ShadowActivity() {
        @Implementation
        override fun finishAffinity() {
            // The flag is set before delegating so the normal shadow behaviour still runs and
            // isFinishing turns true.
            affinityFinished = true
            super.finishAffinity()
        }

        companion object {
            /**
             * The flag lives in the companion, so it is shared and outlives each screen;
             * exitScreen resets it.
             */
            var affinityFinished = false
        }
    }

    private fun exitScreen(): ExitActivity {
        // Without this reset, a flag left from an earlier screen would make the Cancel check
        // meaningless.
        AffinityShadow.affinityFinished = false
        return Robolectric.buildActivity(ExitActivity::class.java).setup().get()
    }

    @Test
    fun cancelClosesTheScreenAndExitFinishesTheTask() {
        // A kept ad response with no ads does not stop the screen
        AdCache.save(ApplicationProvider.getApplicationContext(), """{"isError":false,"data":[]}""")
        val cancelled = exitScreen()
        cancelled.findViewById<View>(R.id.cvCancel).performClick()
        assertTrue(cancelled.isFinishing)
        assertFalse(AffinityShadow.affinityFinished)

        val exited = exitScreen()
        exited.findViewById<View>(R.id.tvExit).performClick()
        assertTrue(exited.isFinishing)
        assertTrue(AffinityShadow.affinityFinished)
    }

    @Test
    fun licenseScreenLoadsTheLicensePage() {
        val activity = Robolectric.buildActivity(LicenseDetailActivity::class.java).setup().get()
        // The shadow WebView records the URL without rendering the page.
        val url = shadowOf(activity.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl
        assertEquals("file:///android_asset/license/open_source_licenses.html", url)
        // Reads the real asset to confirm the file ships and holds the expected text.
        val page = activity.assets.open("license/open_source_licenses.html").bufferedReader().readText()
        assertTrue(page.contains("Apache License 2.0"))
    }
}
