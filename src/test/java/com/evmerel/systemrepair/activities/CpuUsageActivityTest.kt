/*
 * Points CpuUsageActivity at a temporary folder laid out like the sysfs cpu directory. The test
 * then checks the core count, the per-core frequency text, a refresh each second while the screen
 * is resumed, and no refresh once it is paused. cpuDir is set between create and start, so the
 * first read on resume already uses the fake tree.
 */
package com.evmerel.systemrepair.activities

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evmerel.systemrepair.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CpuUsageActivityTest {

    @get:Rule
    val sysfs = TemporaryFolder()

    @Test
    fun showsCoresAndTheirFrequenciesEverySecondWhileInFront() {
        // The frequency is given in kHz: 1800000 / 1000 = 1800 MHz.
        val cpu0 = File(sysfs.root, "cpu0/cpufreq/scaling_cur_freq").apply { parentFile!!.mkdirs(); writeText("1800000\n") }
        // cpu1 has no cpufreq file, so it shows "frequency not available".
        File(sysfs.root, "cpu1").mkdirs()
        // A "cpufreq" folder is not a core. The expected count of 2 comes only from cpu0 and cpu1.
        File(sysfs.root, "cpufreq").mkdirs()
        val controller = Robolectric.buildActivity(CpuUsageActivity::class.java).create()
        val activity = controller.get().apply { cpuDir = sysfs.root }
        controller.start().resume()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val frequencies = activity.findViewById<TextView>(R.id.tvCpuFrequencies)
        assertEquals("CPU cores: 2", activity.findViewById<TextView>(R.id.tvCpuCores).text.toString())
        assertEquals("Core 0: 1800 MHz\nCore 1: frequency not available", frequencies.text.toString())

        cpu0.writeText("2400000\n")
        // One second of fake time triggers a re-read, and the new value 2400000 shows as 2400 MHz.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("Core 0: 2400 MHz\nCore 1: frequency not available", frequencies.text.toString())

        controller.pause()
        cpu0.writeText("600000\n")
        // Two seconds pass while paused and the text stays at 2400, so the periodic update has
        // stopped.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("Core 0: 2400 MHz\nCore 1: frequency not available", frequencies.text.toString())

        activity.findViewById<View>(R.id.ivEnd).performClick()
        assertTrue(activity.isFinishing)
    }
}
