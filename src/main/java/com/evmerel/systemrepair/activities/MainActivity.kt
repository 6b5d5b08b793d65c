/*
 * Runs the home screen: three feature tiles open the optimize, CPU and device-info screens, and a
 * sliding drawer holds purchase, rating, sharing, privacy, licence, consent and update entries.
 * onCreate calls init, which builds the drawer first, since every menu field is looked up inside
 * it, then wires clicks and the toolbar, schedules a delayed notification job and starts the
 * server ad load. Whether the banner, the ad-free badge and the purchase or consent entries show
 * is decided from SharedPreferences flags, read again at each event rather than cached. The banner
 * is hidden while the drawer is open and shown again when it closes, unless ads were removed.
 */
package com.evmerel.systemrepair.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.ads.CleanerPrefs
import app.ads.NetworkUtils
import app.ads.showAdFreePendingDialog
import app.ads.showBuyAdFreeDialog
import app.ads.showInternetConnectionDialog
import app.ads.showRateUsDialog
import app.ads.showRectangleBannerAd
import app.ads.showUpdateCheckDialog
import app.interfaces.ActivityCallback
import app.interfaces.PrivacyRequest
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.datalayers.serverad.OnAdLoaded
import com.evmerel.systemrepair.notification.workmanager.NotificationWorkStart
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder
import com.yarolegovich.slidingrootnav.callback.DragStateListener
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity(), ActivityCallback, OnAdLoaded, View.OnClickListener, PrivacyRequest, DragStateListener {

    // UI Elements

    private var drawerNav: SlidingRootNav? = null
    /**
     * True when the launching intent carries the "comeFromDemo" extra; adLoad then skips its
     * redirect to DemoActivity.
     */
    private var cameFromDemo = false
    private var checkUpdateLayout: LinearLayout? = null
    private var closeMenuView: AppCompatImageView? = null
    private var inAppLayout: LinearLayout? = null
    private var rateAppLayout: LinearLayout? = null
    private var shareAppLayout: LinearLayout? = null
    private var privacyLayout: LinearLayout? = null
    private var licensesLayout: LinearLayout? = null
    private var consentLayout: LinearLayout? = null

    // --- Helper Methods ---

    private fun initDrawer() {
        // The drawer starts closed, and this activity receives its drag callbacks. The menu views
        // below exist only in drawerNav.layout, so they stay null until this has run.
        drawerNav = SlidingRootNavBuilder(this)
            .withMenuOpened(false)
            .withMenuLayout(R.layout.layout_drawer_view)
            .addDragStateListener(this)
            .inject()

        // Initialize Menu Items
        closeMenuView = drawerNav?.layout?.findViewById(R.id.ivCloseMenu)
        inAppLayout = drawerNav?.layout?.findViewById(R.id.llInApp)
        rateAppLayout = drawerNav?.layout?.findViewById(R.id.llRateApp)
        shareAppLayout = drawerNav?.layout?.findViewById(R.id.llShareApp)
        privacyLayout = drawerNav?.layout?.findViewById(R.id.llPrivacy)
        licensesLayout = drawerNav?.layout?.findViewById(R.id.llLicenses)
        consentLayout = drawerNav?.layout?.findViewById(R.id.llConsent)
        checkUpdateLayout = drawerNav?.layout?.findViewById(R.id.llCheckUpdate)

        // Setup Listeners
        closeMenuView?.setOnClickListener { drawerNav?.closeMenu() }

        // Every menu entry closes the drawer first, so a dialog or new screen never opens behind
        // it.
        inAppLayout?.setOnClickListener {
            drawerNav?.closeMenu()
            if (NetworkUtils.isOnline(this)) {
                showBuyAdFreeDialog { querySkuDetails() }
            } else {
                showInternetConnectionDialog()
            }
        }

        rateAppLayout?.setOnClickListener {
            drawerNav?.closeMenu()
            showRateUsDialog { NetworkUtils.rateApp(this) }
        }

        shareAppLayout?.setOnClickListener {
            drawerNav?.closeMenu()
            val appMsg = getString(R.string.share_app_message)
            NetworkUtils.shareApp(this, appMsg)
        }

        privacyLayout?.setOnClickListener {
            drawerNav?.closeMenu()
            if (NetworkUtils.isOnline(this)) {
                // While a privacy request is in flight, a tap does nothing. With no stored
                // consent, a request is made first, and onPrivacyPolicyLoaded opens the policy
                // afterwards.
                if (!privacyRequestPending) {
                    val gdprResponse = CleanerPrefs.getConsent()
                    if (gdprResponse == null) {
                        requestPrivacyConsent(this)
                    } else {
                        openPrivacyPolicy()
                    }
                }
            } else {
                showInternetConnectionDialog()
            }
        }

        licensesLayout?.setOnClickListener {
            drawerNav?.closeMenu()
            openLicenseDetail()
        }

        consentLayout?.setOnClickListener {
            drawerNav?.closeMenu()
            if (NetworkUtils.isOnline(this)) {
                // Once ads are purchased, this entry only closes the drawer. Otherwise it shows
                // the stored consent, or requests it when none is stored.
                val adsPurchased = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
                if (!adsPurchased) {
                    val gdprResponse = CleanerPrefs.getConsent()
                    if (gdprResponse != null) {
                        showConsent(true, this, gdprResponse)
                    } else {
                        requestConsent(this)
                    }
                }
            } else {
                showInternetConnectionDialog()
            }
        }

        checkUpdateLayout?.setOnClickListener {
            drawerNav?.closeMenu()
            showUpdateCheckDialog()
        }
    }

    private fun showAdsFreeDialogIfNeeded() {
        // IS_PURCHASE_PENDING is checked from both init and onComplete, so the pending-purchase
        // dialog can reappear after consent completes.
        val isAdsPending = AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)
        if (isAdsPending) {
            showAdFreePendingDialog(this)
        }
    }

    private fun scheduleNotificationWork() {
        // The delay is counted in minutes: if getTimeDifference returns 30, the worker starts
        // about 30 minutes after enqueue. Each call enqueues a separate one-time request.
        val interval = NetworkUtils.getTimeDifference()
        val notificationWorkRequest = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(interval, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(applicationContext).enqueue(notificationWorkRequest)
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivRateHome)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivInApp)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clSystemOptimize)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clCpuMonitoring)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clDeviceInfo)?.setOnClickListener(this)
    }

    private fun setUpToolbar() {
        setupStatusBar()
        val toolbar = findViewById<Toolbar>(R.id.tbMain)
        // The top padding equals the status bar height, so the toolbar content sits below the
        // status bar.
        toolbar?.setPadding(0, statusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text = ""
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        // The end icon is reused as the drawer toggle; onClick opens the menu from it.
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setImageResource(R.drawable.ic_menu)
        findViewById<AppCompatImageView>(R.id.ivRateHome)?.visibility = View.VISIBLE
    }

    private fun initMenuActions() {
        // The activity is passed in. It implements OnAdLoaded, whose adLoad handler is further
        // down.
        loadServerAds(this)
    }

    // --- Navigation ---

    private fun openPrivacyPolicy() {
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        val gdprResponse = CleanerPrefs.getConsent()
        // With no stored consent, privacyUrl is null and the "url" extra is put as null.
        val privacyUrl = gdprResponse?.data?.account?.urlPp

        intent.putExtra("url", privacyUrl)
        startActivity(intent)
    }

    private fun onOptimizeClick() {
        // While the drawer is open, the first tap only closes it and restores the banner (unless
        // ads are removed); a second tap navigates. The non-null assertion depends on initDrawer
        // having run in onCreate.
        if (drawerNav!!.isMenuClosed) {
            navigateToDifferentScreen(Intent(this, SystemOptimizeActivity::class.java))
        } else {
            val isAdsPurchased = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!isAdsPurchased) {
                findViewById<RelativeLayout>(R.id.rlAdsRec)?.visibility = View.VISIBLE
            }
            drawerNav?.closeMenu()
        }
    }

    private fun openCpuMonitoring() {
        navigateToDifferentScreen(Intent(this@MainActivity, CpuUsageActivity::class.java))
    }

    private fun openDeviceInfo() {
        navigateToDifferentScreen(Intent(this@MainActivity, DeviceInfoActivity::class.java))
    }

    private fun onInAppClick() {
        if (NetworkUtils.isOnline(this@MainActivity)) {
            showBuyAdFreeDialog { querySkuDetails() }
        } else {
            showInternetConnectionDialog()
        }
    }

    private fun onRateAppClick() {
        showRateUsDialog { NetworkUtils.rateApp(this@MainActivity) }
    }

    private fun openLicenseDetail() {
        navigateToDifferentScreen(Intent(this@MainActivity, LicenseDetailActivity::class.java))
    }

    // --- Lifecycle Methods ---

    override val layoutResId: Int
        get() = R.layout.activity_main

    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onResume() {
        // The banner is loaded only after ad consent is recorded. Without it, the container is
        // hidden so no empty slot shows.
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            showRectangleBannerAd(
                findViewById(R.id.rlAdsRec),
                this@MainActivity,
                drawerNav
            )
        } else {
            findViewById<RelativeLayout>(R.id.rlAdsRec).visibility = View.GONE
        }

        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<ImageView>(R.id.ivInApp)?.visibility = View.GONE
            inAppLayout?.visibility = View.GONE
            findViewById<ImageView>(R.id.ivAdsFree)?.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivAdsFree)?.visibility = View.GONE
        }

        // Installs not flagged as coming from the Play Store lose the toolbar purchase icon that
        // setUpToolbar made visible.
        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            findViewById<ImageView>(R.id.ivInApp)?.visibility = View.GONE
        }
        super.onResume()
    }

    override fun onBackPressed() {
        // Back behaves like the optimize tile: with the drawer closed it goes to the exit screen,
        // and with it open it only closes the drawer and brings back the banner.
        if (drawerNav!!.isMenuClosed) {
            navigateToDifferentScreen(Intent(this@MainActivity, ExitActivity::class.java))
        } else {
            val isAdsPurchased = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!isAdsPurchased) {
                findViewById<RelativeLayout>(R.id.rlAdsRec)?.visibility = View.VISIBLE
            }
            drawerNav?.closeMenu()
        }
    }

    // --- Checks & Callbacks ---

    private fun init() {
        initDrawer()

        // Consent and in-app entries stay only for Play Store installs that still show ads
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false) ||
            !AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            consentLayout?.visibility = View.GONE
            inAppLayout?.visibility = View.GONE
        }

        // Outside the EEA the consent entry is hidden too. It stays only for Play Store installs
        // that still show ads and whose user is in the EEA.
        if (!AppPref.getInstance().sharedPreferences.getBoolean("EEA_USER", false)) {
            consentLayout?.visibility = View.GONE
        }

        // The order matters: the drawer must exist before the visibility checks above, and the
        // toolbar setup runs after the click wiring on the same icons.
        cameFromDemo = intent.hasExtra("comeFromDemo")
        setupClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        onInitComplete()
        initNavigation()
        showAdsFreeDialogIfNeeded()
    }

    private fun initNavigation() {
        initMenuActions()
    }

    override fun adLoad(isAdLoaded: Boolean) {
        // The isAdLoaded argument is ignored. When the "isStatusChanged" flag is set and this
        // screen was not opened with the demo extra, it is replaced by DemoActivity and finished.
        if (!cameFromDemo && AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
            val intent = Intent(this, DemoActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Callback for the consent request made from the privacy entry; once it finishes, the policy
     * opens with the URL now stored.
     */
    override fun onPrivacyPolicyLoaded() {
        openPrivacyPolicy()
    }

    override fun onDragStart() {
    }

    /**
     * Keeps the banner from covering the open menu. When the drawer settles closed, the banner
     * returns unless ads were removed.
     */
    override fun onDragEnd(isMenuOpened: Boolean) {
        if (isMenuOpened) {
            findViewById<RelativeLayout>(R.id.rlAdsRec)?.visibility = View.GONE
        } else {
            val isAdsRemoved = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!isAdsRemoved) {
                findViewById<RelativeLayout>(R.id.rlAdsRec)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same checks as onResume, run when consent handling completes. Once ad consent is set, the
     * consent entry is also hidden from the drawer.
     */
    override fun onComplete() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            showRectangleBannerAd(findViewById(R.id.rlAdsRec), this, drawerNav)
            consentLayout?.visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rlAdsRec).visibility = View.GONE
        }

        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<ImageView>(R.id.ivInApp)?.visibility = View.GONE
            inAppLayout?.visibility = View.GONE
            findViewById<ImageView>(R.id.ivAdsFree)?.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivAdsFree)?.visibility = View.GONE
        }

        showAdsFreeDialogIfNeeded()
    }

    /**
     * Returns this activity, which implements ActivityCallback.
     */
    override val activityCallback: ActivityCallback?
        get() = this

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivInApp -> onInAppClick()
            R.id.ivRateHome -> onRateAppClick()
            R.id.ivEnd -> {
                // The banner is hidden before the menu opens programmatically; onDragEnd shows it
                // again when the drawer closes.
                findViewById<RelativeLayout>(R.id.rlAdsRec)?.visibility = View.GONE
                drawerNav?.openMenu()
            }
            R.id.clSystemOptimize -> onOptimizeClick()
            R.id.clCpuMonitoring -> openCpuMonitoring()
            R.id.clDeviceInfo -> openDeviceInfo()
        }
    }

    /**
     * Has an empty body, but init calls it after the toolbar setup and before the ad load starts.
     */
    private fun onInitComplete() {
    }
}
