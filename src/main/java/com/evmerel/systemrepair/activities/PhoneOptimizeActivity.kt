/*
 * Lists apps that can be force-stopped, lets the user pick them, then opens each chosen app's
 * system details screen in turn. After onCreate, the list loads on an IO coroutine and a fixed
 * five-second timer reveals it with every app preselected. The Optimize button goes through
 * startOptimization, which first requests overlay and accessibility permissions and otherwise
 * starts the cleaner and floating service and opens the first app. Each APP_HANDLED broadcast then
 * opens the next app after 500 ms, until forceStopList runs out or a cleaner callback sets the
 * CleanerPrefs stopped flag. currentIndex, forceStopList and that flag are shared by all of these
 * steps.
 */
package com.evmerel.systemrepair.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.datalayers.model.AppDetails
import com.evmerel.systemrepair.service.FloatingViewService
import com.evmerel.systemrepair.service.SystemRepairAccessibilityService

import app.junk.adapter.PhoneOptimizeAdapter
import app.interfaces.ActivityCallback
import app.interfaces.ItemCheckedChangeListener
import app.repair.core.util.AppListManager
import app.repair.core.util.CacheCleaner
import app.ads.AdCache
import app.ads.CleanerPrefs
import app.ads.NetworkUtils
import app.ads.loadInterstitialAd
import app.ads.showBannerAd
import app.ads.showInterstitialAd
import app.ads.showOverlayScreenDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneOptimizeActivity : BaseActivity(), ActivityCallback, View.OnClickListener, ItemCheckedChangeListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Filled only by collectSelectedApps, which rebuilds it from the package names of checked
     * entries in appList.
     */
    private val selectedApps = ArrayList<String>()
    private var appListManager: AppListManager? = null
    /**
     * Index of the next forceStopList entry to open. openAppDetails advances it after each launch,
     * so it equals the number of screens opened so far, and the receiver compares it with
     * forceStopList.size.
     */
    private var currentIndex = 0

    private var slideUpAnim: Animation? = null
    /**
     * Replaced as a whole by loadAppListData. The adapter is built on this same list, so isChecked
     * changes made here show up after setApps.
     */
    private var appList = ArrayList<AppDetails>()
    /**
     * Holds the checked apps as they were when startOptimization ran. The receiver walks it by
     * currentIndex.
     */
    private var forceStopList = ArrayList<AppDetails>()
    private var adapterPhoneOptimize: PhoneOptimizeAdapter? = null
    private var phoneCleaner: CacheCleaner? = null

    /**
     * Number of checked apps. Checking the master box sets it to appList.size, unchecking sets it
     * to 0, and row toggles move it by one.
     */
    private var checkedCount = 0
    /**
     * Set by onItemCheckedChanged just before it sets the master checkbox itself. If that unchecks
     * the master box, onCheckedChanged sees the flag and keeps the other selections.
     * CompoundButton fires its listener only on a real state change, so the flag can stay set
     * until the next master-box callback.
     */
    private var isBulkSelecting = false
    // Runs on background threads
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Both callbacks do the same thing. They set the stopped flag first, so any APP_HANDLED
     * broadcast that arrives later takes the receiver's final branch instead of opening another
     * screen, and then they close the activity and stop the cleaner.
     */
    private fun setupCleaner() {
        phoneCleaner = CacheCleaner(this)
        phoneCleaner?.setCleanCallback(object : CacheCleaner.CleanCallback {
            override fun onCleanFinished() {
                CleanerPrefs.setCleaningStopped(true)
                try {
                    // Close the screen and stop the cleaner
                    finishOptimization()
                    phoneCleaner?.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onCleanFailed() {
                CleanerPrefs.setCleaningStopped(true)
                try {
                    // Close the screen and stop the cleaner
                    finishOptimization()
                    phoneCleaner?.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * The super call finishes the activity first, then the interstitial is requested.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        showInterstitialAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeViews()
    }

    /* =========================
       ADS
       ========================= */

    override fun onComplete() {
        // Runs when BaseActivity reports completion through activityCallback, which returns this
        // activity.
        initAds()
    }

    private fun initAds() {
        loadInterstitialAd()
        showBannerAd(findViewById<RelativeLayout>(R.id.rlAds))
    }

    /**
     * The receiver and cleaner are set up before the list loads so both exist before any run can
     * start. The animation is loaded here because setupRecyclerView uses it about five seconds
     * later.
     */
    private fun initializeViews() {
        setupStatusBar()

        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        findViewById<Toolbar>(R.id.tbMain)?.setPadding(
            0,
            statusBarHeight(this),
            0,
            0
        )

        findViewById<AppCompatImageView>(R.id.ivEnd)?.apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_back)
        }

        initAds()
        setupClickListeners()
        registerStopReceiver()
        setupCleaner()
        // The duration is set to 1000 ms in code, replacing whatever the animation resource
        // declares.
        slideUpAnim = AnimationUtils.loadAnimation(this@PhoneOptimizeActivity, R.anim.slide_in_top)
        slideUpAnim?.duration = 1000

        appListManager = AppListManager(this)
        loadAppListData()

        findViewById<CheckBox>(R.id.cbSelectedJunk).setOnCheckedChangeListener(this)
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvPhoneOptimize)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvHome)?.setOnClickListener(this)
    }

    private fun collectSelectedApps() {
        selectedApps.clear()
        for (app in appList) {
            if (app.isChecked) {
                selectedApps.add(app.packageName)
            }
        }
    }

    /**
     * Permissions are checked one at a time. Results for request codes 11 and 12 return to
     * onActivityResult, which calls this method again, so the user goes from overlay to
     * accessibility to the actual start.
     */
    private fun startOptimization() {
        // Overlay Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            showOverlayScreenDialog(
                activity = this,
                color = R.color.yellow_color,
                imageId = R.drawable.drawable_phone_optimize_button_bg,
                title = getString(R.string.overlay),
                message = getString(R.string.overlay_msg),
                okClick = { view ->
                    startActivityForResult(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${this@PhoneOptimizeActivity.packageName}")
                        ),
                        11
                    )
                }
            )
        }
        // Accessibility Permission
        else if (!NetworkUtils.isAccessibilityServiceEnabled(this)) {
            showOverlayScreenDialog(
                activity = this,
                color = R.color.yellow_color,
                imageId = R.drawable.drawable_phone_optimize_button_bg,
                title = getString(R.string.accessibility_permission),
                message = getString(R.string.accessibility_permission_msg),
                okClick = { view ->
                    startActivityForResult(
                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                        12
                    )
                }
            )
        } else {
            // Runs before the loop below, so selectedApps and forceStopList are built from the
            // same isChecked values.
            collectSelectedApps()
            try {
                phoneCleaner?.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reset after start. The cleaner callbacks set this to true, which stops the
            // broadcast-driven loop in stopReceiver.
            CleanerPrefs.setCleaningStopped(false)
            currentIndex = 0
            val selectedAppList = StringBuilder()

            // Each run starts its list afresh, so apps from an earlier run are not opened again.
            forceStopList.clear()
            // Process apps to force stop
            for (i in appList.indices) {
                if (appList[i].isChecked) {
                    forceStopList.add(appList[i])
                    selectedAppList.append(appList[i].packageName).append(",")
                }
            }

            // When no apps are listed, the method returns before saving preferences or opening any
            // settings screen.
            if (appList.isEmpty()) {
                Toast.makeText(this, "No App is Selected !", Toast.LENGTH_SHORT).show()
                return
            }

            // Save selected apps in pref
            AppPref.getInstance().setValue(getString(R.string.pref_app_seleted), selectedAppList.toString())

            // Start the optimization service & open app details
            currentIndex = 0
            // "count" starts at 0. openAppDetails overwrites it with the index of each app it
            // opens.
            AppPref.getInstance().setValue("count", 0)

            if (!NetworkUtils.isServiceRunning(this, FloatingViewService::class.java)) {
                startFloatingService()
            }

            // Only the first screen opens here. The receiver opens each later one after an
            // APP_HANDLED broadcast.
            openAppDetails()
        }
    }

    /**
     * Requires currentIndex < forceStopList.size, or the list lookup throws. The force-stop mode
     * of the accessibility service is switched on before the settings screen starts. The flags
     * keep that screen out of recents and the back stack.
     */
    private fun openAppDetails() {
        SystemRepairAccessibilityService.setForceStopActive(true)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts(
                "package",
                forceStopList[currentIndex].packageName,
                null
            )
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        startActivityForResult(intent, 100)

        // The value is written before the increment, so "count" holds the index of the screen just
        // opened. For example, on the first app it stores 0 while currentIndex becomes 1.
        AppPref.getInstance().setValue("count", currentIndex)
        currentIndex++
    }

    private fun loadAppListData() {
        // The app query runs off the main thread. The timer must start on Main because it touches
        // views when it finishes.
        ioScope.launch {
            // Get the apps that can be force stopped
            appList = appListManager?.let { filterAppList(it) } as ArrayList<AppDetails>

            withContext(Dispatchers.Main) {
                startCountdownTimer()
            }
        }
    }

    /**
     * For each entry in alreadyListedApps, this removes the first forceStopApps entry with the
     * same appName. The break right after remove also keeps the inner loop from going on over a
     * list it just changed.
     */
    private fun filterAppList(manager: AppListManager): List<AppDetails> {
        val alreadyListedApps = ArrayList<AppDetails>()
        val forceStopApps = manager.getForceStopApps()
        if (alreadyListedApps.isNotEmpty()) {
            for (app in alreadyListedApps) {
                for (runningApp in forceStopApps) {
                    if (app.appName == runningApp.appName) {
                        forceStopApps.remove(runningApp)
                        break
                    }
                }
            }
        }
        return forceStopApps
    }

    /**
     * The master box drives every row. Checking it selects all apps, and unchecking it clears them
     * only when no row toggle caused the change. The flag is cleared on every call.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            selectAllApps()
            checkedCount = appList.size
        } else {
            if (!isBulkSelecting) {
                deselectAllApps()
                checkedCount = 0
            }
        }
        // Reset the bulk flag after processing
        isBulkSelecting = false
    }

    /**
     * Checks every entry, shows the Optimize button, refreshes the adapter if it exists, and
     * recomputes the size total.
     */
    private fun selectAllApps() {
        appList.forEach { if (!it.isChecked) it.isChecked = true }
        findViewById<AppCompatTextView>(R.id.tvPhoneOptimize).visibility = View.VISIBLE
        adapterPhoneOptimize?.setApps(appList)
        updateTotalSize()
    }

    private fun deselectAllApps() {
        appList.forEach { if (it.isChecked) it.isChecked = false }
        findViewById<AppCompatTextView>(R.id.tvPhoneOptimize).visibility = View.GONE
        adapterPhoneOptimize?.setApps(appList)
        updateTotalSize()
    }

    /**
     * noneChecked is reassigned on each step and the loop breaks at the first checked app, so it
     * ends true only when count > 0 and none of the first count apps is checked. For example,
     * [false, true] breaks at index 1 with false, and the button stays visible. A count of 0
     * leaves the button visible.
     */
    private fun updateButtonVisibility(count: Int, apps: ArrayList<AppDetails>) {
        var noneChecked = false

        // Loop through the apps to check if any app is checked
        if (count > 0) {
            for (index in 0 until count) {
                noneChecked = !apps[index].isChecked
                if (apps[index].isChecked) {
                    break
                }
            }
        }

        // Update visibility based on checked status
        if (noneChecked) {
            findViewById<AppCompatTextView>(R.id.tvPhoneOptimize).visibility = View.GONE
        } else {
            findViewById<AppCompatTextView>(R.id.tvPhoneOptimize).visibility = View.VISIBLE
        }
    }

    private fun setupRecyclerView() {
        val rvApp = findViewById<CustomRecyclerView>(R.id.rvApp)

        if (rvApp != null) {
            // The slide-in animation set up in initializeViews plays when the list first appears.
            findViewById<ConstraintLayout>(R.id.clAppView)?.startAnimation(slideUpAnim)
            adapterPhoneOptimize = PhoneOptimizeAdapter(appList, this, this)
            rvApp.adapter = adapterPhoneOptimize
        }
    }

    /**
     * Keeps checkedCount and the master checkbox in line with row toggles. With 3 apps all
     * checked, unchecking one gives checkedCount 2, which differs from 3, so the master box
     * unchecks while the flag set here protects the other two rows.
     */
    override fun onItemCheckedChanged(position: Int, isChecked: Boolean) {
        // Keeps the master checkbox from deselecting every app
        isBulkSelecting = true

        // Update selection state
        if (isChecked) {
            checkedCount++
            appList[position].isChecked = true
        } else {
            checkedCount--
            appList[position].isChecked = false
        }

        val totalApps = appList.size

        // Update the master checkbox
        findViewById<CheckBox>(R.id.cbSelectedJunk).isChecked = checkedCount == totalApps

        // Update the Optimize button visibility
        updateButtonVisibility(totalApps, appList)

        // Refresh adapter
        adapterPhoneOptimize?.setApps(appList)

        updateTotalSize()
    }

    /**
     * Sums the sizes of checked packages only. A package that throws NameNotFoundException adds
     * nothing, so the total shown can be lower than the real size.
     */
    private fun updateTotalSize() {
        var totalBytes: Long = 0

        for (app in appList) {
            if (app.isChecked) {
                try {
                    totalBytes += NetworkUtils.getAppSize(this, app.packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<AppCompatTextView>(R.id.tvTotalApp)?.text =
            AdCache.formatSize(totalBytes)
    }

    private fun startCountdownTimer() {
        // This is a fixed five-second wait with no tick work. The list is shown in onFinish no
        // matter when loading actually completed.
        object : CountDownTimer(5000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onFinish() {
                findViewById<AppCompatTextView>(R.id.tvProcessing)?.visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.lavScan)?.visibility = View.GONE

                if (appList.isEmpty()) {
                    findViewById<LottieAnimationView>(R.id.lavRocket)?.visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.tvAllReadyOptimize)?.visibility = View.VISIBLE
                } else {
                    // Checking the master box triggers selectAllApps while the adapter is still
                    // null. setupRecyclerView below then builds the adapter from an appList that
                    // is already fully checked.
                    findViewById<CheckBox>(R.id.cbSelectedJunk).isChecked = true

                    findViewById<ConstraintLayout>(R.id.clAppView)?.visibility = View.VISIBLE
                    updateTotalSize()
                    setupRecyclerView()
                    // For example, 3 apps produce " 3 " followed by the app_running_background
                    // string.
                    findViewById<AppCompatTextView>(R.id.tvTotalAppBackground)?.text = " " + appList.size + " " + getString(
                        R.string.app_running_background
                    )
                }
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    /**
     * After a 1.5 s delay, this swaps the list for the completion views, stops the floating
     * service and clears the stopped flag.
     */
    private fun showOptimizationComplete() {
        object : CountDownTimer(1500, 100) {
            override fun onFinish() {
                findViewById<ConstraintLayout>(R.id.clAppView)?.visibility = View.GONE
                // The stopped flag is reset so a later run starts from the non-stopped state.
                stopService(Intent(this@PhoneOptimizeActivity, FloatingViewService::class.java))
                CleanerPrefs.setCleaningStopped(false)
                findViewById<LottieAnimationView>(R.id.lavRocketSmall).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvOptimizeDone)?.visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvHome)?.visibility = View.VISIBLE
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // An action of "Stop" goes straight to the completion screen. Otherwise the broadcast
            // is APP_HANDLED and means the current app is done.
            if (intent.action == "Stop") {
                showOptimizationComplete()
            } else if (currentIndex != forceStopList.size && !CleanerPrefs.isCleaningStopped()) {
                if (!CleanerPrefs.isCleaningStopped()) {
                    // The 500 ms delay gives the current settings screen time to close before the
                    // next one opens.
                    handler.postDelayed(updateRunnable, 500)
                } else {
                    handler.removeCallbacks(updateRunnable)
                }

            } else {
                // The list is used up, or a cleaner callback stopped the run. The completion screen
                // shows only if at least one app was opened.
                refreshState(false)
                // The completion screen is skipped after finishOptimization, because that method
                // clears forceStopList and makes its size 0.
                if (currentIndex != 0 && forceStopList.size != 0) {
                    showOptimizationComplete()
                }
            }
        }

    }

    private fun registerStopReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(CacheCleaner.APP_HANDLED)
        intentFilter.addAction("Stop")
        // RECEIVER_NOT_EXPORTED (API 33 and later) limits delivery to broadcasts sent from this
        // app's own components. This registration is undone in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(
            stopReceiver,
            intentFilter,
            Context.RECEIVER_NOT_EXPORTED
        ) else registerReceiver(stopReceiver, intentFilter)
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * posted runnables run on the main thread, where openAppDetails starts activities.
     */
    val handler = Handler()

    val updateRunnable = Runnable {
        openAppDetails()
    }

    // Method to start FloatingViewService
    private fun startFloatingService() {
        val intent = Intent(this, FloatingViewService::class.java)
        // The action string tells FloatingViewService which view to show.
        intent.action = "visiblePhoneOptimizeViewInService"
        startService(intent)
    }


    /**
     * Request codes 11 and 12 come from the permission dialogs in startOptimization. They resume
     * the flow by calling startOptimization again, so a permission the user still has not granted
     * brings its dialog back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.needsRefresh = false
        // Handle permission results
        if (requestCode == 11 || requestCode == 12) {
            startOptimization()
            try {
                phoneCleaner!!.stop()
            } catch (ex: Exception) {
            }
        }
    }

    override val layoutResId: Int?
        get() = R.layout.activity_phone_optimize

    override val activityCallback: ActivityCallback?
        get() = this

    /**
     * The home and end buttons both leave through onBackPressed, so the interstitial shows either
     * way.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvHome -> {
                onBackPressed()
            }

            R.id.ivEnd -> {
                onBackPressed()
            }

            R.id.tvPhoneOptimize -> {
                startOptimization()

            }
        }
    }

    /**
     * Unregistering pairs with registerStopReceiver. Removing the pending runnable keeps a queued
     * openAppDetails from launching a settings screen after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Cleanup
        unregisterReceiver(stopReceiver)
        phoneCleaner?.stop()
        ioScope.cancel()
        handler.removeCallbacks(updateRunnable)
    }

    /**
     * Clearing forceStopList first makes the receiver skip the completion screen if it fires
     * later. The floating service is stopped one second after the activity starts finishing.
     */
    fun finishOptimization() {
        forceStopList.clear()

        onBackPressed()

        // Stop the floating overlay service after 1 second
        Handler().postDelayed({
            stopService(Intent(this, FloatingViewService::class.java))
        }, 1000L)
    }

    fun refreshState(state: Boolean) {}

}
