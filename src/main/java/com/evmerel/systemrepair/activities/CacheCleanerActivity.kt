/*
 * Scans installed apps for cache data, lists the ones worth cleaning, and then clears that cache
 * by one of three routes chosen by OS level and granted access. loadAppList fills scannedApps and
 * totalCacheSize on the IO scope from one of three sources: StorageStatsManager, the Android/data
 * folders, or the hidden per-package size query before Oreo. A five-second countdown then shows
 * either the list or an already-clean state. Tapping optimize deletes cache folders directly, or
 * walks each app's settings page while the accessibility service acts on it, or, before Oreo,
 * covers the screen with an overlay while storage settings is open. The activity and
 * SystemRepairAccessibilityService coordinate through mode flags set on the service class,
 * CleanerPrefs' stopped flag and APP_HANDLED broadcasts.
 */
package com.evmerel.systemrepair.activities

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.storage.StorageManager
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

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

import com.evmerel.systemrepair.R.id as ViewIds
import app.junk.adapter.CacheCleanAdapter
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
import app.repair.core.util.log.Logger

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CacheCleanerActivity : BaseActivity(), ActivityCallback, View.OnClickListener, ItemCheckedChangeListener {

    /**
     * Loaded in init with a 1000 ms duration and played on the app list panel when the list
     * appears.
     */
    private var slideInAnimation: Animation? = null
    private var appAdapter: CacheCleanAdapter? = null
    private var cacheCleaner: CacheCleaner? = null
    private var appListManager: AppListManager? = null
    /**
     * Running sum in bytes of the cache found by whichever scan ran. It is only ever added to and
     * is shown formatted when the scan countdown ends.
     */
    private var totalCacheSize: Long = 0
    /**
     * 1024 * 1024 = 1,048,576 bytes. The storage-stats scan keeps apps at or above this, but the
     * legacy scan keeps only those strictly above it. So an app with exactly 1,048,576 cache bytes
     * is listed on Oreo and later but not before.
     */
    private val minCacheSize: Long = 1024 * 1024
    /**
     * Not tied to the activity lifecycle. Scanning and file deletion run here, and UI work inside
     * is switched back with withContext(Dispatchers.Main).
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    override val activityCallback: ActivityCallback get() = this

    /**
     * Codes 11 and 12 return from the overlay-permission and accessibility-settings screens.
     * BaseActivity.needsRefresh is cleared for every result first. On Oreo and later, cleaning
     * restarts only if usage access is now granted; below Oreo the overlay route is retried, and
     * it re-checks both permissions itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.needsRefresh = false
        if (requestCode == 11 || requestCode == 12) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (hasUsageStatsAccess(this)) {
                    startCleaningProcess()
                }
            } else {
                requestOverlayAndStart()
            }
        }
    }

    override val layoutResId: Int? get() = R.layout.activity_cache_cleaner

    /**
     * Handler for the optimize button. Examples: on Android 10 with usage access, the
     * settings-page walk runs; on Android 10 without it, cache folders are deleted directly; on
     * Android 7, the overlay route runs.
     */
    private fun startDeleteCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (hasUsageStatsAccess(this)) {
                startCleaningProcess()
            } else {
                // Direct-deletion path. Files are removed on the IO thread, and only after that
                // finishes does the list panel hide and the 10-second animation timer start.
                ioScope.launch {
                    deleteAllCacheFiles()
                    withContext(Dispatchers.Main) {
                        findViewById<ConstraintLayout>(ViewIds.clAppView)?.visibility =
                            View.GONE
                        findViewById<LottieAnimationView>(ViewIds.lavCacheClean)?.visibility =
                            View.VISIBLE
                        findViewById<LottieAnimationView>(ViewIds.lavDot)?.visibility =
                            View.VISIBLE
                        // Ticks every 1000 ms do nothing, so this acts as a plain 10,000 ms delay
                        // before the done screen.
                        object : CountDownTimer(10000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() {
                                showCleanupDone()
                            }
                        }.start()
                    }
                }
            }
        } else {
            requestOverlayAndStart()
        }
    }

    /**
     * Final screen, reached from the direct-deletion timer and from finishAccessibilityRun. It
     * also resets CleanerPrefs' stopped flag to false.
     */
    private fun showCleanupDone() {
        findViewById<ConstraintLayout>(ViewIds.clAppView)?.visibility = View.GONE
        CleanerPrefs.setCleaningStopped(false)
        findViewById<LottieAnimationView>(ViewIds.lavRocketSmall)?.visibility =
            View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvOptimizeDone)?.visibility =
            View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvHome)?.visibility =
            View.VISIBLE
        findViewById<LottieAnimationView>(ViewIds.lavCacheClean)?.visibility =
            View.GONE
        findViewById<LottieAnimationView>(ViewIds.lavDot)?.visibility =
            View.GONE
    }

    /**
     * info.file is the package's whole Android/data folder; only its cache child, the one the scan
     * counted, is emptied, so the app's own data stays.
     */
    private fun deleteAllCacheFiles() {
        // This path runs only when usage access is missing, which is the same condition under
        // which loadAppList used collectCacheDirectories. So each entry carries the folder set in
        // buildAppDetails.
        for (i in scannedApps.indices) {
            val info = scannedApps[i]
            // The case-insensitive match mirrors buildAppDetails, so folders named Cache or CACHE
            // are emptied too. listFiles returns null for a missing or unreadable folder, and that
            // app is then skipped.
            info.file!!.listFiles()?.filter { it.name.equals("cache", ignoreCase = true) }?.forEach { deleteFilesRecursively(it) }
        }
    }

    /**
     * Holds every app from AppListManager for the storage-stats and legacy scans. Only apps
     * meeting the size threshold are also added to scannedApps.
     */
    private var allApps: ArrayList<AppDetails> = ArrayList()

    /**
     * Picks the scan by OS level and usage access, then starts the countdown on the main thread
     * once the scan call returns. For the legacy scan, results come back through
     * IPackageStatsObserver callbacks rather than return values, so they may still be arriving at
     * that point.
     */
    private fun loadAppList() {
        ioScope.launch {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (hasUsageStatsAccess(this@CacheCleanerActivity)) {
                    loadAppStorageStats()
                } else {
                    // Without usage access, per-package stats can't be queried, so sizes are
                    // measured from files under the shared Android/data folder instead.
                    collectCacheDirectories(File(Environment.getExternalStorageDirectory(), "Android/data"))
                }
            } else {
                loadAppSizesLegacy()
            }
            withContext(Dispatchers.Main) {
                startScanCountdown()
            }
        }
    }

    /**
     * Each subfolder is treated as one package. Folders with zero cache bytes are dropped, and a
     * null listing adds nothing.
     */
    private fun collectCacheDirectories(dataDir: File) {
        val dirs = dataDir.listFiles()
        if (dirs != null) {
            for (dir in dirs) {
                if (dir.isDirectory) {
                    val details = buildAppDetails(dir)
                    if (details.cacheSize > 0L) {
                        details.appName = resolveAppLabel(details.packageName)
                        scannedApps.add(details)
                    }
                }
            }
        }
    }

    /**
     * The package name is the folder name trimmed of leading and trailing characters at or below a
     * space. The cache size is that of the child named cache in any letter case; with no such
     * child it stays 0, and collectCacheDirectories then drops the folder. Every folder adds its
     * size to totalCacheSize here, including zero-size ones, which add nothing.
     */
    private fun buildAppDetails(dir: File): AppDetails {
        val info = AppDetails()
        val name = dir.name.trim { it <= ' ' }
        info.packageName = name
        var cacheSize = 0L
        val children = dir.listFiles()
        if (children != null) {
            for (child in children) {
                if (child.name.equals("cache", ignoreCase = true)) {
                    cacheSize = computeDirectorySize(child)
                }
            }
        }
        info.file = dir
        info.cacheSize = cacheSize
        totalCacheSize += cacheSize
        return info
    }

    /**
     * A folder name under Android/data need not match an installed package. In that case
     * NameNotFoundException yields the label "(unknown)".
     */
    private fun resolveAppLabel(packageName: String): String {
        val pm = applicationContext.packageManager
        val appInfo = try {
            pm.getApplicationInfo(packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        return (if (appInfo != null) pm.getApplicationLabel(appInfo) else "(unknown)") as String
    }

    /**
     * Pre-Oreo scan. Each package gets its own observer, whose callback keeps the app only when
     * cacheSize exceeds minCacheSize and then adds internal plus external cache to the total.
     * Example: cacheSize 3,000,000 with externalCacheSize 500,000 adds 3,500,000, while cacheSize
     * 1,000,000 adds nothing. An exception from the lookup or from any invoke ends the whole loop.
     */
    private fun loadAppSizesLegacy() {
        try {
            val pm = packageManager
            allApps = appListManager!!.allAppsIncludingSystem
            val minSize = minCacheSize
            // getPackageSizeInfo is hidden API, so it is called through reflection
            val method = pm.javaClass
                .getMethod("getPackageSizeInfo", String::class.java, IPackageStatsObserver::class.java)
            for (i in allApps.indices) {
                val app = allApps[i]
                method.invoke(pm, allApps[i].packageName, object : IPackageStatsObserver.Stub() {
                    override fun onGetStatsCompleted(pStats: PackageStats, succeeded: Boolean) {
                        if (pStats.cacheSize > minSize) {
                            app.cacheSize = pStats.cacheSize
                            app.externalCacheSize = pStats.externalCacheSize
                            app.dataSize = pStats.dataSize
                            // Here externalDataSize combines external code size with external data
                            // size.
                            app.externalDataSize =
                                pStats.externalCodeSize + pStats.externalDataSize
                            totalCacheSize += pStats.cacheSize + pStats.externalCacheSize
                            scannedApps.add(app)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Oreo-and-later scan, used when usage access is granted. Only the first storage volume is
     * queried. A null uuid there maps to StorageManager.UUID_DEFAULT; otherwise the volume's uuid
     * string is parsed.
     */
    private fun loadAppStorageStats() {
        allApps = appListManager!!.allAppsIncludingSystem
        val ssm = getSystemService(STORAGE_STATS_SERVICE) as StorageStatsManager
        val sm = getSystemService(STORAGE_SERVICE) as StorageManager
        val user = android.os.Process.myUserHandle()
        val volumes = sm.storageVolumes
        if (!volumes.isEmpty()) {
            val primaryVolume = volumes[0]
            val volumeUuid = primaryVolume.uuid
            val uuid: UUID = if (volumeUuid == null) StorageManager.UUID_DEFAULT else UUID.fromString(volumeUuid)
            // The try wraps the whole loop, so a NameNotFoundException or IOException for one
            // package stops the scan there. Apps found before that package are kept.
            try {
                for (i in allApps.indices) {
                    val info = allApps[i]
                    val stats = ssm.queryStatsForPackage(uuid, info.packageName, user)
                    if (stats.cacheBytes >= minCacheSize) {
                        info.cacheSize = stats.cacheBytes
                        info.externalCacheSize = 0L
                        info.dataSize = stats.dataBytes
                        info.externalDataSize = 0L
                        totalCacheSize += stats.cacheBytes
                        scannedApps.add(info)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Rebuilt from scannedApps each time cleaning starts.
     */
    private val forceStopPackages = ArrayList<String>()

    /**
     * Stored under FORCE_STOP with commas only between names, e.g. "p1,p2". The pref_app_seleted
     * value written in startCleaningProcess instead ends with a trailing comma, e.g. "p1,p2,".
     */
    private fun saveForceStopList() {
        forceStopPackages.clear()
        for (info in scannedApps) {
            forceStopPackages.add(info.packageName)
        }
        val joined = TextUtils.join(",", forceStopPackages)
        AppPref.getInstance().setValue("FORCE_STOP", joined)
    }

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread constructing
     * the activity, which is the main thread.
     */
    private var mainHandler = Handler()
    /**
     * Index into selectedApps of the next settings page to open. It also equals the number of
     * pages opened so far and is mirrored to AppPref under "count".
     */
    private var processedCount = 0
    private var cleaningInProgress = false

    /**
     * Both callbacks do the same three things: mark cleaning stopped, post stopServiceRunnable 100
     * ms out, and stop the cleaner. Because forceStopReceiver checks the stopped flag, the next
     * APP_HANDLED or Stop broadcast then ends the walk instead of opening another app.
     */
    private fun setupCacheCleaner() {
        cacheCleaner = CacheCleaner(this)
        cacheCleaner?.setCleanCallback(object : CacheCleaner.CleanCallback {
            override fun onCleanFinished() {
                CleanerPrefs.setCleaningStopped(true)
                try {
                    mainHandler.postDelayed(stopServiceRunnable, 100L)
                    cacheCleaner?.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onCleanFailed() {
                CleanerPrefs.setCleaningStopped(true)
                try {
                    mainHandler.postDelayed(stopServiceRunnable, 100L)
                    cacheCleaner?.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Order matters here. The receiver and cacheCleaner exist before any cleaning can start, and
     * appListManager is created before loadAppList, whose scans dereference it with !!.
     */
    private fun init() {
        setupToolbar()
        loadAds()
        bindClickListeners()
        setupCacheCleaner()
        registerStopReceiver()
        slideInAnimation = AnimationUtils.loadAnimation(
            this, R.anim.slide_in_top
        )
        slideInAnimation?.duration = 1000
        appListManager = AppListManager(this)
        loadAppList()
    }

    private fun loadAds() {
        loadInterstitialAd()
        showBannerAd(findViewById<RelativeLayout>(ViewIds.rlAds))
    }

    private var windowManager: WindowManager? = null
    private var overlayView: ViewGroup? = null

    /**
     * Also finishes the activity, so on the pre-Oreo route the screen closes when the 8-second
     * timer removes the overlay. If removeView throws, the error is printed and finish is skipped.
     */
    private fun removeOverlay() {
        try {
            windowManager!!.removeView(overlayView)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drives the settings-page walk. Example with three selected apps: startCleaningProcess opens
     * index 0 and processedCount becomes 1. Each broadcast with the count below 3 and cleaning not
     * stopped posts nextAppRunnable after 500 ms, which opens index 1, then index 2. Once the
     * count reaches 3, or the stopped flag is set, the next broadcast runs
     * scheduleAccessibilityCleanup instead.
     */
    private val forceStopReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (processedCount == selectedApps.size || CleanerPrefs.isCleaningStopped()) {
                cleaningInProgress = false
                scheduleAccessibilityCleanup()
            } else if (!CleanerPrefs.isCleaningStopped()) {
                delayHandler.postDelayed(nextAppRunnable, 500L)
            } else {
                delayHandler.removeCallbacks(nextAppRunnable)
            }
        }
    }

    /**
     * Posts nextAppRunnable on the main looper, the same looper mainHandler uses.
     */
    val delayHandler = Handler()
    val nextAppRunnable = Runnable { openNextAppSettings() }
    val stopServiceRunnable = Runnable { scheduleServiceStop() }

    /**
     * Listens for CacheCleaner.APP_HANDLED and a plain "Stop" action. onDestroy unregisters it, so
     * these two calls stay paired.
     */
    private fun registerStopReceiver() {
        val filter = IntentFilter()
        filter.addAction(CacheCleaner.APP_HANDLED)
        filter.addAction("Stop")
        registerReceiver(forceStopReceiver, filter)
    }

    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvPhoneOptimize)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvHome)?.setOnClickListener(this)
    }

    private val selectedApps = ArrayList<AppDetails>()

    /**
     * Reads selectedApps at processedCount before incrementing it, so processedCount must be below
     * selectedApps.size when this runs. The service flags are set before the page opens, so the
     * accessibility service is already in app-details mode when that page appears.
     */
    private fun openNextAppSettings() {
        SystemRepairAccessibilityService.setAppDetailsMode(true)
        SystemRepairAccessibilityService.setCleaningActive(true)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", selectedApps[processedCount].packageName, null)
        // With these flags each settings page is left out of recents and out of the back stack
        // once navigated away from, so pages from earlier apps don't pile up.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivityForResult(intent, 100)
        processedCount++
        AppPref.getInstance().setValue("count", processedCount)
    }

    /**
     * Filled by the scan routines on the IO thread and read on the main thread for display and
     * cleaning. Entries are only ever added.
     */
    private val scannedApps = ArrayList<AppDetails>()
    /**
     * Does nothing if the list view is absent. The adapter receives scannedApps itself, with this
     * activity passed as both callback and item listener.
     */
    private fun showAppList() {
        if (findViewById<CustomRecyclerView>(ViewIds.rvApp) != null) {
            findViewById<ConstraintLayout>(ViewIds.clAppView)?.startAnimation(slideInAnimation)
            appAdapter = CacheCleanAdapter(scannedApps, this, this)
            findViewById<CustomRecyclerView>(ViewIds.rvApp).adapter = appAdapter
        }
    }

    /**
     * Pads the toolbar by the status bar height and turns ivEnd into a back button.
     */
    private fun setupToolbar() {
        setupStatusBar()
        findViewById<Toolbar>(ViewIds.tbMain)?.setPadding(0, statusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setImageResource(R.drawable.ic_back)
    }

    private fun startFloatingViewService() {
        val intent = Intent(this, FloatingViewService::class.java)
        intent.action = "visibleCacheCleanViewInService"
        startService(intent)
    }

    /**
     * Needs overlay permission on M and later plus the enabled accessibility service. With both,
     * the cleaner starts, the counters reset, every scanned app is selected, both package lists
     * are saved, the floating service starts if not already running, and the first settings page
     * opens. Without the accessibility service, the accessibility dialog is shown; without overlay
     * permission, the outer else shows the overlay dialog.
     */
    private fun startCleaningProcess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            if (NetworkUtils.isAccessibilityServiceEnabled(applicationContext)) {
                try {
                    // If the cleaner fails to start, the error is printed and the walk still
                    // proceeds.
                    cacheCleaner!!.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                CleanerPrefs.setCleaningStopped(false)
                processedCount = 0
                selectedApps.clear()
                val sb = StringBuilder()
                for (i in scannedApps.indices) {
                    selectedApps.add(scannedApps[i])
                    sb.append(scannedApps[i].packageName).append(",")
                }
                AppPref.getInstance().setValue(this@CacheCleanerActivity.getString(R.string.pref_app_seleted), sb.toString())
                saveForceStopList()
                if (!NetworkUtils.isServiceRunning(
                        this@CacheCleanerActivity,
                        FloatingViewService::class.java
                    )
                ) {
                    startFloatingViewService()
                }
                openNextAppSettings()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                showOverlayScreenDialog(
                    this,
                    R.color.dark_blue_color,
                    R.drawable.drawable_cache_clean_button_bg,
                    getString(R.string.overlay),
                    getString(R.string.overlay_msg),
                    View.OnClickListener { view: View -> onOverlayClick(view) }
                )
            } else {
                showOverlayScreenDialog(
                    this,
                    R.color.dark_blue_color,
                    R.drawable.drawable_cache_clean_button_bg,
                    getString(R.string.accessibility_permission),
                    getString(R.string.accessibility_permission_msg),
                    View.OnClickListener { view: View -> onAccessibilityClick(view) }
                )
            }
        } else {
            showOverlayScreenDialog(
                this@CacheCleanerActivity,
                R.color.dark_blue_color,
                R.drawable.drawable_cache_clean_button_bg,
                getString(R.string.overlay), getString(R.string.overlay_msg),
                View.OnClickListener { view: View -> onOverlayClick(view) }
            )
        }
    }

    /**
     * The result comes back to onActivityResult with code 12.
     */
    private fun onAccessibilityClick(view: View?) {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        startActivityForResult(intent, 12)
    }

    /**
     * Opens this package's overlay-permission page with code 11. Nothing happens below M or when
     * the permission is already granted.
     */
    private fun onOverlayClick(view: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this@CacheCleanerActivity)) {
                //need to draw over other apps
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName)

                )
                startActivityForResult(intent, 11)
            }
        }
    }

    override fun onItemCheckedChanged(position: Int, isChecked: Boolean) {}

    /**
     * Deletes files only; directories are descended into and left in place. Example: cache/a.tmp
     * and cache/img/b.png are both deleted, while cache and cache/img remain as empty folders. The
     * return value of delete is ignored.
     */
    fun deleteFilesRecursively(dir: File) {
        val files = dir.listFiles()
        if (files != null) {
            for (f in files) {
                if (f.isFile) {
                    f.delete()
                } else {
                    deleteFilesRecursively(f)
                }
            }
        }
    }

    /**
     * Combined with the 100 ms post in the clean callbacks, the floating service stops about 1,100
     * ms after the cleaner reports.
     */
    private fun scheduleServiceStop() {
        Handler().postDelayed({ stopFloatingService() }, 1000)
    }

    /**
     * The service flags are cleared at once, and the done screen follows 1000 ms later.
     */
    private fun scheduleAccessibilityCleanup() {
        SystemRepairAccessibilityService.setCleaningActive(false)
        SystemRepairAccessibilityService.setAppDetailsMode(false)
        Handler().postDelayed({ finishAccessibilityRun() }, 1000)
    }

    private fun stopFloatingService() {
        stopService(Intent(this@CacheCleanerActivity, FloatingViewService::class.java))
    }

    /**
     * Stops the floating service here as well, so the end of the broadcast walk stops it even when
     * the cleaner callbacks did not fire.
     */
    private fun finishAccessibilityRun() {
        stopService(Intent(this@CacheCleanerActivity, FloatingViewService::class.java))
        Logger.log(
            "CacheCleanActivity",
            "accessibilityExecutionCompleted "
        )
        showCleanupDone()
    }

    /**
     * Pre-Oreo route. With overlay and accessibility both available, a full-screen, non-focusable
     * system-alert overlay is added and internal storage settings opens with code 128. The service
     * is put in cleaning mode without app-details mode. After 8000 ms the overlay is removed,
     * cleaning mode is cleared and the activity finishes. Code 128 is not one of the codes
     * onActivityResult acts on.
     */
    private fun requestOverlayAndStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            if (NetworkUtils.isAccessibilityServiceEnabled(applicationContext)) {
                val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                )
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated with a null parent because it is added straight to the WindowManager
                // rather than into the activity's view hierarchy.
                overlayView = inflater.inflate(R.layout.item_below_oreo_cache_clean_overlay_view, null) as ViewGroup
                windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                addOverlayView(params)
                startActivityForResult(
                    Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS),
                    128
                )
                SystemRepairAccessibilityService.setAppDetailsMode(false)
                SystemRepairAccessibilityService.setCleaningActive(true)
                Handler().postDelayed({
                    removeOverlay()
                    SystemRepairAccessibilityService.setCleaningActive(false)
                }, 8000)
            } else {
                // The accessibility service is missing here. The dialog button sends the user to
                // overlay permission first if that is also absent, otherwise to accessibility
                // settings; either result returns through onActivityResult.
                showOverlayScreenDialog(
                    this,
                    R.color.dark_blue_color,
                    R.drawable.drawable_cache_clean_button_bg,
                    getString(R.string.accessibility_permission),
                    getString(R.string.accessibility_permission_msg),
                    View.OnClickListener { view ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                            //need to draw over other apps
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + packageName)
                            )
                            startActivityForResult(intent, 11)
                        } else {
                            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                            startActivityForResult(intent, 12)
                        }
                    }
                )
            }
        } else {
            // Reached when overlay permission is missing on M and later, so the button's first
            // branch requests it with code 11.
            showOverlayScreenDialog(
                this,
                R.color.dark_blue_color,
                R.drawable.drawable_cache_clean_button_bg,
                getString(R.string.accessibility_permission),
                getString(R.string.accessibility_permission_msg),
                View.OnClickListener { view ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                        //need to draw over other apps
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + packageName)

                        )
                        startActivityForResult(intent, 11)
                    } else {
                        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        startActivityForResult(intent, 12)
                    }
                }
            )
        }
    }

    /**
     * The close button is wired before the view is added. An addView failure is printed and leaves
     * no overlay on screen.
     */
    private fun addOverlayView(params: WindowManager.LayoutParams) {
        overlayView!!.findViewById<AppCompatImageView>(R.id.ivClose)
            .setOnClickListener(View.OnClickListener { view -> onOverlayCloseClick(view) })

        try {
            windowManager?.addView(overlayView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onOverlayCloseClick(view: View) {
        removeOverlay()
        finish()
    }

    /**
     * A five-second delay with no tick work. At the end the scan spinner hides and either the
     * empty state or the list with the formatted totalCacheSize appears, reflecting whatever
     * scannedApps holds at that moment.
     */
    private fun startScanCountdown() {
        object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            @SuppressLint("SetTextI18n")
            override fun onFinish() {
                findViewById<AppCompatTextView>(ViewIds.tvProcessing)?.visibility = View.GONE
                findViewById<LottieAnimationView>(ViewIds.lavScan)?.visibility =
                    View.GONE

                if (scannedApps.isEmpty()) {
                    findViewById<LottieAnimationView>(ViewIds.lavRocket)?.visibility =
                        View.VISIBLE
                    findViewById<AppCompatTextView>(ViewIds.tvAllReadyCacheClean)?.visibility =
                        View.VISIBLE
                } else {
                    findViewById<ConstraintLayout>(ViewIds.clAppView)?.visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(ViewIds.tvTotalApp).text =
                        AdCache.formatSize(totalCacheSize)
                    showAppList()
                }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * The interstitial is requested after super.onBackPressed has already begun finishing the
     * activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        showInterstitialAd()
    }

    /**
     * ivEnd and tvHome both act as back, while tvPhoneOptimize starts cleaning.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.tvPhoneOptimize -> startDeleteCache()
            R.id.tvHome -> onBackPressed()
        }
    }

    /**
     * ActivityCallback hook that loads the interstitial and shows the banner again.
     */
    override fun onComplete() {
        loadAds()
    }

    /**
     * The service flags are set through the class rather than an instance, so they outlive this
     * activity unless cleared here. Unregistering the receiver matches registerStopReceiver.
     */
    override fun onDestroy() {
        unregisterReceiver(forceStopReceiver)
        SystemRepairAccessibilityService.setForceStopActive(false)
        SystemRepairAccessibilityService.setForceStopMode(false)
        SystemRepairAccessibilityService.setAppDetailsMode(false)
        SystemRepairAccessibilityService.setCleaningActive(false)
        super.onDestroy()
    }

    /**
     * Recursive sum of file lengths in bytes; a null or unreadable directory counts as 0. Example:
     * a folder holding a 1,000-byte file and a subfolder with a 2,048-byte file returns 3,048.
     */
    fun computeDirectorySize(dir: File?): Long {
        var size: Long = 0
        val files = dir?.listFiles()
        if (files != null) {
            for (f in files) {
                size += if (f.isFile) f.length() else computeDirectorySize(f)
            }
        }
        return size
    }

    /**
     * Returns false at once before API 22. When app ops reports MODE_DEFAULT, the
     * PACKAGE_USAGE_STATS permission grant decides; otherwise only MODE_ALLOWED counts as access.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun hasUsageStatsAccess(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false
        }
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName
        )
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
