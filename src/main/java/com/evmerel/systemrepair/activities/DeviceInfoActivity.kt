/*
 * Builds a device-information screen from five collapsible sections: battery, build and device,
 * storage, sensors and hardware features. onCreate runs init once. init sets up the toolbar and
 * ads, binds the header clicks and registers the battery receiver, then fills the other sections a
 * single time. Only the battery section updates live: the receiver rewrites its rows on every
 * ACTION_BATTERY_CHANGED broadcast until onDestroy unregisters it. Header taps go through onClick
 * to toggleDetailLayout, which keeps at most one section open. Leaving through back shows an
 * interstitial ad.
 */
package com.evmerel.systemrepair.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.evmerel.systemrepair.R

import com.evmerel.systemrepair.R.id as ViewIds
import app.interfaces.ActivityCallback

import app.ads.AdCache
import app.ads.loadInterstitialAd
import app.ads.showBannerAd
import app.ads.showInterstitialAd
import app.ads.CleanerPrefs
import shared.app.core.utils.helpers.SizeUtils
import shared.app.core.utils.helpers.StorageUtils

import java.util.Locale

class DeviceInfoActivity : BaseActivity(), ActivityCallback,
    View.OnClickListener {

    /**
     * Written and read only inside fillStorageInfo; both keep their 0.0 start values if that
     * method throws before assigning them.
     */
    private var freeInternalBytes = 0.0
    private var totalInternalBytes = 0.0

    /**
     * Loaded in init and started once on the bottom container; the field only keeps the reference.
     */
    private var slideAnimation: Animation? = null

    /**
     * Registered in init for ACTION_BATTERY_CHANGED only, which is a sticky broadcast, so the
     * current battery state arrives right after registration and the rows fill at once. Each later
     * broadcast overwrites every battery row. Views are looked up on each call with ?. so a
     * missing id is skipped.
     */
    private var batteryReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            // The filter admits only ACTION_BATTERY_CHANGED, so this single branch covers every
            // delivery.
            when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> {

                    // The -1 default, used when the extra is absent, matches no status constant,
                    // so chargingText reports not charging.
                    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

                    // Shows the raw EXTRA_LEVEL integer with a percent sign, for example 87
                    // becomes "87%"; the value is not divided by EXTRA_SCALE here.
                    findViewById<AppCompatTextView>(ViewIds.tvBatteryPercentageValue)?.text =
                        intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0).toString() + "%"

                    findViewById<AppCompatTextView>(ViewIds.tvIsPhoneChargingValue)?.text =
                        chargingText(status)

                    findViewById<AppCompatTextView>(ViewIds.tvBatteryHealthValue)?.text =
                        healthText(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0))

                    // If the extra is missing, Kotlin's toString on a null String? yields the text
                    // "null", which is what the row then shows.
                    findViewById<AppCompatTextView>(ViewIds.tvBatteryTechnologyValue)?.text =
                        (intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) as String?).toString()

                    // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so dividing by 10.0f
                    // gives degrees, for example 315 becomes "31.5 °C".
                    findViewById<AppCompatTextView>(ViewIds.tvBatteryTemperatureValue)?.text =
                        (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f).toString() + " \u00b0C"

                    // EXTRA_VOLTAGE is reported in millivolts and is shown unscaled, for example
                    // 4123 becomes "4123 mV".
                    findViewById<AppCompatTextView>(ViewIds.tvBatteryVoltageValue)?.text =
                        intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0).toString() + " mV"

                    // The -1 default used when the extra is absent falls to the unknown text in
                    // sourceText.
                    findViewById<AppCompatTextView>(ViewIds.tvChargingSourceValue)?.text =
                        sourceText(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1))

                    // Defaults to true, so a broadcast without EXTRA_PRESENT is shown as battery
                    // present.
                    findViewById<AppCompatTextView>(ViewIds.tvIsBatteryPresentValue)?.text =
                        presenceText(intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true))

                }
            }
        }
    }

    /**
     * Supplies the layout resource for this screen to BaseActivity.
     */
    override val layoutResId: Int?
        get() = R.layout.activity_device_info

    /**
     * Exposes this activity as its own ActivityCallback, whose onComplete reruns configureAds.
     */
    override val activityCallback: ActivityCallback?
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    // Undoes registerBatteryReceiver, which init runs once in onCreate.
    override fun onDestroy() {
        unregisterReceiver(batteryReceiver)
        super.onDestroy()
    }

    /**
     * Toolbar and click bindings come before the fills, and registerBatteryReceiver runs only
     * here, once, so onDestroy has exactly one registration to undo.
     */
    private fun init() {
        setupToolbar()
        configureAds()

        slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top)
        // Sets the duration to 1000 ms, overriding whatever the slide_in_top resource declares.
        slideAnimation?.duration = 1000
        findViewById<ConstraintLayout>(ViewIds.clBottomView)?.startAnimation(slideAnimation)

        bindHeaderClicks()
        registerBatteryReceiver()
        fillBuildInfo()
        fillStorageInfo()
        fillSensorInfo()
        fillFeatureInfo()
    }

    /**
     * Starts loading an interstitial for later use by onBackPressed and shows a banner in the
     * rlAds container. onComplete calls this again.
     */
    private fun configureAds() {
        loadInterstitialAd()
        showBannerAd(findViewById<RelativeLayout>(ViewIds.rlAds))
    }

    /**
     * Every header and the back icon share this activity as listener, so onClick dispatches on the
     * view id.
     */
    private fun bindHeaderClicks() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clBatteryInfoHeader)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clDeviceInfoHeader)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clMemoryInfoHeader)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clSensorInfoHeader)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clFeaturesInfoHeader)?.setOnClickListener(this)
    }


    private fun registerBatteryReceiver() {
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    /**
     * A one-time snapshot of static Build values, each prefixed with a space. Build.TIME is the
     * raw millisecond timestamp, and the OS version and SDK rows both show the same SDK_INT
     * integer.
     */
    @SuppressLint("SetTextI18n")
    private fun fillBuildInfo() {
        findViewById<AppCompatTextView>(ViewIds.tvManufacturerValue)?.text = " " + Build.MANUFACTURER
        findViewById<AppCompatTextView>(ViewIds.tvModelValue)?.text = " " + Build.MODEL
        findViewById<AppCompatTextView>(ViewIds.tvReleaseBuildVersionValue)?.text = " " + Build.VERSION.RELEASE
        findViewById<AppCompatTextView>(ViewIds.tvProductValue)?.text = " " + Build.PRODUCT
        findViewById<AppCompatTextView>(ViewIds.tvFingerprintValue)?.text = " " + Build.FINGERPRINT
        findViewById<AppCompatTextView>(ViewIds.tvHardwareValue)?.text = " " + Build.HARDWARE
        findViewById<AppCompatTextView>(ViewIds.tvDeviceValue)?.text = " " + Build.DEVICE
        findViewById<AppCompatTextView>(ViewIds.tvBrandValue)?.text = " " + Build.BRAND
        findViewById<AppCompatTextView>(ViewIds.tvDisplayVersionValue)?.text = " " + Build.DISPLAY
        findViewById<AppCompatTextView>(ViewIds.tvBuildTimeValue)?.text = " " + Build.TIME
        findViewById<AppCompatTextView>(ViewIds.tvBuildUserValue)?.text = " " + Build.USER
        findViewById<AppCompatTextView>(ViewIds.tvOsVersionValue)?.text = " " + Build.VERSION.SDK_INT
        findViewById<AppCompatTextView>(ViewIds.tvLanguageValue)?.text = " " + Locale.getDefault().displayLanguage
        findViewById<AppCompatTextView>(ViewIds.tvSDKVersionValue)?.text = " " + Build.VERSION.SDK_INT
        // Screen sizes come from CleanerPrefs (the system display metrics) rather than being
        // measured on this window.
        findViewById<AppCompatTextView>(ViewIds.tvScreenHeightValue)?.text = " " + CleanerPrefs.screenHeight() + " px"
        findViewById<AppCompatTextView>(ViewIds.tvScreenWidthValue)?.text = " " + CleanerPrefs.screenWidth() + " px"
    }

    /**
     * Each row gets either the available or the not_supported string from one hasSystemFeature
     * check. Both branches write the view, so no row keeps its layout placeholder. To add a
     * feature, add another pair with its own view id.
     */
    private fun fillFeatureInfo() {
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) findViewById<AppCompatTextView>(ViewIds.tvWifiDirectValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvWifiDirectValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) findViewById<AppCompatTextView>(ViewIds.tvBluetoothValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvBluetoothValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) findViewById<AppCompatTextView>(ViewIds.tvBluetoothLRValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvBluetoothLRValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) findViewById<AppCompatTextView>(ViewIds.tvGpsValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvGpsValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) findViewById<AppCompatTextView>(ViewIds.tvCameraFlashValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvCameraFlashValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) findViewById<AppCompatTextView>(ViewIds.tvCameraFrontValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvCameraFrontValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) findViewById<AppCompatTextView>(ViewIds.tvMicrophoneValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvMicrophoneValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) findViewById<AppCompatTextView>(ViewIds.ttvNfcRValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.ttvNfcRValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) findViewById<AppCompatTextView>(ViewIds.tvMultitouchValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvMultitouchValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)) findViewById<AppCompatTextView>(ViewIds.tvAudioLowLatencyValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvAudioLowLatencyValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) findViewById<AppCompatTextView>(ViewIds.tvAudioOutputValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvAudioOutputValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)) findViewById<AppCompatTextView>(ViewIds.tvProfessionalAudioValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvProfessionalAudioValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR)) findViewById<AppCompatTextView>(ViewIds.tvConsumerIrValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvConsumerIrValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_GAMEPAD)) findViewById<AppCompatTextView>(ViewIds.tvGamePadSupportValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvGamePadSupportValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_HIFI_SENSORS)) findViewById<AppCompatTextView>(ViewIds.tvHifiSensorValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvHifiSensorValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_PRINTING)) findViewById<AppCompatTextView>(ViewIds.tvPrintingValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvPrintingValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)) findViewById<AppCompatTextView>(ViewIds.tvCdmaValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvCdmaValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)) findViewById<AppCompatTextView>(ViewIds.tvGsmValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvGsmValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) findViewById<AppCompatTextView>(ViewIds.tvFingerprintFeaturesValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvFingerprintFeaturesValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS)) findViewById<AppCompatTextView>(ViewIds.tvAppWidgetsValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvAppWidgetsValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SIP)) findViewById<AppCompatTextView>(ViewIds.tvSIPValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvSIPValue)?.text = getString(R.string.not_supported)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SIP_VOIP)) findViewById<AppCompatTextView>(ViewIds.tvSIPBasedValue)?.text = getString(R.string.available)
        else findViewById<AppCompatTextView>(ViewIds.tvSIPBasedValue)?.text = getString(R.string.not_supported)
    }

    /**
     * The inner try isolates the total-size lookup. If it throws IllegalArgumentException,
     * externalStorageTotal stays 0.0 and the method carries on with the free-space call. The outer
     * catch swallows any other failure, leaving whichever rows were not yet written with their
     * layout text.
     */
    private fun fillStorageInfo() {
        try {
            var externalStorageTotal = 0.0
            try {
                externalStorageTotal = StorageUtils.getTotalStorage(Environment.getExternalStorageDirectory().path)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            // Free and total space are both read for the external storage directory path, despite
            // the internal field names.
            freeInternalBytes = StorageUtils.getFreeStorage(Environment.getExternalStorageDirectory().path)
            // The total from StorageUtils is passed through SizeUtils.convertSize and then
            // multiplied by 1024 before it is formatted.
            totalInternalBytes = SizeUtils.convertSize(externalStorageTotal) * 1024
            // Difference between total and free space, shown as the used space
            val usedInternalBytes = totalInternalBytes - freeInternalBytes

            findViewById<AppCompatTextView>(ViewIds.tvTotalInternalMemorySpaceValue)?.text = AdCache.formatSize(totalInternalBytes.toLong())
            findViewById<AppCompatTextView>(ViewIds.tvUsedInternalMemorySpaceValue)?.text = AdCache.formatSize(usedInternalBytes.toLong())
            // total − (total − free) is free again, so this row shows freeInternalBytes. For
            // example, 64000 total and 20000 free gives 44000 used and 20000 available.
            findViewById<AppCompatTextView>(ViewIds.tvAvailableMemorySpaceValue)?.text = AdCache.formatSize((totalInternalBytes - usedInternalBytes).toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lists every sensor the SensorManager reports for TYPE_ALL, one name per line with a leading
     * space. With no sensors, the view gets an empty string.
     */
    private fun fillSensorInfo() {
        var list = ""
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (sensor in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            list += " " + sensor.name + " \n"
        }
        findViewById<AppCompatTextView>(ViewIds.tvSensor)?.text = list
    }

    /**
     * The toolbar gets top padding equal to the status bar height, so its contents sit below the
     * status bar. The end icon is made visible and shows the back drawable, and its click leads to
     * onBackPressed through onClick.
     */
    private fun setupToolbar() {
        setupStatusBar()
        findViewById<Toolbar>(ViewIds.tbMain)?.setPadding(0, statusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.device_info_)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setImageResource(R.drawable.ic_back)
    }

    /**
     * A null view gives a null id, so no branch matches and nothing happens. findViewById may
     * return null for a detail layout, and toggleDetailLayout accepts that.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.clBatteryInfoHeader -> toggleDetailLayout(findViewById(ViewIds.clBatteryDetail))
            R.id.clDeviceInfoHeader -> toggleDetailLayout(findViewById(ViewIds.clDeviceDetail))
            R.id.clMemoryInfoHeader -> toggleDetailLayout(findViewById(ViewIds.clMemoryDetail))
            R.id.clSensorInfoHeader -> toggleDetailLayout(findViewById(ViewIds.clSensorDetail))
            R.id.clFeaturesInfoHeader -> toggleDetailLayout(findViewById(ViewIds.clFeaturesDetail))
        }
    }

    /**
     * Collapses the given section if it is open; otherwise collapses every
     * section and opens the given one.
     */
    private fun toggleDetailLayout(layout: ConstraintLayout?) {
        // A null layout always takes the else branch. All five sections are hidden and the final
        // null-safe set does nothing, so every section ends up closed.
        if (layout != null && layout.visibility == View.VISIBLE) {
            layout.visibility = View.GONE
        } else {
            // Hiding all five first keeps at most one section open. For example, with Battery
            // open, tapping the Memory header hides Battery and shows Memory, and tapping Memory
            // again hides it, leaving none open.
            findViewById<ConstraintLayout>(ViewIds.clBatteryDetail)?.visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.clDeviceDetail)?.visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.clMemoryDetail)?.visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.clSensorDetail)?.visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.clFeaturesDetail)?.visibility = View.GONE
            layout?.visibility = View.VISIBLE
        }
    }

    /**
     * Called through the ActivityCallback interface; it reloads the interstitial and shows the
     * banner again.
     */
    override fun onComplete() {
        configureAds()
    }

    /**
     * super runs first, and only then is the interstitial shown. The ivEnd back icon reaches this
     * same path through onClick.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        showInterstitialAd()
    }

    /**
     * Maps the EXTRA_PRESENT flag to the yes_battery or no_battery string.
     */
    private fun presenceText(present: Boolean): String =
        if (present) getString(R.string.yes_battery) else getString(R.string.no_battery)

    /**
     * Only the five listed health constants get their own text. Every other value, including the 0
     * default the receiver passes when the extra is missing, shows the unknow string.
     */
    private fun healthText(health: Int): String = when (health) {
        BatteryManager.BATTERY_HEALTH_DEAD -> getString(R.string.dead)
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> getString(R.string.over_heat)
        BatteryManager.BATTERY_HEALTH_GOOD -> getString(R.string.good)
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> getString(R.string.over_volateg)
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> getString(R.string.failer)
        else -> getString(R.string.unknow)
    }

    /**
     * Only BATTERY_STATUS_CHARGING counts as charging. Every other status, for example a full
     * battery or the -1 default, shows the not-charging text.
     */
    private fun chargingText(status: Int): String =
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) getString(R.string.phone_is_charging)
        else getString(R.string.phone_is_not_charging)

    /**
     * Only USB and AC have their own labels. Any other plug value, such as unplugged (0) or the -1
     * default, shows the unknow string.
     */
    private fun sourceText(plugged: Int): String = when (plugged) {
        BatteryManager.BATTERY_PLUGGED_USB -> getString(R.string.usb)
        BatteryManager.BATTERY_PLUGGED_AC -> getString(R.string.ac)
        else -> getString(R.string.unknow)
    }
}
