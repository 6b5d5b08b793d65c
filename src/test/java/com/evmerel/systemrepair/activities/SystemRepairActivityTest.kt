/*
 * Runs SystemRepairActivity over packages the test installs, pumping the main looper until the
 * repair finishes. It then checks the log lines, the counters, the completion views and how
 * leaving behaves before and after completion. install puts packages into the shadow package
 * manager. The Before hook makes frame callbacks follow the looper clock. pumpUntil gives the
 * background threads real time between looper steps.
 */
package com.evmerel.systemrepair.activities

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evmerel.systemrepair.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SystemRepairActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each label becomes the package com.example.<label in lower case> with the label as its app
     * name. "Alpha" is listed as com.example.alpha and shown as Alpha.
     */
    private fun install(vararg labels: String) = labels.forEach { label ->
        val info = PackageInfo()
        info.packageName = "com.example." + label.lowercase()
        info.applicationInfo = ApplicationInfo()
        // applicationInfo was assigned just above, so these !! never throw.
        info.applicationInfo!!.packageName = info.packageName
        info.applicationInfo!!.nonLocalizedLabel = label
        shadowOf(app.packageManager).installPackage(info)
    }

    // The spinner repeats for as long as the screen is open: frames must follow the clock.
    @Before
    fun frameEvery16ms() = ShadowChoreographer.setPostFrameCallbackDelay(16)

    // The scan and the repair loop run on their own threads and post to the main looper.
    private fun pumpUntil(done: () -> Boolean) {
        // 30 seconds of real time; assertTrue fails the test with "timed out" once it runs out.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            // 16 ms of looper time per pass matches the 16 ms frame delay, so about one frame runs
            // per pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    @Test
    fun logsEachPackageAndRepairsToCompletion() {
        install("Alpha", "Beta", "Gamma")
        val controller = Robolectric.buildActivity(SystemRepairActivity::class.java).setup()
        val a = controller.get()
        val log = a.findViewById<LinearLayout>(R.id.llScanResult)
        pumpUntil {
            // Three packages, yet the wait asks for four children, so the finished log holds one
            // line more than there are packages.
            a.findViewById<View>(R.id.tvDone).visibility == View.VISIBLE && log.childCount == 4
        }
        val lines = (0 until log.childCount).map { log.getChildAt(it) as TextView }
        // containsAll, because the order of the Fixing lines is not checked.
        assertTrue(lines.map { it.text.toString() }.containsAll(listOf("Fixing : Alpha", "Fixing : Beta", "Fixing : Gamma")))
        // The first log line must use the regular.ttf font.
        assertEquals("regular.ttf", shadowOf(lines[0].typeface).fontDescription.familyName)
        assertEquals(3, a.scanTotal)
        // Scan, remedy and fix counts together must reach at least 9, three times the three
        // packages.
        assertTrue(a.scanCount + a.remedyCount + a.fixCount >= 9)
        // The percentage label must have moved off "0%".
        assertNotEquals("0%", a.findViewById<TextView>(R.id.tvPercentage).text.toString())
        for (id in listOf(R.id.ivDone1, R.id.ivDone2, R.id.ivDone3, R.id.clSystemRepairDone)) {
            assertEquals(View.VISIBLE, a.findViewById<View>(id).visibility)
        }
        assertEquals(View.GONE, a.findViewById<View>(R.id.clSystemRepairAnimation).visibility)
        assertEquals(a.getString(R.string.issue_fix), a.findViewById<TextView>(R.id.tvBatterySaverText).text.toString())

        // Once complete, leaving asks nothing.
        a.findViewById<View>(R.id.tvDone).performClick()
        // Done finishes the activity directly, and no dialog at all was shown during this test.
        assertTrue(a.isFinishing)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        // destroy takes the activity through pause, stop and destroy before the test ends.
        controller.destroy()
    }

    @Test
    fun backBeforeCompletionGoesThroughSkipDialog() {
        install("Alpha")
        val controller = Robolectric.buildActivity(SystemRepairActivity::class.java).setup()
        val a = controller.get()
        // ivEnd before completion opens the skip dialog. Its cancel button id comes from
        // com.module's resources, not this app's.
        a.findViewById<View>(R.id.ivEnd).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(com.module.R.id.tvCancel).performClick()
        // Cancel keeps the screen open.
        assertFalse(a.isFinishing)

        a.findViewById<View>(R.id.ivEnd).performClick()
        // A second tap brings a new dialog, and its Allow button finishes the activity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        assertTrue(a.isFinishing)
        controller.destroy()
    }
}
