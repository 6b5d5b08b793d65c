/*
 * Puts a full-screen overlay window above everything during a cleaning run and drives it from
 * broadcasts. start adds the window and registers the receiver, and stop removes both; once stop
 * has cleared overlay, the receiver does nothing. handledCount indexes the saved package list, so
 * the nth handled broadcast shows the nth package's icon. runEnded decides what the single overlay
 * control reports through the CleanCallback given to setCleanCallback.
 */
package app.repair.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Build
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.utils.view.AppOptimizeAnimationView

/**
 * The overlay shown over the Settings app while a cleaning screen runs through its apps. The
 * screen saves its package list under pref_app_seleted before the first app opens; each
 * "SystemRepairForAndroid.forceStop" broadcast marks the next one as handled, and its icon joins
 * the animation.
 */
class CacheCleaner(private val context: Context) {

    /**
     * Which of the two is called depends on runEnded at the moment the control is clicked.
     */
    interface CleanCallback {
        fun onCleanFinished()
        fun onCleanFailed()
    }

    /**
     * The application context outlives the screen, so neither the window manager nor the receiver
     * registration holds on to an activity.
     */
    private val appContext = context.applicationContext
    private val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var callback: CleanCallback? = null
    private var overlay: AppOptimizeAnimationView? = null
    /**
     * Number of APP_HANDLED broadcasts seen in this run, and so also the index of the next package
     * in the saved list.
     */
    private var handledCount = 0
    /**
     * Set by the "Stop" broadcast; from then on the control closes the finished run instead of
     * stopping it.
     */
    private var runEnded = false

    fun setCleanCallback(callback: CleanCallback) {
        this.callback = callback
    }

    fun start() {
        // A second start while the overlay is up would add another window and register the
        // receiver twice, so it returns early.
        if (overlay != null) return
        val view = AppOptimizeAnimationView(context, null)
        handledCount = 0
        runEnded = false
        view.findViewById<AppCompatTextView>(R.id.tvStopClean).setOnClickListener { onControlClick() }
        // Overlay windows take TYPE_APPLICATION_OVERLAY from Android 8 on and TYPE_PHONE before.
        // Either one needs the draw-over-other-apps permission, and addView throws without it.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // The receiver is registered only after addView succeeds, so a failing addView leaves
        // nothing registered and overlay stays null.
        windowManager.addView(view, params)
        overlay = view
        val filter = IntentFilter()
        filter.addAction(APP_HANDLED)
        filter.addAction("visibleViewForCacheCleaner")
        filter.addAction("Stop")
        // From Android 13 on, a receiver registered at runtime must say whether it is exported.
        // Not exported, it hears only this app's and the system's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
    }

    fun stop() {
        val view = overlay ?: return
        // Cleared first so that a second stop returns early, because unregistering the same
        // receiver twice throws.
        overlay = null
        appContext.unregisterReceiver(receiver)
        windowManager.removeView(view)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Broadcasts arriving after stop are ignored.
            val view = overlay ?: return
            when (intent.action) {
                APP_HANDLED -> addHandledAppIcon(view)
                "visibleViewForCacheCleaner" -> view.showCacheCleaner()
                // FloatingViewService is stopped: the screen has ended the run
                "Stop" -> {
                    runEnded = true
                    view.findViewById<AppCompatTextView>(R.id.tvStopClean).setText(R.string.phoneopt_close)
                }
            }
        }
    }

    private fun addHandledAppIcon(view: AppOptimizeAnimationView) {
        // The list is read again for each broadcast, and empty items from a trailing comma or an
        // empty setting are dropped. Example: "a,b," gives [a, b]; the first broadcast shows a's
        // icon, the second b's, and a third finds no package and does nothing.
        val packages = AppPref.getInstance().getValue(context.getString(R.string.pref_app_seleted), "")
            .split(",").filter { it.isNotEmpty() }
        // The count moves on even when the list has run out.
        val packageName = packages.getOrNull(handledCount++) ?: return
        try {
            view.addIcon(1000, appContext.packageManager.getApplicationIcon(packageName))
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * The overlay's one control. During the run it reads "Stop": the user ends the run before its
     * end, so FloatingViewService is told to stop and the screen gets onCleanFailed. After the run
     * (FloatingViewService broadcast "Stop") it reads "Close": the user closes the finished run,
     * onCleanFinished.
     */
    private fun onControlClick() {
        if (runEnded) {
            callback?.onCleanFinished()
        } else {
            // setPackage limits the stop request to this app's own receivers.
            appContext.sendBroadcast(Intent(STOP_REQUEST).setPackage(appContext.packageName))
            callback?.onCleanFailed()
        }
    }

    companion object {
        const val APP_HANDLED = "SystemRepairForAndroid.forceStop"
        const val STOP_REQUEST = "SystemRepairForAndroid.services.OverlayServiceForForceStop.stop"
    }
}
