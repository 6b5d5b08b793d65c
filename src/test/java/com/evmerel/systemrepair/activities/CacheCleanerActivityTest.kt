/*
 * Drives CacheCleanerActivity under Robolectric along two scan paths, chosen by the usage-stats
 * app op. When the op is allowed, the activity reads each package's cache bytes from
 * StorageStatsManager for the primary volume. When it is ignored, the activity walks
 * Android/data/<package>/cache folders on external storage. Every test follows the same order:
 * install, then usageAccess, then cacheStats or files, then scan, then rows. cacheStats reads the
 * installed-package list when it runs, so packages must be installed before it. rows lays the
 * RecyclerView out so its children exist and can be read.
 */
package com.evmerel.systemrepair.activities

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.ads.AdCache
import com.evmerel.systemrepair.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CacheCleanerActivityTest {

    /**
     * One application context feeds every shadow below; Robolectric builds a fresh one for each
     * test, so installed packages, app ops and files do not carry over between tests.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 1,048,576 bytes; the adopted-volume test puts its keep/drop boundary exactly here.
     */
    private val mib = 1024L * 1024

    /**
     * The activity shows nonLocalizedLabel as the row name, for example "Mail", because the tests
     * expect that label and set no other.
     */
    private fun install(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })

    /**
     * Keyed on this process's own uid and package. MODE_ALLOWED selects the StorageStats path and
     * MODE_IGNORED selects the folder walk, as the tests pair them.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /**
     * Every installed app gets stats (the given cache, else none) on the primary volume: emulated
     * (no uuid, a phone's own storage) or adopted (fsUuid, a UUID).
     */
    private fun cacheStats(fsUuid: String?, vararg cache: Pair<String, Long>) {
        // The volume is marked primary and carries fsUuid. A null uuid stands for emulated storage
        // and an adopted volume passes a UUID string.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", File("/storage/emulated/0"), "Internal", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).setFsUuid(fsUuid).build())
        val ssm = shadowOf(app.getSystemService(StorageStatsManager::class.java))
        // Only packages installed by now get stats, including this app's own package, which gets 0
        // bytes.
        for (p in app.packageManager.getInstalledPackages(0)) {
            // Any package not named in cache gets 0 bytes of cache, never a missing entry.
            val bytes = cache.toMap()[p.packageName] ?: 0L
            // Stats must be keyed the way the activity looks them up: UUID_DEFAULT when there is
            // no fsUuid, otherwise the parsed UUID. A mismatched key would leave every app at no
            // stats.
            ssm.addStorageStats(fsUuid?.let { UUID.fromString(it) } ?: StorageManager.UUID_DEFAULT, p.packageName, Process.myUserHandle(),
                StorageStats().apply { cacheBytes = bytes })
        }
    }

    /**
     * The path lives under Robolectric's external storage directory, which is a temporary folder
     * for each test.
     */
    private fun dataDir(pkg: String) = File(Environment.getExternalStorageDirectory(), "Android/data/$pkg")

    /** Waits (bounded) for the background scan and runs the countdowns until [done] holds. */
    private fun runUntil(done: () -> Boolean) {
        // At most 200 rounds. Each round moves the fake clock 6 s so posted countdowns fire, and
        // sleeps 20 ms of real time so the background scan can progress. That bounds the wait at
        // about 4 s real time.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun scan(): CacheCleanerActivity {
        val a = Robolectric.buildActivity(CacheCleanerActivity::class.java).setup().get()
        // The scan counts as finished once the tvProcessing indicator is GONE.
        runUntil { a.findViewById<View>(R.id.tvProcessing).visibility == View.GONE }
        return a
    }

    /** The listed rows as "name size". */
    private fun rows(a: CacheCleanerActivity): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.rvApp)
        // Without a measure and a layout, the RecyclerView has no child views and childCount stays
        // 0. A 1000×2000 box fits every row these tests create.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        return (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            row.findViewById<TextView>(R.id.tvAppName).text.toString() + " " +
                row.findViewById<TextView>(R.id.tvAppSize).text
        }
    }

    @Test
    fun scanWithUsageAccessListsAppsWithTheirCacheAndTotal() {
        install("com.example.mail", "Mail")
        install("com.example.maps", "Maps")
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // 3 MiB + 2 MiB, so the expected total is formatSize(5 MiB).
        cacheStats(null, "com.example.mail" to 3 * mib, "com.example.maps" to 2 * mib)

        val a = scan()

        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.clAppView).visibility)
        assertEquals(AdCache.formatSize(5 * mib), a.findViewById<TextView>(R.id.tvTotalApp).text.toString())
        // Compared as a set because the tests do not fix the row order.
        assertEquals(setOf("Mail ${AdCache.formatSize(3 * mib)}", "Maps ${AdCache.formatSize(2 * mib)}"), rows(a).toSet())
    }

    @Test
    fun cleanWithoutUsageAccessEmptiesOnlyTheAppsCacheFolder() {
        install("com.example.mail", "Mail")
        usageAccess(AppOpsManager.MODE_IGNORED)
        // The file sits one level below cache, so the folder size must be summed recursively: 4096
        // bytes from cache/img/a.bin.
        val cache = File(dataDir("com.example.mail"), "cache/img").apply { mkdirs() }
        File(cache, "a.bin").writeBytes(ByteArray(4096))
        // A file outside cache checks that cleaning leaves the rest of the app's data folder
        // alone.
        val notes = File(dataDir("com.example.mail"), "files/notes.txt").apply { parentFile!!.mkdirs(); writeText("x") }

        val a = scan()
        assertEquals(listOf("Mail ${AdCache.formatSize(4096)}"), rows(a))
        a.findViewById<View>(R.id.tvPhoneOptimize).performClick()
        // Cleaning runs in the background, and runUntil pumps the looper until the done view
        // appears.
        runUntil { a.findViewById<View>(R.id.tvOptimizeDone).visibility == View.VISIBLE }

        // The cache folder itself stays but ends up empty; notes.txt keeps its content "x".
        assertEquals(0, cache.listFiles()!!.size)
        assertEquals("x", notes.readText())
        assertEquals(View.GONE, a.findViewById<View>(R.id.clAppView).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvHome).visibility)
    }

    @Test
    fun usageAccessScanKeepsAppsFromOneMibUpOnAnAdoptedPrimaryVolumeToo() {
        install("com.example.at", "At")
        install("com.example.below", "Below")
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Exactly 1 MiB is kept and 1 MiB − 1 is dropped, so the threshold is inclusive. The
        // adopted volume's UUID must match the key cacheStats used.
        cacheStats("6f2a1c3e-8b4d-4e5f-9a0b-1c2d3e4f5a6b", "com.example.at" to mib, "com.example.below" to mib - 1)

        val a = scan()

        assertEquals(listOf("At ${AdCache.formatSize(mib)}"), rows(a))
        // The total sums only listed apps: 1 MiB, not 2 MiB − 1.
        assertEquals(AdCache.formatSize(mib), a.findViewById<TextView>(R.id.tvTotalApp).text.toString())
    }

    @Test
    fun folderScanListsEveryFolderWithCacheBytesUnderItsLabelOrUnknown() {
        install("com.example.mail", "Mail")
        usageAccess(AppOpsManager.MODE_IGNORED)
        // A "Cache" folder in mixed case counts as well.
        File(dataDir("com.example.mail"), "Cache").mkdirs()
        File(dataDir("com.example.mail"), "Cache/a.bin").writeBytes(ByteArray(10))
        // An uninstalled package has no label, so its row reads "(unknown)".
        File(dataDir("com.example.gone"), "cache").mkdirs()
        File(dataDir("com.example.gone"), "cache/b.bin").writeBytes(ByteArray(20))
        // The empty cache folder (0 bytes) and the files-only folder both stay off the list.
        File(dataDir("com.example.empty"), "cache").mkdirs()
        File(dataDir("com.example.nocache"), "files").mkdirs()
        File(dataDir("com.example.nocache"), "files/x.bin").writeBytes(ByteArray(100))

        val a = scan()

        assertEquals(setOf("Mail ${AdCache.formatSize(10)}", "(unknown) ${AdCache.formatSize(20)}"), rows(a).toSet())
        // 10 + 20 = 30 bytes.
        assertEquals(AdCache.formatSize(30), a.findViewById<TextView>(R.id.tvTotalApp).text.toString())
    }
}
