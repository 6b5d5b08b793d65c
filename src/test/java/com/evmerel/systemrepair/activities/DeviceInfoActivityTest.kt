/*
 * Seeds Robolectric with a battery broadcast, StatFs block counts, a sensor list and system
 * features. It then checks how DeviceInfoActivity fills its five sections. Other tests cover
 * battery codes outside the named set, unregistering the receiver on destroy, and the accordion
 * headers, where only one detail pane is open at a time.
 */
package com.evmerel.systemrepair.activities

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.ads.AdCache
import com.evmerel.systemrepair.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DeviceInfoActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * setup runs create, start and resume. The extra idle delivers posted work such as the sticky
     * battery broadcast to the receiver.
     */
    private fun start() = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun fillsTheFiveSectionsFromTheSystem() {
        // The broadcast is sticky, so the receiver the activity registers later still gets it. A
        // temperature of 312 tenths shows as 31.2 °C, and a voltage of 4200 shows as 4200 mV.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 57)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        // 1000 blocks of 4096 bytes, 250 of them available
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().path, 1000, 300, 250)
        // The sensor name shows as " Accel \n", with padding and a newline per sensor.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(it).setName("Accel") }
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(sensor)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // A feature set to false reads "Not supported".
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_GAMEPAD, false)
        val activity = start()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

        assertEquals(listOf("57%", "Charging", "Good", "Li-ion", "31.2 \u00b0C", "4200 mV", "USB"),
            listOf(R.id.tvBatteryPercentageValue, R.id.tvIsPhoneChargingValue, R.id.tvBatteryHealthValue,
                R.id.tvBatteryTechnologyValue, R.id.tvBatteryTemperatureValue, R.id.tvBatteryVoltageValue,
                R.id.tvChargingSourceValue).map(::text))
        // The model value carries a leading space.
        assertEquals(" " + Build.MODEL, text(R.id.tvModelValue))
        // Total is 1000 × 4096 = 4,096,000 bytes.
        assertEquals(AdCache.formatSize(4096000), text(R.id.tvTotalInternalMemorySpaceValue))
        // Used is total minus available: (1000 − 250) × 4096 = 3,072,000. The free-block count of
        // 300 does not enter it.
        assertEquals(AdCache.formatSize(3072000), text(R.id.tvUsedInternalMemorySpaceValue))
        // Available is 250 × 4096 = 1,024,000 bytes.
        assertEquals(AdCache.formatSize(1024000), text(R.id.tvAvailableMemorySpaceValue))
        assertEquals(" Accel \n", text(R.id.tvSensor))
        assertEquals("Available", text(R.id.ttvNfcRValue))
        assertEquals("Not supported", text(R.id.tvGamePadSupportValue))
    }

    @Test
    fun batteryCodesOutsideTheNamedOnesShowUnknown() {
        val activity = start()
        // A plain broadcast sent after start still reaches the live receiver.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_COLD)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS))
        shadowOf(Looper.getMainLooper()).idle()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // FULL status reads "Not charging" because only CHARGING reads "Charging". COLD health and
        // WIRELESS plug read "Unknown". With no technology extra, the field reads the string
        // "null".
        assertEquals(listOf("Not charging", "Unknown", "Unknown", "null"),
            listOf(R.id.tvIsPhoneChargingValue, R.id.tvBatteryHealthValue, R.id.tvChargingSourceValue,
                R.id.tvBatteryTechnologyValue).map(::text))
    }

    @Test
    fun closingTheScreenReleasesItsBatteryReceiver() {
        val screen = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup()
        screen.destroy()
        // Matching on the class-name prefix also catches inner or anonymous receiver classes of
        // DeviceInfoActivity.
        assertTrue(shadowOf(app).registeredReceivers.none {
            it.broadcastReceiver.javaClass.name.startsWith(DeviceInfoActivity::class.java.name) })
    }

    @Test
    fun headerClickOpensItsSectionAndClosesTheOthers() {
        val activity = start()
        val details = listOf(R.id.clBatteryDetail, R.id.clDeviceDetail, R.id.clMemoryDetail,
            R.id.clSensorDetail, R.id.clFeaturesDetail)
        // Lists the detail panes that are currently visible.
        fun open() = details.filter { activity.findViewById<View>(it).visibility == View.VISIBLE }
        fun click(id: Int) = activity.findViewById<View>(id).performClick()

        click(R.id.clBatteryInfoHeader)
        assertEquals(listOf(R.id.clBatteryDetail), open())
        // Opening another header closes the battery pane, and clicking the open header again
        // leaves none open.
        click(R.id.clSensorInfoHeader)
        assertEquals(listOf(R.id.clSensorDetail), open())
        click(R.id.clSensorInfoHeader)
        assertEquals(emptyList<Int>(), open())
    }
}
