/*
 * Shows a menu of five system tools and sends the user to each tool's activity once the permission
 * that tool needs is in place. A card click goes through onClick to an open method, which checks
 * the permission and, if it is missing, starts a request or a settings screen with a request code.
 * onRequestPermissionsResult and onActivityResult send those codes back to the same open method,
 * which checks again. mFeatureScreenOpened is shared between the open methods and onBackPressed,
 * and the cache cleaner also keeps a flag in AppPref between runs.
 */
package com.evmerel.systemrepair.activities

import android.Manifest
import android.annotation.TargetApi
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.View
import app.interfaces.ActivityCallback
import app.ads.NetworkUtils
import app.common.core.utils.helpers.PermissionHelper
import app.ads.loadInterstitialAd
import app.ads.showBannerAd
import app.ads.showInterstitialAd
import app.ads.showPermissionUsageDialog
import app.ads.showSystemSettingPermissionDialog
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.R
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

class SystemOptimizeActivity : BaseActivity(), ActivityCallback, View.OnClickListener {
    override val activityCallback: ActivityCallback = this
    override val layoutResId: Int? = R.layout.activity_system_optimize

    /**
     * Every open method sets this to true just before it leaves for a tool screen, and nothing
     * here resets it. After any tool has been opened, going back no longer shows the interstitial.
     */
    private var mFeatureScreenOpened = false
    /**
     * Both cleaners check and request this storage pair together, and a request succeeds only when
     * both permissions come back granted.
     */
    private val mStoragePermission = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * On the positive action, if PermissionHelper.shouldShowRationale returns false for these
     * permissions, app settings open through NetworkUtils with the same request code. Otherwise
     * the system request is made again with that code, so its result comes back to
     * onRequestPermissionsResult. The negative action does nothing.
     */
    private fun showPermissionRationale(
        requestCode: Int,
        permissionName: String,
        rationale: String,
        permissions: Array<String>
    ) {
        // Closes any dialog PermissionHelper is already showing before a new one opens.
        PermissionHelper.dismiss()

        PermissionHelper.showRationale(
            this,
            permissionName,
            rationale,
            {
                if (!PermissionHelper.shouldShowRationale(
                        this,
                        permissions
                    )
                ) {
                    NetworkUtils.openAppSettings(
                        this,
                        requestCode
                    )
                } else {
                    PermissionHelper.requestPermissions(
                        this,
                        permissions,
                        requestCode
                    )
                }
            },
            { }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }

    private fun init() {
        setupToolbar()
        setClickListeners()
        setupAds()
        // From API 30 on, the junk and cache cleaner cards are hidden. Their listeners are still
        // set, but a gone view gets no clicks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            findViewById<ConstraintLayout>(R.id.clJunkCleaner)?.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clCacheCleaner)?.visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.clJunkCleaner)?.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clCacheCleaner)?.visibility = View.VISIBLE
        }
    }

    private fun setupAds(
    ) {
        loadInterstitialAd(
        )
        showBannerAd(
            findViewById<RelativeLayout>(R.id.rlAds)
        )

    }

    /**
     * Runs setupAds again when the callback completes, which reloads the interstitial and refills
     * the banner.
     */
    override fun onComplete() {
        setupAds()
    }

    private fun setupToolbar() {
        setupStatusBar()
        // The top padding equals the status bar height, so the toolbar's content sits below the
        // status bar.
        findViewById<Toolbar>(R.id.tbMain)?.setPadding(
            0,
            statusBarHeight(
                this
            ), 0, 0
        )
        // The end icon is reused as a back button, and its click goes to onBackPressed.
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setImageResource(R.drawable.ic_back)
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clBatterySaver)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clRepairSystem)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clJunkCleaner)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clPhoneOptimize)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clCacheCleaner)?.setOnClickListener(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The interstitial is shown only if no tool screen was opened from here.
        if (!mFeatureScreenOpened) {
            showInterstitialAd()
        }

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.clBatterySaver -> openBatterySaver()
            R.id.clRepairSystem -> openSystemRepair()
            R.id.clJunkCleaner -> openJunkCleaner()
            R.id.clPhoneOptimize -> openPhoneOptimize()
            R.id.clCacheCleaner -> openCacheCleaner()
        }
    }

    private fun openBatterySaver() {
        // From API 23, the battery saver needs permission to write system settings. Below that it
        // opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(
                    this
                )
            ) {
                mFeatureScreenOpened = true
                navigateToDifferentScreen(
                    Intent(
                        this,
                        BatterySaverActivity::class.java
                    )
                )
            } else {
                showWriteSettingsDialog()
            }
        } else {
            mFeatureScreenOpened = true
            navigateToDifferentScreen(
                Intent(
                    this,
                    BatterySaverActivity::class.java
                )
            )
        }
    }

    /**
     * The AppPref flag IS_FIRST_TIME_CLEAN_CACHE picks the path. While it is false, which is the
     * default, only storage is checked, and opening the cleaner then stores true. While it is
     * true, usage access is checked first, and opening the cleaner with usage access already
     * granted stores false again. If storage is missing, code 15 is requested and its result
     * reruns this method.
     */
    private fun openCacheCleaner() {
        val sharedPrefs = AppPref.getInstance().sharedPreferences
        val firstPermissionAsked = sharedPrefs.getBoolean(
            "IS_FIRST_TIME_CLEAN_CACHE",
            false
        )
        if (!firstPermissionAsked) {
            if (PermissionHelper.checkPermissions(
                    this,
                    mStoragePermission
                )
            ) {
                mFeatureScreenOpened = true
                startActivity(
                    Intent(
                        this,
                        CacheCleanerActivity::class.java
                    )
                )
                AppPref.getInstance().setValue(
                    "IS_FIRST_TIME_CLEAN_CACHE", true
                )
            } else {
                PermissionHelper.requestPermissions(
                    this,
                    mStoragePermission,
                    15
                )
            }
        } else {
            if (!hasUsageStatsPermission(this)) {
                // The dialog's first action opens the usage access settings with code 13. The
                // second skips usage access, goes on with the storage check alone and leaves the
                // flag as it is.
                showPermissionUsageDialog(this, {
                    startActivityForResult(
                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY
                        ), 13
                    )
                }, {
                    if (PermissionHelper.checkPermissions(
                            this,
                            mStoragePermission
                        )
                    ) {
                        mFeatureScreenOpened = true

                        navigateToDifferentScreen(
                            Intent(
                                this,
                                CacheCleanerActivity::class.java
                            )
                        )
                    } else {
                        PermissionHelper.requestPermissions(
                            this,
                            mStoragePermission,
                            15
                        )
                    }
                })
            } else {
                if (PermissionHelper.checkPermissions(
                        this,
                        mStoragePermission
                    )
                ) {
                    mFeatureScreenOpened = true

                    startActivity(
                        Intent(
                            this,
                            CacheCleanerActivity::class.java
                        )
                    )
                    AppPref.getInstance().setValue(
                        "IS_FIRST_TIME_CLEAN_CACHE", false
                    )
                } else {
                    PermissionHelper.requestPermissions(
                        this,
                        mStoragePermission,
                        15
                    )
                }
            }
        }
    }

    /**
     * Below API 22 it returns false. Otherwise the app-op mode decides: MODE_ALLOWED gives true,
     * MODE_DEFAULT falls back to whether PACKAGE_USAGE_STATS is granted, and any other mode, such
     * as MODE_IGNORED, gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun hasUsageStatsPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false
        }
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName
        )
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

    /**
     * Needs both storage permissions. Without them it requests code 14, and that result reruns
     * this method.
     */
    private fun openJunkCleaner() {
        if (PermissionHelper.checkPermissions(
                this,
                mStoragePermission
            )
        ) {
            mFeatureScreenOpened = true

            navigateToDifferentScreen(
                Intent(
                    this,
                    JunkCleanerActivity::class.java
                )
            )
        } else {
            PermissionHelper.requestPermissions(
                this,
                mStoragePermission,
                14
            )
        }
    }

    /**
     * Phone optimize and system repair need no permission and open at once.
     */
    private fun openPhoneOptimize() {
        mFeatureScreenOpened = true

        navigateToDifferentScreen(
            Intent(
                this,
                PhoneOptimizeActivity::class.java
            )
        )
    }

    private fun openSystemRepair() {
        mFeatureScreenOpened = true

        navigateToDifferentScreen(
            Intent(
                this,
                SystemRepairActivity::class.java
            )
        )
    }

    /**
     * The dialog's action opens the write-settings screen for this package with code 10.
     * onActivityResult then reruns openBatterySaver, which checks canWrite again and shows this
     * dialog once more if permission is still refused.
     */
    private fun showWriteSettingsDialog() {
        showSystemSettingPermissionDialog(this) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:" + this@SystemOptimizeActivity.packageName)
            startActivityForResult(
                intent,
                10
            )
        }
    }

    /**
     * Code 15 belongs to the cache cleaner and 14 to the junk cleaner. Any other code passes
     * through without action.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        when (requestCode) {
            15 -> {
                val permGranted = ArrayList<String>()
                // For example, results GRANTED and DENIED give permGranted a size of 1 against 2
                // results, so the rationale is shown instead of the open method.
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permGranted.add(permissions[i])
                    }
                }

                // All were granted only when every result is PERMISSION_GRANTED. An empty
                // grantResults, as from a cancelled request, counts as not granted.
                if (grantResults.isNotEmpty() && permGranted.size == grantResults.size) {
                    openCacheCleaner()
                } else {
                    showPermissionRationale(
                        requestCode, getString(R.string.storage_permission), getString(R.string.cache_permission_message),
                        mStoragePermission
                    )
                }
            }
            14 -> {
                val permGranted = ArrayList<String>()
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permGranted.add(permissions[i])
                    }
                }

                // Same rule as code 15. An empty result array counts as not granted.
                if (grantResults.isNotEmpty() && permGranted.size == grantResults.size) {
                    openJunkCleaner()
                } else {
                    showPermissionRationale(
                        requestCode, getString(R.string.storage_permission), getString(R.string.storage_permission_message),
                        mStoragePermission
                    )
                }
            }
        }
    }

    /**
     * resultCode is not read, because each open method checks its permission again itself. A
     * settings screen closed without granting therefore just leads to the same dialog or request
     * again. Codes 14 and 15 match the ones the rationale dialog passes to
     * NetworkUtils.openAppSettings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )
        // The refresh flag is cleared on every returned result, whatever the request code.
        needsRefresh = false
        // 10: write settings, 13: usage access, 14: junk cleaner storage, 15: cache cleaner storage
        when (requestCode) {
            13, 15 -> {
                openCacheCleaner()
            }
            14 -> {
                openJunkCleaner()
            }

            10 -> {
                openBatterySaver()
            }
        }
    }

}
