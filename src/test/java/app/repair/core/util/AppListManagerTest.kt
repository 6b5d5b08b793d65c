/*
 * Checks which installed packages AppListManager offers for force stop. Three packages with
 * different flags are installed into Robolectric's package manager before the manager is built.
 * The force-stop list must keep only the ordinary running one, while the full list still includes
 * this app, the system app and the stopped app.
 */
package app.repair.core.util

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppListManagerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each package gets an ApplicationInfo carrying the given flags, since the filters read the
     * flags there.
     */
    private fun install(pkg: String, flags: Int) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags }
        })

    @Test
    fun forceStopAppsLeaveOutThisAppSystemAppsAndStoppedApps() {
        install("com.example.running", 0)
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM)
        install("com.example.stopped", ApplicationInfo.FLAG_STOPPED)
        val manager = AppListManager(app)

        // This test app's own package is installed too, and it is also absent here.
        assertEquals(listOf("com.example.running"), manager.getForceStopApps().map { it.packageName })
        val all = manager.allAppsIncludingSystem.map { it.packageName }
        assertTrue(all.containsAll(listOf(app.packageName, "com.example.system", "com.example.stopped")))
    }
}
