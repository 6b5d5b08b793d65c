/*
 * Starts FloatingViewService under Robolectric with the cache-cleaner action and checks what it
 * broadcasts: first "start", then "visibleViewForCacheCleaner". It then sends the stop broadcast
 * and checks that the service broadcasts "Stop" and stops itself.
 */
package com.evmerel.systemrepair.service

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.Application

@RunWith(RobolectricTestRunner::class)
class FloatingViewServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun broadcastActions() = shadowOf(app).broadcastIntents.map { it.action }

    @Test
    fun startsShowsCacheCleanerViewAndStopsOnRequest() {
        val intent = Intent(app, FloatingViewService::class.java).setAction("visibleCacheCleanViewInService")
        val controller = Robolectric.buildService(FloatingViewService::class.java, intent).create().startCommand(0, 1)
        assertEquals(listOf("start", "visibleViewForCacheCleaner"), broadcastActions())

        app.sendBroadcast(Intent("SystemRepairForAndroid.services.OverlayServiceForForceStop.stop"))
        // Robolectric delivers the stop broadcast to receivers only when the main looper is idled,
        // so without this neither "Stop" nor the self-stop would happen. broadcastIntents also
        // records the test's own stop intent, so the check below uses contains rather than
        // comparing the whole list.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertTrue(broadcastActions().contains("Stop"))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
