/*
 * Runs a battery saver screen. A progress bar shows the battery level, and a tap on the saver
 * button hides the setting toggles and waits two seconds. It then turns Bluetooth off, caps screen
 * brightness, locks rotation, shortens the screen timeout and mutes alarm and music volume.
 * onCreate calls init, which registers a battery receiver, a Bluetooth receiver and a
 * rotation-setting observer; these keep batteryLevel, charging and the toggle icons current until
 * onDestroy unregisters them. The battery receiver starts the batteryRunnable loop when charging
 * begins, and that loop reposts itself on handler only while charging stays true.
 */
package com.evmerel.systemrepair.activities

import android.animation.ObjectAnimator
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.evmerel.systemrepair.R

import app.interfaces.ActivityCallback
import app.ads.loadInterstitialAd
import app.ads.showBannerAd
import app.ads.showInterstitialAd

/**
 * Acts as its own click listener for the three bound views and as its own ActivityCallback, which
 * the activityCallback property returns.
 */
class BatterySaverActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    /**
     * Set only by disableBluetooth; updateToggleStates asks for the default adapter directly
     * instead of reading this field.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var slideInAnimation: Animation? = null
    /**
     * System brightness on the 0..255 scale as last read. applySaveMode rereads it, and after
     * limitBrightness it holds at most 20.
     */
    private var savedBrightness = 0
    /**
     * Raw ACCELEROMETER_ROTATION value, where 0 means rotation is locked; updateToggleStates and
     * the settings observer refresh it.
     */
    private var autoRotation = 0

    /**
     * Last EXTRA_LEVEL from the battery broadcast, 0 until the first one arrives; it drives both
     * the progress fill and animDuration.
     */
    private var batteryLevel = 0
    /**
     * True while the last battery broadcast reported charging. It decides where batteryRunnable
     * starts the fill and whether the runnable posts itself again.
     */
    private var charging = false

    /**
     * Both handlers use the looper of the thread that builds the activity. handler runs the
     * progress loop and delayHandler the two-second wait before save mode, so each can be cleared
     * on its own.
     */
    private val handler = Handler()
    private val delayHandler = Handler()

    private fun setupToolbar() {
        setupStatusBar()
        // Push the toolbar below the status bar
        findViewById<Toolbar>(R.id.tbMain)?.setPadding(0, statusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setImageResource(R.drawable.ic_back)
    }

    /**
     * Turns the default adapter off only when one exists and is on. The icon then changes through
     * bluetoothReceiver once the STATE_OFF broadcast arrives.
     */
    private fun disableBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
            bluetoothAdapter?.disable()
        }
    }

    /**
     * Each run is one animation pass: while charging it fills from the current level up to 100,
     * otherwise it grows from 0 up to the level. At level 35 while charging, the bar goes from 35
     * to 100 over 2200 ms and the run repeats 2200 ms later; when not charging it goes from 0 to
     * 35 once.
     */
    private val batteryRunnable: Runnable = object : Runnable {
        override fun run() {
            var initial = 0
            var target = 0

            if (charging) {
                initial = batteryLevel
                target = 100
            } else {
                initial = 0
                target = batteryLevel
            }
            val animator: ObjectAnimator = ObjectAnimator.ofInt(
                findViewById<ProgressBar>(R.id.pbBatteryLevel),
                "progress",
                initial,
                target
            )
            // Read once, so the repost delay matches this pass's animation length even if
            // batteryLevel changes during the pass.
            val duration: Long = animDuration
            animator.setDuration(duration)
            animator.setInterpolator(DecelerateInterpolator())
            animator.start()
            // Keep repeating the fill animation while charging
            if (charging) {
                handler.postDelayed(this, duration)
            }
        }
    }

    /**
     * Runs once from onCreate. The first progress pass runs 100 ms after the receivers are
     * registered, using whatever batteryLevel the battery broadcast has set by then, or 0 if none
     * has arrived.
     */
    private fun init() {
        setupToolbar()
        initAds()
        bindClickListeners()
        registerReceivers()
        handler.postDelayed(batteryRunnable, 100)
        // Overrides the animation's own duration with one second before the bottom panel starts
        // it.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top)
        if (slideInAnimation != null) {
            slideInAnimation!!.duration = 1000
        }
        findViewById<ConstraintLayout>(R.id.clBottomView)
            ?.startAnimation(slideInAnimation)

        // Written only where the app may write system settings, as for the reads below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        }

        // Before Android M system settings need no runtime grant, so they are read directly. From
        // M on they are read only once write access is granted; otherwise savedBrightness and
        // autoRotation stay 0 until updateToggleStates rereads the rotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            savedBrightness =
                Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            autoRotation =
                Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION)
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        } else if (Settings.System.canWrite(this)) {
            savedBrightness =
                Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            autoRotation =
                Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION)
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        }

        updateToggleStates()
    }

    /**
     * Picks a fill time that shrinks as the level rises, in bands of twenty. Level 55 falls in
     * 41..60 and gives 2000 ms, and level 90 gives 1500 ms. Level 0, or any value outside 1..100,
     * takes the slowest 2500 ms.
     */
    private val animDuration: Long
        get() {
            val durationMs: Long
            if (batteryLevel in 1..20) {
                durationMs = 2500
            } else if (batteryLevel in 21..40) {
                durationMs = 2200
            } else if (batteryLevel in 41..60) {
                durationMs = 2000
            } else if (batteryLevel in 61..80) durationMs = 1700
            else if (batteryLevel in 81..100) durationMs = 1500
            else durationMs = 2500

            return durationMs
        }

    /**
     * onComplete also calls this, so each callback calls loadInterstitialAd again and passes the
     * rlAds container to showBannerAd.
     */
    private fun initAds() {
        loadInterstitialAd()
        showBannerAd(findViewById<RelativeLayout>(R.id.rlAds))
    }

    /**
     * Sets each toggle's background and icon from the live state, where the selected drawables
     * mean on. Bluetooth is queried fresh, and the rotation value is reread into autoRotation,
     * where 0 selects the disabled look.
     */
    private fun updateToggleStates() {
        // A device without Bluetooth shows it as off.
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled == true) {
            findViewById<AppCompatImageView>(R.id.ivBluetooth)!!.setBackgroundResource(R.drawable.drawable_select_battery_bg)
            findViewById<AppCompatImageView>(R.id.ivBluetooth)?.setImageResource(R.drawable.ic_bluetooth)
        } else {
            findViewById<AppCompatImageView>(R.id.ivBluetooth)!!.setBackgroundResource(R.drawable.drawable_un_select_battery_bg)
            findViewById<AppCompatImageView>(R.id.ivBluetooth)?.setImageResource(R.drawable.ic_bluetooth_disable)
        }

        autoRotation = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION)
        if (autoRotation == 0) {
            findViewById<AppCompatImageView>(R.id.ivAutoRotation)?.setBackgroundResource(R.drawable.drawable_un_select_battery_bg)
            findViewById<AppCompatImageView>(R.id.ivAutoRotation)?.setImageResource(R.drawable.ic_auto_rotate_disable)
        } else {
            findViewById<AppCompatImageView>(R.id.ivAutoRotation)?.setBackgroundResource(R.drawable.drawable_select_battery_bg)
            findViewById<AppCompatImageView>(R.id.ivAutoRotation)?.setImageResource(R.drawable.ic_auto_rotate)
        }
    }

    /**
     * Caps brightness at 20 on the 0..255 scale in both the system setting and this window, so the
     * change shows at once; a level already at 20 or below is left alone. From 128 it writes 20
     * and sets the window to 20/255, about 0.078.
     */
    private fun limitBrightness() {
        if (savedBrightness > 20) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20)
            val params: WindowManager.LayoutParams = window.attributes
            // Window brightness uses a 0..1 scale, the system setting 0..255
            params.screenBrightness = 20 / 255f
            window.attributes = params
            savedBrightness = 20
        }
    }

    /**
     * Layout this screen hands to BaseActivity through the overridden property.
     */
    protected override val layoutResId: Int?
        get() = R.layout.activity_battery_saver

    /**
     * The back arrow and the finish button both lead to onBackPressed; the saver button starts the
     * done sequence.
     */
    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvBatterySaver)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvBatterySaverComplete)?.setOnClickListener(this)
    }

    /**
     * Runs from doneRunnable two seconds after the tap. It swaps the working animation for the
     * done views, then applies each saving step in turn. Brightness is reread just before
     * limitBrightness, so the cap compares against the current setting rather than the value read
     * in init.
     */
    private fun applySaveMode() {
        findViewById<LottieAnimationView>(R.id.lavBatterySaver)?.visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvBatterySaverDone)?.visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.lavBatterySaverDone)?.visibility = View.VISIBLE

        disableBluetooth()
        savedBrightness = Settings.System.getInt(
            contentResolver,
            Settings.System.SCREEN_BRIGHTNESS
        )
        limitBrightness()

        // Rotation 0 locks orientation. The timeout is in milliseconds, so the screen turns off
        // after 10 seconds of inactivity.
        Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 10000)

        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Mutes the alarm and music streams, showing the system's volume bar.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, AudioManager.FLAG_SHOW_UI)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI)

        // Refreshes the icons after the writes, even though startDoneAnimation has already hidden
        // the toggles.
        updateToggleStates()
        findViewById<AppCompatTextView>(R.id.tvBatterySaverComplete)?.visibility = View.VISIBLE
    }

    /**
     * Hides the saver button and all five toggle rows, shows the working animation, and schedules
     * applySaveMode on delayHandler after 2000 ms. The button is gone after this, so it cannot be
     * tapped a second time.
     */
    private fun startDoneAnimation() {
        findViewById<LottieAnimationView>(R.id.lavBatterySaver)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvBatterySaver)?.visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivBluetooth)?.visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvBluetooth)?.visibility = View.GONE

        findViewById<AppCompatImageView>(R.id.ivAutoRotation)?.visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvAutoRotation)?.visibility = View.GONE

        findViewById<AppCompatImageView>(R.id.ivBrightness)?.visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvBrightness)?.visibility = View.GONE

        findViewById<AppCompatImageView>(R.id.ivSound)?.visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvSound)?.visibility = View.GONE

        findViewById<AppCompatImageView>(R.id.ivScreenTimeout)?.visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvScreenTimeout)?.visibility = View.GONE

        delayHandler.postDelayed(doneRunnable, 2000)
    }

    /**
     * The rotation observer also fires for descendant URIs. Both receivers and the observer stay
     * registered until onDestroy.
     */
    private fun registerReceivers() {
        registerReceiver(
            batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        registerReceiver(
            bluetoothReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        contentResolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
            true,
            brightnessObserver
        )
    }

    /**
     * super runs first, so the screen is already finishing when the pending progress pass and done
     * step are removed. Removing doneRunnable keeps applySaveMode from running after the user has
     * left.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        try {
            handler.removeCallbacks(batteryRunnable)
            delayHandler.removeCallbacks(doneRunnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        showInterstitialAd()
    }

    /**
     * A null view or an id that was not bound falls through and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.tvBatterySaver -> {
                startDoneAnimation()
            }

            R.id.tvBatterySaverComplete -> {
                onBackPressed()
            }
        }
    }

    /**
     * ActivityCallback hook; it reruns initAds.
     */
    override fun onComplete() {
        initAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    // Undoes registerReceivers, which init runs once in onCreate.
    override fun onDestroy() {
        unregisterReceiver(batteryReceiver)
        unregisterReceiver(bluetoothReceiver)
        contentResolver.unregisterContentObserver(brightnessObserver)
        super.onDestroy()
    }

    /**
     * Returns the activity itself, so onComplete above is the callback this property hands out.
     */
    override val activityCallback: ActivityCallback get() {
        return this
    }

    /**
     * Watches ACCELEROMETER_ROTATION, as registered in registerReceivers, and applies the same
     * icon logic as updateToggleStates, so a rotation change made outside the app also shows here.
     */
    private val brightnessObserver: ContentObserver =
        object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                autoRotation =
                    Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION)
                if (autoRotation == 0) {
                    findViewById<AppCompatImageView>(R.id.ivAutoRotation)?.setBackgroundResource(R.drawable.drawable_un_select_battery_bg)
                    findViewById<AppCompatImageView>(R.id.ivAutoRotation)?.setImageResource(R.drawable.ic_auto_rotate_disable)
                } else {
                    findViewById<AppCompatImageView>(R.id.ivAutoRotation)?.setBackgroundResource(R.drawable.drawable_select_battery_bg)
                    findViewById<AppCompatImageView>(R.id.ivAutoRotation)?.setImageResource(R.drawable.ic_auto_rotate)
                }
            }
        }

    /**
     * Only the final STATE_OFF and STATE_ON states switch the icon. The turning-on and turning-off
     * states, and the ERROR default for a missing extra, leave the icon as it was.
     */
    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state: Int =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        findViewById<AppCompatImageView>(R.id.ivBluetooth)!!.setBackgroundResource(R.drawable.drawable_un_select_battery_bg)
                        findViewById<AppCompatImageView>(R.id.ivBluetooth)?.setImageResource(R.drawable.ic_bluetooth_disable)
                    }

                    BluetoothAdapter.STATE_ON -> {
                        findViewById<AppCompatImageView>(R.id.ivBluetooth)!!.setBackgroundResource(R.drawable.drawable_select_battery_bg)
                        findViewById<AppCompatImageView>(R.id.ivBluetooth)?.setImageResource(R.drawable.ic_bluetooth)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Kept as a single instance so onBackPressed can remove exactly the runnable that
     * startDoneAnimation posted.
     */
    private val doneRunnable = Runnable { applySaveMode() }

    /**
     * Shows the level as text and tracks charging. Only a change from not charging to charging
     * posts a new progress loop, so repeated charging broadcasts do not stack extra loops. On any
     * other status charging becomes false, and the loop ends after its current pass because
     * batteryRunnable reposts itself only while charging is true.
     */
    private val batteryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                // A missing level extra reads as 0, which animDuration treats as the slowest band
                // and which the bar shows as empty.
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                findViewById<AppCompatTextView>(R.id.tvBattery)?.text = " " + batteryLevel + " %"
                val status: Int =
                    intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val isCharging: Boolean =
                    status == BatteryManager.BATTERY_STATUS_CHARGING
                // Unplugging reports discharging, and a full battery reports full; each ends the
                // charging fill as not charging does.
                val isNotCharging: Boolean = !isCharging
                if (isCharging) {
                    if (!charging) {
                        handler.postDelayed(batteryRunnable, 100)
                    }
                    charging = true
                }
                if (isNotCharging) {
                    handler.removeCallbacks(batteryRunnable, 100)
                    charging = false
                }
            }
        }
    }
}
