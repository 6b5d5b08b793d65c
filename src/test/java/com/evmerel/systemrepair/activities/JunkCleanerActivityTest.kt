/*
 * Writes files under Robolectric's external storage and launches JunkCleanerActivity. The test
 * waits for the background scan, then checks the per-category sizes, the confirm dialog on the
 * thumbnail box, the deletion of junk only, and the screen when nothing is found. The mount parser
 * is tested on its own with sample mount lines.
 */
package com.evmerel.systemrepair.activities

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import app.ads.AdCache
import com.evmerel.systemrepair.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JunkCleanerActivityTest {

    private val root = Environment.getExternalStorageDirectory()
    /**
     * A getter, so every use fetches the main looper's shadow again.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun file(name: String, size: Int) =
        File(root, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    // The scan and the delete run on background threads: idle the main looper until they are done
    private fun waitFor(done: () -> Boolean) {
        // At most 500 rounds with a 10 ms sleep, which bounds the real wait at about 5 s.
        repeat(500) {
            looper.idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun scannedActivity(): JunkCleanerActivity {
        val activity = Robolectric.buildActivity(JunkCleanerActivity::class.java).setup().get()
        // The scan is finished once the system-junk size text is non-empty. The 3 s idle then runs
        // the timed UI steps that follow.
        waitFor { activity.text(R.id.tvSystemJunkPercentage).isNotEmpty() }
        looper.idleFor(Duration.ofSeconds(3))
        return activity
    }

    private fun JunkCleanerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun scansSortsJunkAndCleansTheSelectedFiles() {
        // Categories go by the extension, any case, at any depth; empty files are junk too, but
        // not hidden markers such as .nomedia
        val junk = listOf(file("app.LOG", 100), file("a/b/data.cache", 300),
            file(".thumbnails/x.thumb", 4000), file("empty.txt", 0))
        // log.txt has a txt extension, "catalog" has no extension, and .nomedia is a hidden
        // marker, so all three survive.
        val kept = listOf(file("log.txt", 50), file("catalog", 20), file("Pictures/.nomedia", 0))
        val activity = scannedActivity()

        assertEquals(AdCache.formatSize(100), activity.text(R.id.tvCleanMemoryPercentage))
        assertEquals(AdCache.formatSize(300), activity.text(R.id.tvTemporaryFilePercentage))
        assertEquals(AdCache.formatSize(4000), activity.text(R.id.tvSystemJunkPercentage))
        assertEquals(AdCache.formatSize(4400), activity.text(R.id.tvJunkFile))
        val clean = activity.findViewById<View>(R.id.tvJunkCleanDone)
        assertEquals(View.VISIBLE, clean.visibility)

        // The thumbnail box asks first: Cancel leaves it off, OK turns it on
        val thumbs = activity.findViewById<CheckBox>(R.id.cbThumb)
        // With a dialog in front, the first click only asks and does not toggle the box.
        thumbs.performClick()
        // The Cancel id comes from the com.module library's R.
        ShadowDialog.getLatestDialog().findViewById<View>(com.module.R.id.tvCancel).performClick()
        assertFalse(thumbs.isChecked)
        thumbs.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        assertTrue(thumbs.isChecked)

        clean.performClick()
        waitFor { junk.none { it.exists() } }
        // The five-second countdown starts once the delete has handed back to the main thread
        val allClean = activity.findViewById<View>(R.id.tvAllJunkClean)
        // Each round moves the fake clock 5 s, because the countdown only starts after the delete
        // has posted back to the main thread.
        waitFor { looper.idleFor(Duration.ofSeconds(5)); allClean.visibility == View.VISIBLE }
        assertTrue(kept.all { it.exists() })
        assertEquals(View.VISIBLE, allClean.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.clJunkView).visibility)
    }

    @Test
    fun storageWithoutJunkSaysItIsAlreadyClean() {
        // A jpg is no junk category, so the clean button is hidden and the "already deleted" text
        // shows.
        file("photo.jpg", 10)
        val activity = scannedActivity()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvJunkCleanDone).visibility)
        assertEquals(activity.getString(R.string.all_junk_file_already_deleted), activity.text(R.id.tvAllJunkClean))
    }

    @Test
    fun mountParserKeepsTheWritableVoldVolumes() {
        // Built without setup, because the parser needs no lifecycle.
        val activity = Robolectric.buildActivity(JunkCleanerActivity::class.java).get()
        // The first line and USB-9 are kept: a vold device, a media_rw path and rw, matched in any
        // case. The ro mount, the /mnt/asec path and the non-vold device are dropped. The result
        // is the last path segment.
        val mount = listOf(
            "/dev/block/vold/179:65 /mnt/media_rw/ABCD-1234 vfat rw,dirsync 0 0",
            "/dev/block/vold/179:66 /mnt/media_rw/READONLY vfat ro,dirsync 0 0",
            "/dev/block/vold/179:67 /mnt/asec/EF01 vfat rw 0 0",
            "/dev/block/sda1 /data ext4 rw 0 0",
            "/dev/block/VOLD/8:1 /mnt/media_rw/USB-9 EXFAT RW 0 0"
        ).joinToString("\n")
        assertEquals(listOf("ABCD-1234", "USB-9"), activity.parseMountOutput(mount))
    }
}
