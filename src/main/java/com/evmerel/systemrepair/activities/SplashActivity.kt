/*
 * Runs the splash screen: it shows an animation, loads ad settings and a full-screen ad, then
 * checks permissions before moving on to the main or demo screen. Startup begins in onCreate, or
 * later in onComplete once ad consent is known. When the layout transition finishes, init loads
 * one interstitial and starts a countdown timer. Whichever comes first, the ad load result or the
 * timer finishing, calls checkPermissionsAndProceed. Flags on the activity make sure the
 * permission request and the navigation each happen at most once. Until showExitAlert is set,
 * leaving or stopping this screen kills the whole process.
 */
package com.evmerel.systemrepair.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.Gson
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.application.BaseApplication
import com.evmerel.systemrepair.datalayers.model.AdCodeModel
import com.evmerel.systemrepair.R.id as ViewIds
import app.interfaces.ActivityCallback
import app.ads.CleanerPrefs
import app.ads.NetworkUtils
import app.common.core.utils.helpers.PermissionHelper
import kotlin.system.exitProcess

/**
 * Acts as its own ActivityCallback, so the base activity can call onComplete when consent handling
 * is done.
 */
class SplashActivity : BaseActivity(), ActivityCallback {
    /**
     * At most one of these two ads is filled, chosen by adtype; navigateToNextScreen shows the
     * matching one.
     */
    private var interstitialAd: InterstitialAd? = null
    private var adManagerAd: AdManagerInterstitialAd? = null

    /**
     * Countdown length in ms, set by configureDelay just before the timer is built.
     */
    private var delayMillis: Int = 0
    private var countDownTimer: CountDownTimer? = null

    /**
     * Guards navigateToNextScreen, which the timer, ad callbacks and permission results can each
     * reach.
     */
    private var isNextScreenNavigated = false
    /**
     * While false, onStop and onBackPressed terminate the process, so every path that leaves this
     * screen sets it first.
     */
    private var showExitAlert = false
    /**
     * Once set, checkPermissionsAndProceed does nothing, so later timer or ad callbacks cannot
     * raise a second permission request.
     */
    private var isPermissionAsked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        // Both a removed-ads flag and a pending purchase lead to the same purchase restore.
        if (AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)) {
            restorePurchases()
        } else if (AppPref.getInstance().getValue("IS_PURCHASE_PENDING", false)) {
            restorePurchases()
        }
        // The install source is stored so configureDelay, the ad loaders and navigation can read
        // it from prefs.
        val isPlayStore = NetworkUtils.isFromPlayStore(this@SplashActivity)
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", isPlayStore)

        // No network: start without waiting for ad consent
        if (!NetworkUtils.isOnline(this@SplashActivity)) {
            init()
            return
        }
        // Without stored consent or removed ads, the splash waits for onComplete
        if (AppPref.getInstance().getValue("ADS_CONSENT_SET_KEY", false) || AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)) {
            init()
        }
    }

    override val layoutResId: Int?
        get() = R.layout.activity_splash

    /**
     * Swaps the loading animation for the motion layout that init animates.
     */
    private fun showMainLayout() {
        val lavSplashForLoadingView = findViewById<LottieAnimationView?>(ViewIds.lavSplashForLoadingView)
        lavSplashForLoadingView?.visibility = View.GONE

        val motionLayout = findViewById<MotionLayout?>(ViewIds.motion_layout)
        motionLayout?.visibility = View.VISIBLE
    }

    override val activityCallback: ActivityCallback
        get() = this


    /**
     * Starts the splash only if consent was stored with a non-empty adtype, or ads were removed;
     * in any other case nothing starts here.
     */
    override fun onComplete() {
        if (AppPref.getInstance().getValue("ADS_CONSENT_SET_KEY", false) &&
            BaseApplication.getInstance().adCodeModel.adtype.isNotEmpty()
        ) {
            init()
        } else if (AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)) {
            init()
        }
    }


    /**
     * Ticks every second with nothing to do; only onFinish matters, as the fallback when no ad
     * result arrives in time.
     */
    private class SplashCountDownTimer(
        private val activity: SplashActivity,
        millis: Long
    ) : CountDownTimer(millis, 1000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            activity.checkPermissionsAndProceed()
        }
    }


    /**
     * Waits 100 ms before running the transition. The rest of startup runs only when the
     * transition completes and the tvAppVersion view exists.
     */
    private fun init() {
        showMainLayout()

        Handler(Looper.getMainLooper()).postDelayed(
            {
                findViewById<MotionLayout?>(ViewIds.motion_layout)?.transitionToEnd()
                findViewById<MotionLayout?>(ViewIds.motion_layout)?.setTransitionListener(object :
                    MotionLayout.TransitionListener {
                    override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {

                    }

                    override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {

                    }

                    override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {

                    }

                    override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
                        if (findViewById<TextView?>(ViewIds.tvAppVersion) != null) {
                            try {
                                val baseApplication = BaseApplication.getInstance()
                                // Reads the ad code JSON saved in prefs. A parse failure is only
                                // logged, and the earlier adCodeModel is kept.
                                val data = Gson().fromJson(
                                    AppPref.getInstance().getValue("AD_CODE_DATA", ""),
                                    AdCodeModel::class.java
                                )
                                baseApplication.adCodeModel = data
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            showAppVersion()

                            // An adtype equal to CleanerPrefs.adType, ignoring case, selects the
                            // Ad Manager unit; any other value selects AdMob.
                            if (BaseApplication.getInstance().adCodeModel.adtype.equals(
                                    CleanerPrefs.adType,
                                    ignoreCase = true
                                )
                            ) {
                                loadAdManagerInterstitial()
                            } else {
                                loadAdMobInterstitial()
                            }
                            // The delay must be set before the timer is built, because the timer
                            // reads delayTime.
                            configureDelay()
                            countDownTimer = SplashCountDownTimer(
                                this@SplashActivity,
                                delayTime.toLong()
                            )
                            countDownTimer?.start()
                        }
                    }
                })
            }, 100
        )
    }

    /**
     * For example, an online Play Store install with ads gets 15000 ms. Removed ads, no network or
     * a non-Play-Store install each cut this to 3000 ms.
     */
    private fun configureDelay() {
        delayMillis = if (AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)) {
            3000
        } else {
            15000
        }
        if (!NetworkUtils.isOnline(this@SplashActivity)) {
            delayMillis = 3000
        }
        if (!AppPref.getInstance().getValue("IS_FROM_PLAY_STORE", false)) {
            delayMillis = 3000
        }
    }

    /**
     * Loads only for Play Store installs with stored consent. Otherwise no callback arrives, and
     * the countdown timer alone moves the splash on.
     */
    private fun loadAdMobInterstitial() {
        if (AppPref.getInstance().getValue("IS_FROM_PLAY_STORE", false)) {
            if (!AppPref.getInstance().getValue("ADS_CONSENT_SET_KEY", false)) {
                return
            }
            val adRequest: AdRequest
            val bundle = Bundle()
            // The "npa" extra is attached only when the non-personalized-ads pref is set.
            bundle.putString("npa", "1")
            if (AppPref.getInstance().getValue("SHOW_NON_PERSONALIZE_ADS_KEY", false)) {
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle).build()
            } else {
                adRequest = AdRequest.Builder().build()
            }
            InterstitialAd.load(
                this,
                BaseApplication.getInstance().adCodeModel.interstitial,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    // A loaded ad cancels the timer and proceeds at once; the ad is shown later in
                    // navigateToNextScreen.
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        this@SplashActivity.interstitialAd = interstitialAd
                        stopCountDown()
                        checkPermissionsAndProceed()
                    }

                    // On failure the timer is stopped, and the splash waits a fixed 3000 ms
                    // instead of the remaining countdown before proceeding.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        this@SplashActivity.interstitialAd = null
                        stopCountDown()
                        Handler().postDelayed({
                            stopCountDown()
                            checkPermissionsAndProceed()
                        }, 3000)
                    }
                })
        }
    }

    /**
     * Cancels the timer and clears it, so repeated calls, such as the one inside the delayed
     * failure handler, do nothing.
     */
    private fun stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }

    /**
     * Same gating and flow as loadAdMobInterstitial, but for the Ad Manager unit stored in
     * adxinterstitial.
     */
    private fun loadAdManagerInterstitial() {
        if (AppPref.getInstance().getValue("IS_FROM_PLAY_STORE", false)) {
            if (!AppPref.getInstance().getValue("ADS_CONSENT_SET_KEY", false)) {
                return
            }
            val adRequest: AdManagerAdRequest
            val bundle = Bundle()
            bundle.putString("npa", "1")

            if (AppPref.getInstance().getValue("SHOW_NON_PERSONALIZE_ADS_KEY", false)) {
                adRequest = AdManagerAdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle).build()
            } else {
                adRequest = AdManagerAdRequest.Builder().build()
            }
            AdManagerInterstitialAd.load(
                this,
                BaseApplication.getInstance().adCodeModel.adxinterstitial,
                adRequest,
                object : AdManagerInterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                        this@SplashActivity.adManagerAd = interstitialAd
                        stopCountDown()
                        checkPermissionsAndProceed()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        this@SplashActivity.adManagerAd = null
                        stopCountDown()
                        Handler().postDelayed({
                            stopCountDown()
                            checkPermissionsAndProceed()
                        }, 3000)
                    }
                })
        }
    }

    /**
     * Appends a fixed version string to the localized version label.
     */
    private fun showAppVersion() {
        val tvAppVersion = findViewById<TextView?>(ViewIds.tvAppVersion)
        tvAppVersion?.text = getString(R.string.version) + "1.0.3"
    }

    /**
     * Proceeds only when every returned result is granted and the list is not empty. An empty
     * result, such as a cancelled request, does nothing; any denial shows the rationale again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == this.requestCode) {
            val grantedList: MutableList<String?> = ArrayList()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedList.add(permissions[i])
                }
            }
            if (grantedList.size == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    continueToNext()
                }
            } else {
                showPermissionRationale(
                    requestCode,
                    getString(R.string.contact_permission_msg),
                    getString(R.string.allow_read_phone_state_permission_text_2)
                )
            }
        }
    }

    /**
     * Handles the return from app settings, opened by showPermissionRationale with the same
     * request code, by checking the permissions again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            if (PermissionHelper.checkPermissions(this, permissions)) {
                continueToNext()
            } else {
                showPermissionRationale(
                    requestCode,
                    getString(R.string.contact_permission_msg),
                    getString(R.string.allow_read_phone_state_permission_text_2)
                )
            }
        }
    }

    val delayTime: Int
        get() = delayMillis

    /**
     * exitApp never returns, so the super call is reached only after showExitAlert is set.
     */
    override fun onBackPressed() {
        if (!showExitAlert) {
            exitApp()
        }
        super.onBackPressed()
    }

    /**
     * Stopping this screen before navigation, for example by switching apps during the splash,
     * kills the process.
     */
    override fun onStop() {
        if (!showExitAlert) {
            exitApp()
        }
        super.onStop()
    }

    /**
     * Sends the task to the back, finishes, then kills the process; exitProcess makes the Nothing
     * return type hold.
     */
    private fun exitApp(): Nothing {
        moveTaskToBack(true)
        finish()
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }

    private fun continueToNext() {
        navigateToNextScreen()
    }

    /**
     * A network check picks the target: when offline with isStatusChanged set, the demo screen
     * opens; otherwise the main screen opens.
     */
    private fun navigateToNextScreen() {
        if (!isNextScreenNavigated) {
            isNextScreenNavigated = true
            // To Check Network Is Connected Or Not
            if (!NetworkUtils.isOnline(this@SplashActivity) && AppPref.getInstance()
                    .getValue("isStatusChanged", false)
            ) {
                val intentToShowIfStatusChanged = Intent(this@SplashActivity, DemoActivity::class.java)
                startActivity(intentToShowIfStatusChanged)
                finish()
            } else {
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                navigateToDifferentScreen(intent)
            }
            // The interstitial is shown after the next screen is launched, so it appears over it;
            // a null ad is skipped.
            if (AppPref.getInstance().getValue("IS_FROM_PLAY_STORE", false)) {
                if (BaseApplication.getInstance().adCodeModel.adtype.equals(CleanerPrefs.adType, ignoreCase = true)) {
                    adManagerAd?.show(this)
                } else {
                    interstitialAd?.show(this)
                }
            }
            // Set before finish so the following onStop does not kill the process.
            showExitAlert = true
            finish()
        }
    }

    /**
     * With no permissions to request, or all already granted, it navigates directly; otherwise it
     * asks once through the base class.
     */
    private fun checkPermissionsAndProceed() {
        if (!isPermissionAsked) {
            if (permissions.isNotEmpty()) {
                if (PermissionHelper.checkPermissions(this, permissions)) {
                    navigateToNextScreen()
                } else {
                    isPermissionAsked = true
                    PermissionHelper.dismiss()
                    askPermissions()
                }
            } else {
                navigateToNextScreen()
            }
        }
    }

    /**
     * The positive action opens app settings when the system will not show a rationale, and
     * re-requests otherwise. The negative action continues without the permissions.
     */
    private fun showPermissionRationale(requestCode: Int, title: String, message: String) {
        PermissionHelper.dismiss()
        PermissionHelper.showRationale(
            this@SplashActivity,
            title,
            message,
            { v ->
                if (!PermissionHelper.shouldShowRationale(this@SplashActivity, permissions)) {
                    // showExitAlert is set so that leaving for settings stops this screen without
                    // killing the process.
                    NetworkUtils.openAppSettings(this@SplashActivity, requestCode)
                    showExitAlert = true
                } else {
                    PermissionHelper.requestPermissions(this@SplashActivity, permissions, requestCode)
                }
            },
            { v ->
                continueToNext()
            }
        )
    }
}
