/*
 * Drives BatterySaverActivity through Robolectric with controlled system state. Settings values,
 * the Bluetooth state and a sticky battery broadcast are set before each launch. The clock is then
 * advanced in 16 ms frames so that the level bar's timed fill, the saver's two-second delay and
 * the broadcast and settings listeners run as they would on a device. One test also denies
 * settings access and Bluetooth to check that the screen still opens and that it unregisters its
 * listeners when destroyed.
 */
package com.evmerel.systemrepair.activities

import android.app.AppOpsManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evmerel.systemrepair.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BatterySaverActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Getters read the current resolver and audio service on every use.
     */
    private val cr get() = app.contentResolver
    private val audio get() = app.getSystemService(AudioManager::class.java)

    // Frames follow the clock, so the bar's fill takes its real time.
    @Before
    fun frameEvery16ms() = ShadowChoreographer.setPostFrameCallbackDelay(16)

    private fun idleFor(ms: Long) {
        // Advances the clock in slices of at most 16 ms so that every frame callback runs. For
        // example, 2500 ms gives 156 slices of 16 ms and a final slice of 4 ms.
        for (t in 0 until ms step 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(16, ms - t)))
    }

    private fun battery(level: Int, status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status)

    private fun start(level: Int, rotation: Int = 1, bluetooth: Boolean = true,
                      status: Int = BatteryManager.BATTERY_STATUS_DISCHARGING): BatterySaverActivity {
        Settings.System.putInt(cr, "accelerometer_rotation", rotation)
        Settings.System.putInt(cr, "screen_brightness", 200)
        Settings.System.putInt(cr, "screen_off_timeout", 60000)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth)
        // Sticky, so the activity's battery receiver gets this intent as soon as it registers.
        app.sendStickyBroadcast(battery(level, status))
        return Robolectric.buildActivity(BatterySaverActivity::class.java).setup().get()
    }

    private fun BatterySaverActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun showsLevelThenSaverAppliesSettingsTwoSecondsAfterTap() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        val a = start(35)
        idleFor(2500)
        // The level text has a leading space before the number and a space before "%".
        assertEquals(" 35 %", a.findViewById<TextView>(R.id.tvBattery).text.toString())
        assertEquals(35, a.findViewById<ProgressBar>(R.id.pbBatteryLevel).progress)
        assertEquals(R.drawable.ic_bluetooth, a.icon(R.id.ivBluetooth))
        assertEquals(R.drawable.ic_auto_rotate, a.icon(R.id.ivAutoRotation))

        a.findViewById<View>(R.id.tvBatterySaver).performClick()
        // Tapping hides the saver button and the controls at once, before any setting changes.
        for (id in listOf(R.id.tvBatterySaver, R.id.ivBluetooth, R.id.tvAutoRotation, R.id.ivScreenTimeout)) {
            assertEquals(View.GONE, a.findViewById<View>(id).visibility)
        }
        // At 1990 ms after the tap nothing has changed; 50 ms later everything is applied, so the
        // delay is two seconds.
        idleFor(1990)
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
        idleFor(50)
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled)
        // The saver sets brightness to 20, turns auto-rotate off, sets a 10-second timeout and
        // mutes music and alarm.
        assertEquals(20, Settings.System.getInt(cr, "screen_brightness"))
        assertEquals(0, Settings.System.getInt(cr, "accelerometer_rotation"))
        assertEquals(10000, Settings.System.getInt(cr, "screen_off_timeout"))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvBatterySaverComplete).visibility)
    }

    @Test
    fun iconsFollowBluetoothAndRotationChanges() {
        val a = start(50, rotation = 0, bluetooth = false)
        assertEquals(R.drawable.ic_bluetooth_disable, a.icon(R.id.ivBluetooth))
        assertEquals(R.drawable.ic_auto_rotate_disable, a.icon(R.id.ivAutoRotation))

        // The rotation change reaches the screen through its settings observer, and Bluetooth
        // through a state broadcast.
        Settings.System.putInt(cr, "accelerometer_rotation", 1)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idleFor(50)
        assertEquals(R.drawable.ic_bluetooth, a.icon(R.id.ivBluetooth))
        assertEquals(R.drawable.ic_auto_rotate, a.icon(R.id.ivAutoRotation))
    }

    @Test
    fun fillTakesLongerAtLowerLevels() {
        // Levels 1 to 20 fill in 2500 ms, 21 to 40 in 2200 ms, 41 to 60 in 2000 ms, 61 to 80 in
        // 1700 ms and 81 to 100 in 1500 ms. Each pair checks both ends of a band.
        val steps = mapOf(1 to 2500L, 20 to 2500L, 21 to 2200L, 40 to 2200L, 41 to 2000L,
            60 to 2000L, 61 to 1700L, 80 to 1700L, 81 to 1500L, 100 to 1500L)
        for ((level, ms) in steps) {
            val bar = start(level).findViewById<ProgressBar>(R.id.pbBatteryLevel)
            // The fill must end between 100+ms-50 and 100+ms+50 ms after launch. For level 21 that
            // means below 21 at 2250 ms and exactly 21 at 2350 ms.
            idleFor(100 + ms - 50)
            assertTrue("level $level", bar.progress < level)
            idleFor(100)
            assertEquals("level $level", level, bar.progress)
        }
    }

    @Test
    fun whileChargingTheBarRefillsFromLevelToFull() {
        val bar = start(50, status = BatteryManager.BATTERY_STATUS_CHARGING).findViewById<ProgressBar>(R.id.pbBatteryLevel)
        idleFor(2090)
        // While charging, the bar first fills to full, then starts again from the level; after 160
        // ms more it is back between 50 and 60.
        assertTrue(bar.progress >= 99)
        idleFor(160)
        assertTrue(bar.progress in 50..60)

        // Unplugged, the bar fills once more to the level and stays there
        app.sendStickyBroadcast(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING))
        // After unplugging, the bar fills to the level once within four seconds. The check one
        // second later shows that it does not start again.
        idleFor(4000)
        assertEquals(50, bar.progress)
        idleFor(1000)
        assertEquals(50, bar.progress)
    }

    @Test
    fun opensWithoutWriteSettingsOrBluetoothAndReleasesItsListenersOnClose() {
        // Brightness mode 1 must survive the launch, because writing settings is denied through
        // the app op.
        Settings.System.putInt(cr, "screen_brightness_mode", 1)
        Settings.System.putInt(cr, "accelerometer_rotation", 1)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val screen = Robolectric.buildActivity(BatterySaverActivity::class.java).setup()
        assertEquals(1, Settings.System.getInt(cr, "screen_brightness_mode"))
        // Without Bluetooth support the screen still opens and shows the disabled Bluetooth icon.
        assertEquals(R.drawable.ic_bluetooth_disable, screen.get().icon(R.id.ivBluetooth))

        screen.destroy()
        // Receivers are matched by class name prefix, so inner or anonymous receivers declared in
        // the activity count too.
        assertTrue(shadowOf(app).registeredReceivers.none {
            it.broadcastReceiver.javaClass.name.startsWith(BatterySaverActivity::class.java.name) })
        // The auto-rotate observer must also be gone after destroy.
        assertTrue(shadowOf(cr).getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty())
    }
}
