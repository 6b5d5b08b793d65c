/*
 * Acts as the shared parent of the app's screens and runs the startup chain that settles ad-free
 * status, ad consent and ad unit codes, reporting each finished branch through the subclass's
 * activityCallback. Each start registers a connectivity receiver. When no purchase flag is stored,
 * the receiver signs in to Firebase to load ad codes and, if consent is unset, connects the
 * billing client; a successful billing setup leads to queryOwnedPurchases and then requestConfig.
 * requestConfig either marks the user as outside the EEA or asks the consent SDK, and an unknown
 * status leads to requestConsent, whose dialog answers through the ConsentClickListener methods.
 * Billing results flow through onPurchasesUpdated and handlePurchases into AppPref flags, while a
 * static list of started activities drives BaseApplication.isAppInBackground after a one-second
 * delay.
 */
package com.evmerel.systemrepair.activities

import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.common.module.model.AdDataResponse
import com.common.module.model.AdsOfThisCategory
import com.common.module.model.Consent
import com.common.module.model.ConsentResponse
import com.common.module.storage.AppPref
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.application.BaseApplication
import com.evmerel.systemrepair.datalayers.model.AdCodeModel
import com.evmerel.systemrepair.datalayers.retrofit.ApiInterface
import com.evmerel.systemrepair.datalayers.retrofit.RetrofitProvider
import com.evmerel.systemrepair.datalayers.serverad.OnAdLoaded
import app.interfaces.ActivityCallback
import app.interfaces.ConsentClickListener
import app.interfaces.PrivacyRequest
import app.ads.AdCache
import app.ads.AdConsentManager
import app.ads.CleanerPrefs
import app.ads.NetworkUtils
import app.ads.showConsentDialog
import app.ads.showInterstitialAd
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseActivity : AppCompatActivity(), PurchasesUpdatedListener, ConsentClickListener {

    /**
     * Runtime permissions that askPermissions requests; subclasses fill this array before calling
     * it.
     */
    var permissions = arrayOf<String>()
    /**
     * Request code sent with askPermissions, so a subclass can match it when the permission result
     * arrives.
     */
    val requestCode = 1210
    /**
     * Built lazily by restorePurchases, querySkuDetails or the connectivity receiver.
     * queryOwnedPurchases, launchPurchaseFlow, onPurchasesUpdated and handlePurchases read it
     * without an isInitialized check, so one of those paths must have built it first.
     */
    private lateinit var billingClient: BillingClient

    /**
     * True while a consent request or dialog is open, so handleConsentStatus does not start a
     * second request; it is cleared on request failure or when the dialog is dismissed.
     */
    var consentInProgress = false
    /**
     * True from the enqueue in requestPrivacyConsent until that call gets a response or fails.
     */
    var privacyRequestPending = false
    /**
     * Holds the five-second fallback timer from loadAdCodeData, so cancelTimer can stop it once
     * Firebase answers.
     */
    private var countDownTimer: CountDownTimer? = null

    // Updates the application's background flag from the list of started activities
    private val updateRunnable = Runnable {
        when {
            activeActivities.isEmpty() -> BaseApplication.isAppInBackground = true
            // Writes the flag only when it changes from true to false; a flag that is already
            // false is left alone.
            BaseApplication.isAppInBackground -> BaseApplication.isAppInBackground = false
        }
    }

    /**
     * Layout resource to inflate, or null to skip setContentView.
     */
    protected abstract val layoutResId: Int?

    /**
     * Callback invoked when the consent, billing or ad code flow completes.
     */
    protected abstract val activityCallback: ActivityCallback?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null layout leaves content setup to the subclass, so the let below only runs for a
        // non-null id.
        if (layoutResId == null) return
        layoutResId?.let { setContentView(it) }
    }

    /*------------------------------- Consent Dialog ---------------------------- */

    fun requestConsent(callback: ActivityCallback?) {
        // Set before the call goes out, so handleConsentStatus skips a duplicate request while
        // this one is pending.
        consentInProgress = true
        val params = HashMap<String, Any>()
        params["appName"] = getString(R.string.app_name)
        params["accountName"] = "SampleStudio"
        RetrofitProvider.createConsentService(ApiInterface::class.java).getConsent(params)
            .enqueue(object : Callback<Consent> {
                override fun onResponse(call: Call<Consent>, response: Response<Consent>) {
                    // The body is stored before the null check, so a null body from an error
                    // status is passed to CleanerPrefs too.
                    CleanerPrefs.setConsent(response.body())
                    // An error status has no body; it ends the request as a failure does.
                    val consent = response.body() ?: return onFailure(call, Throwable(response.message()))
                    // false is passed as isRateUsShown. consentInProgress stays true until the
                    // dialog reports dismissal through onConsentDismissed.
                    showConsent(false, callback, consent)
                }

                // Completes the flow without consent, so the screen waiting on it goes on.
                override fun onFailure(call: Call<Consent>, t: Throwable) {
                    consentInProgress = false
                    callback?.onComplete()
                }
            })
    }

    /**
     * Fetches the same consent data as requestConsent, but only caches it and notifies the caller;
     * no dialog is shown and consentInProgress is not touched.
     */
    fun requestPrivacyConsent(callback: PrivacyRequest) {
        val params = HashMap<String, Any>()
        params["appName"] = getString(R.string.app_name)
        params["accountName"] = "SampleStudio"
        val consentCall = RetrofitProvider.createConsentService(ApiInterface::class.java).getConsent(params)
        privacyRequestPending = true
        consentCall.enqueue(object : Callback<Consent> {
            override fun onResponse(call: Call<Consent>, response: Response<Consent>) {
                CleanerPrefs.setConsent(response.body())
                // Runs for every HTTP response, including an error status with a null body, after
                // that body has been stored.
                callback.onPrivacyPolicyLoaded()
                privacyRequestPending = false
            }

            override fun onFailure(call: Call<Consent>, t: Throwable) {
                // On failure the callback is not called; the cleared flag is the only effect.
                privacyRequestPending = false
            }
        })
    }

    /**
     * Reports which consent button was pressed under keys from CleanerPrefs. The response and any
     * failure are ignored, so no local state depends on this call.
     */
    private fun postConsentSelection(selection: String) {
        val params = HashMap<String, Any>()
        params[CleanerPrefs.consentSelectionKey()] = selection
        params[CleanerPrefs.consentPackageKey()] = packageName
        params[CleanerPrefs.consentAccountKey()] = "SampleStudio"
        RetrofitProvider.createConsentService(ApiInterface::class.java).postSelection(params)
            .enqueue(object : Callback<ConsentResponse> {
                override fun onResponse(call: Call<ConsentResponse>, response: Response<ConsentResponse>) {}

                override fun onFailure(call: Call<ConsentResponse>, t: Throwable) {}
            })
    }

    /**
     * The buy button in the consent dialog starts the ad_free purchase path through
     * querySkuDetails.
     */
    override fun onBuyClick() {
        querySkuDetails()
    }

    /**
     * The SDK status, the consent-set flag and the non-personalized flag are all written before
     * the callback, so the next screen reads settled values.
     */
    override fun onNonPersonalizedConsent(activityCallback: ActivityCallback) {
        postConsentSelection("button2")
        ConsentInformation.getInstance(baseContext).consentStatus = ConsentStatus.NON_PERSONALIZED
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        AppPref.getInstance().setValue("SHOW_NON_PERSONALIZE_ADS_KEY", true)
        activityCallback.onComplete()
    }

    /**
     * Opens the account's privacy policy URL from the consent data in whatever app handles
     * ACTION_VIEW.
     */
    override fun onPrivacyPolicyClick(consent: Consent) {
        val url = consent.data?.account?.urlPp
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    /**
     * Mirrors onNonPersonalizedConsent: it sets personalized status, clears the non-personalized
     * flag and reports button1.
     */
    override fun onPersonalizedConsent(activityCallback: ActivityCallback) {
        ConsentInformation.getInstance(baseContext).consentStatus = ConsentStatus.PERSONALIZED
        AppPref.getInstance().setValue("SHOW_NON_PERSONALIZE_ADS_KEY", false)
        postConsentSelection("button1")
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        activityCallback.onComplete()
    }

    /**
     * Only clears the guard, so a later UNKNOWN status in handleConsentStatus can request consent
     * again. No completion callback fires here.
     */
    override fun onConsentDismissed() {
        consentInProgress = false
    }


    /*---------------------------------- Ads -----------------------------------------------------*/

    fun loadServerAds(onAdLoaded: OnAdLoaded?) {
        // When offline, onAdLoaded is never called, so callers get no answer without a connection.
        if (NetworkUtils.isOnline(this)) {
            val request = RetrofitProvider.createAdService(ApiInterface::class.java)
                .getServerAdsUsingAppKey("YOUR_APP_KEY")
            // AdLoadCallback keeps the activity only to reach its base context for AdCache.
            request.enqueue(AdLoadCallback(onAdLoaded, this))
        }
    }

    /**
     * Each start adds the class name and restarts the one-second wait before updateRunnable reads
     * the list. For example, if screen A stops at 0 ms and screen B starts at 300 ms, the runnable
     * runs at 1300 ms, sees [B] and keeps the app in the foreground.
     */
    private fun addActiveActivity() {
        activeActivities.add(javaClass.name)
        handler.removeCallbacks(updateRunnable)
        handler.postDelayed(updateRunnable, 1000)
    }

    /**
     * Removes one matching entry by name, so two started instances of the same class need two
     * stops before the name leaves the list.
     */
    private fun removeActiveActivity() {
        activeActivities.remove(javaClass.name)
        handler.removeCallbacks(updateRunnable)
        handler.postDelayed(updateRunnable, 1000)
    }

    /**
     * Reduces the ad server's response to one adLoad(Boolean) call. The result is true only when
     * the body is non-null, has data, isError is false and the first category's ads list is
     * non-null.
     */
    private class AdLoadCallback(
        private val loaded: OnAdLoaded?,
        private val activity: Activity
    ) : Callback<AdDataResponse> {
        override fun onResponse(call: Call<AdDataResponse>, response: Response<AdDataResponse>) {
            val body = response.body()
            if (body != null) {
                try {
                    if (body.data != null) {
                        if (!body.isError) {
                            // Only the first data entry is read. An empty data list throws here,
                            // and after the catch the call ends with adLoad(false) below.
                            val ads: ArrayList<AdsOfThisCategory>? = body.data!![0].adsOfThisCategory
                            // isStatusChanged records whether the response carried a changeStatus,
                            // whether or not ads follow.
                            AppPref.getInstance().setValue("isStatusChanged", body.changeStatus != null)

                            if (ads != null) {
                                // The old cache is cleared before the whole response, not just the
                                // ads list, is saved as JSON.
                                AdCache.clear(activity.baseContext)
                                val toJson = GsonBuilder().create().toJson(body)
                                AdCache.save(activity.baseContext, toJson)
                                loaded?.adLoad(true)
                                return
                            }

                            loaded?.adLoad(false)
                            return
                        }
                        loaded?.adLoad(false)
                        return
                    }
                    loaded?.adLoad(false)
                    return
                } catch (e: Exception) {
                    // After a caught exception, control falls through to the adLoad(false) below,
                    // so the caller still gets exactly one answer.
                    e.printStackTrace()
                }
            }
            loaded?.adLoad(false)
        }

        override fun onFailure(call: Call<AdDataResponse>, t: Throwable) {
            loaded?.adLoad(false)
        }
    }

    /*---------------------------------- Utilities  ------------------------------------------------*/


    open fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        // Sets or clears only the given bits in the window's layout flags. For example, flags
        // 0b0110 with bits 0b0100 and on false gives 0b0010.
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        // Assigning the attributes back makes the window apply the changed flags.
        win.attributes = winParams
    }

    /**
     * Looks up the platform dimension status_bar_height by name. getIdentifier returns 0 when it
     * is not found, and then the result stays 0.
     */
    open fun statusBarHeight(context: Context): Int {
        var height = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            height = context.resources.getDimensionPixelSize(resourceId)
        }
        return height
    }

    fun navigateToDifferentScreen(
        nextScreenIntent: Intent,
        view: View? = null,
        sharedElementName: String = "",
        isAnimated: Boolean = true,
        isFinish: Boolean = false,
        isShowAd: Boolean = false,
        enterAnim: Int = R.anim.enter_from_right,
        exitAnim: Int = R.anim.exit_to_left
    ) {
        // When a shared view is given, only isFinish is honoured; isAnimated and isShowAd apply
        // only in the plain branch.
        try {
            // Shared element transition when a view is given, plain transition otherwise
            if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, sharedElementName)
                startActivity(nextScreenIntent, options.toBundle())
                if (isFinish) {
                    finish()
                }
            } else {
                startActivity(nextScreenIntent)
                if (isAnimated) {
                    // Called right after startActivity, so the given animations replace the
                    // default transition for this launch.
                    overridePendingTransition(enterAnim, exitAnim)
                }
                if (isShowAd) {
                    // The interstitial is requested after the next screen has started and before
                    // this one finishes.
                    showInterstitialAd()
                }
                if (isFinish) {
                    finish()
                }
            }
        } catch (e: Exception) {
            // A launch error, such as no activity matching the intent, is only logged, and finish
            // is not reached on that branch.
            e.printStackTrace()
        }
    }

    fun askPermissions() {
        // Results come back to onRequestPermissionsResult with requestCode 1210.
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    /*---------------------------------Ad Actions --------------------------------------------------*/

    private fun launchPurchaseFlow(skuDetails: SkuDetails) {
        // Uses SkuDetails from querySkuDetails; the purchase outcome returns through
        // onPurchasesUpdated.
        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * Reconnects and hands cached INAPP purchases to handlePurchases, so an earlier ad_free
     * purchase sets REMOVE_ADS_KEY again. A failed setup or a disconnect does nothing.
     */
    fun restorePurchases() {
        if (!this::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    result.purchasesList?.let { handlePurchases(it) }
                }
            }
        })
    }

    /**
     * Runs for each connectivity or Wi-Fi state broadcast received between onStart and onStop.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Check if ads are set and if ad-free set
            if (!AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false) && !CleanerPrefs.isAdFreeSet()) {
                // The flag is set before sign-in, so later broadcasts skip this block while
                // isAdFreeSet returns true.
                CleanerPrefs.setAdFreeSet(true)
                signInAnonymously()
            }

            val isPurchased = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!isPurchased) {
                // Billing is checked only while no consent decision is stored. Once a purchase
                // sets REMOVE_ADS_KEY, this whole branch is skipped.
                val isConsentSet = AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)
                if (!isConsentSet) {
                    if (!this@BaseActivity::billingClient.isInitialized) {
                        billingClient = BillingClient.newBuilder(this@BaseActivity)
                            .setListener(this@BaseActivity).enablePendingPurchases().build()
                    }
                    // The isReady check avoids a second connection while one is open; a successful
                    // setup continues in BillingSetupListener.
                    if (!billingClient.isReady) billingClient.startConnection(BillingSetupListener())
                }
            }
        }
    }

    companion object {
        /**
         * Read and reset in onResume, so setting it to true makes the next resumed screen reapply
         * ad consent.
         */
        var needsRefresh = false
        /**
         * Assigned again on every signInAnonymously call and shared by all screens through the
         * companion.
         */
        private lateinit var auth: FirebaseAuth
        private val firebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()

        var progressStep = 1

        //  Names of the currently started activities
        private val activeActivities = ArrayList<String>()
        /**
         * The no-argument Handler binds to the looper of the thread that first loads this class,
         * and updateRunnable runs there.
         */
        private val handler = Handler()
    }

    /**
     * Makes sure a Firebase user exists before ad codes are read. A failed sign-in or any thrown
     * error falls back to the default codes, so activityCallback completes on every branch.
     */
    private fun signInAnonymously() {
        try {
            auth = FirebaseAuth.getInstance()
            if (auth.currentUser == null) {
                // Passing this activity scopes the listener to it, so the listener is dropped if
                // the activity stops before sign-in ends.
                auth.signInAnonymously().addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        loadAdCodeData()
                    } else {
                        loadDefaultAdCode()
                    }
                }
            } else {
                loadAdCodeData()
            }
        } catch (e: Exception) {
            loadDefaultAdCode()
        }
    }

    private fun handleConsentStatus(consentStatus: ConsentStatus) {
        // EEA_USER is set to true for every status, because requestConfig only calls this for
        // requests located in the EEA or of unknown location.
        AppPref.getInstance().setValue("EEA_USER", true)
        when (consentStatus) {
            ConsentStatus.PERSONALIZED -> {
                ConsentInformation.getInstance(baseContext).consentStatus =
                    ConsentStatus.PERSONALIZED
                AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                activityCallback?.onComplete()
            }
            ConsentStatus.NON_PERSONALIZED -> {
                ConsentInformation.getInstance(baseContext).consentStatus =
                    ConsentStatus.NON_PERSONALIZED
                AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                AppPref.getInstance().setValue("SHOW_NON_PERSONALIZE_ADS_KEY", true)
                activityCallback?.onComplete()
            }
            ConsentStatus.UNKNOWN -> {
                // If a request is already running, nothing completes here; that request's dialog
                // or failure finishes the flow.
                if (!consentInProgress) requestConsent(activityCallback)
            }
        }
    }

    /**
     * Used both for installs not from the Play Store and for users outside the EEA. Consent is
     * recorded as set, so later checks skip the dialog.
     */
    private fun markNotInEea() {
        AppPref.getInstance().setValue("EEA_USER", false)
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        activityCallback?.onComplete()
    }

    private fun loadAdCodeData() {
        // The node name is the third dot-separated part of the package name, so
        // 'com.evmerel.systemrepair' reads the node 'systemrepair'. The package name needs at
        // least three parts.
        val ref = firebaseDatabase.getReference(packageName.split(".")[2])

        // Falls back to the default ad codes if nothing was loaded in time
        countDownTimer = object : CountDownTimer(5000, 500) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                // Only an empty adtype triggers the fallback, so codes that onDataChange loaded
                // within five seconds are kept.
                if (BaseApplication.getInstance().adCodeModel.adtype.isEmpty()) {
                    loadDefaultAdCode()
                }
            }
        }.start()

        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(datasnapshot: DataSnapshot) {
                try {
                    // The timer is cancelled first so it cannot replace codes that arrive just
                    // before it fires.
                    cancelTimer()
                    // The raw snapshot is cached as JSON before parsing, so it is saved even if
                    // mapping to AdCodeModel then fails.
                    AppPref.getInstance().setValue("AD_CODE_DATA", Gson().toJson(datasnapshot.value))
                    val app = BaseApplication.getInstance()
                    // The snapshot value is a map tree; round-tripping it through JSON maps it by
                    // name onto AdCodeModel fields.
                    app.adCodeModel = Gson().fromJson(Gson().toJson(datasnapshot.value), AdCodeModel::class.java)
                } catch (e: Exception) {
                    // loadDefaultAdCode completes the callback itself.
                    loadDefaultAdCode()
                    return
                }
                activityCallback?.onComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Stopping the timer here means loadDefaultAdCode runs once from this path, not
                // again from onFinish.
                cancelTimer()
                loadDefaultAdCode()
            }
        })
    }

    private fun cancelTimer() {
        // The field is nulled after cancel, so a second call does nothing.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }

    private fun loadDefaultAdCode() {
        // Builds the fallback codes with the ad type from CleanerPrefs, then caches them as
        // AD_CODE_DATA just as a Firebase load does, and completes the callback.
        BaseApplication.getInstance().adCodeModel = AdCodeModel(
            CleanerPrefs.adfailedLoadadtype(),
            "YOUR_AD_UNIT_ID_1",
            "YOUR_AD_UNIT_ID_2",
            "YOUR_AD_UNIT_ID_3",
            "YOUR_AD_UNIT_ID_4",
            "YOUR_AD_UNIT_ID_2",
            "YOUR_AD_MANAGER_APP_OPEN_UNIT_ID",
            "YOUR_AD_MANAGER_BANNER_UNIT_ID",
            "YOUR_AD_MANAGER_INTERSTITIAL_UNIT_ID",
            "YOUR_AD_MANAGER_NATIVE_UNIT_ID",
            "YOUR_AD_MANAGER_BANNER_UNIT_ID"
        )
        val adCodeJson = Gson().toJson(BaseApplication.getInstance().adCodeModel)
        AppPref.getInstance().setValue("AD_CODE_DATA", adCodeJson)
        activityCallback?.onComplete()
    }

    private fun registerConnectivityReceiver() {
        // Listens for both network connectivity and Wi-Fi state changes.
        val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        }
        registerReceiver(connectivityReceiver, filter)
    }

    override fun onStart() {
        super.onStart()
        // Registered on every start and unregistered in onStop, so each start is paired with
        // exactly one registration.
        registerConnectivityReceiver()
        addActiveActivity()
    }

    override fun onStop() {
        super.onStop()
        // The receiver and the active-activity entry are removed together, mirroring onStart.
        unregisterReceiver(connectivityReceiver)
        removeActiveActivity()
    }

    private fun queryOwnedPurchases() {
        // A client that is not ready completes the flow at once, without a consent check.
        if (billingClient.isReady) {
            val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val purchases = result.purchasesList!!
            if (purchases.isNotEmpty()) {
                for (p in purchases) {
                    // Only the ad_free product counts; other owned products lead to the consent
                    // check, as an empty list does.
                    if (p.sku == "ad_free") {
                        // Consent-set becomes false together with REMOVE_ADS_KEY true, matching
                        // what handlePurchases stores for a buyer.
                        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
                        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                        deleteTokenIfAdFree()
                        activityCallback?.onComplete()
                        return
                    }
                }
                // Will fall through and request consent below. No completion call here.
            } else {
                // An empty list completes the callback here, and then still runs requestConfig
                // below.
                activityCallback?.onComplete()
            }
            requestConfig()
        } else {
            activityCallback?.onComplete()
        }
    }

    private fun deleteTokenIfAdFree() {
        // Runs only when REMOVE_ADS_KEY is true, so the messaging token is dropped just for
        // ad-free users.
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            FirebaseMessaging.getInstance().deleteToken()
        }
    }

    inner class BillingSetupListener : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {}

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // Only an OK setup continues to queryOwnedPurchases.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) queryOwnedPurchases()
        }
    }

    /**
     * Asks for details of ad_free, connecting first if needed. After an OK setup it calls itself
     * again with a ready client, and onSkuDetails then launches the purchase.
     */
    fun querySkuDetails() {
        if (!this::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        }
        if (billingClient.isReady) {
            val skuList = ArrayList<String>()
            skuList.add("ad_free")
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            billingClient.querySkuDetailsAsync(params.build(), { billingResult, skuDetailsList ->
                onSkuDetails(billingResult, skuDetailsList)
            })
        } else billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) querySkuDetails()
            }
        })
    }

    private fun onSkuDetails(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        // With no list or a non-OK code nothing launches; a matching ad_free entry opens the
        // billing flow.
        if (skuDetailsList != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            for (skuDetails in skuDetailsList) {
                if ("ad_free" == skuDetails.sku) {
                    launchPurchaseFlow(skuDetails)
                }
            }
    }

    // Requests the consent status for users who installed from the Play Store
    private fun requestConfig() {
        // IS_FROM_PLAY_STORE gates the SDK check; other installs are treated as outside the EEA
        // without a network call.
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            ConsentInformation.getInstance(this).requestConsentInfoUpdate(
                arrayOf("YOUR_PUBLISHER_ID"),
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        // The location check decides the branch, not the status: a request outside
                        // the EEA is marked done whatever status came back.
                        if (ConsentInformation.getInstance(baseContext).isRequestLocationInEeaOrUnknown) {
                            handleConsentStatus(consentStatus)
                        } else {
                            markNotInEea()
                        }
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        // A failed consent-info update still completes the flow, without storing
                        // any consent flag.
                        activityCallback?.onComplete()
                    }
                })
        } else {
            markNotInEea()
        }
    }

    //-------------------------------------------IABrelated-----------------------------------------

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // OK with purchases goes to handlePurchases. ITEM_ALREADY_OWNED reads the cached purchases
        // instead, so a buyer is still marked ad-free. Any other code, including OK with a null
        // list or a user cancel, completes the callback.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) handlePurchases(purchases)
        else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            result.purchasesList?.let { handlePurchases(it) }
        }
        else activityCallback?.onComplete()
    }

    /**
     * Kept as a field so every acknowledge call reuses the same listener.
     */
    private val acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult -> onAcknowledged(billingResult) }

    private fun onAcknowledged(billingResult: BillingResult) {
        // Only an OK acknowledgement stores the ad-free state; other codes change no prefs and
        // call nothing.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                AppPref.getInstance().setValue("EEA_USER", false)
                AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
                AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)
                deleteTokenIfAdFree()
                activityCallback?.onComplete()
            }
        }
    }

    fun handlePurchases(purchases: List<Purchase>) {
        // Acts only on ad_free entries. Pending sets IS_PURCHASE_PENDING; purchased but
        // unacknowledged is acknowledged first and completes in onAcknowledged; acknowledged
        // stores the ad-free flags at once; unspecified resets them.
        purchases.forEach { purchase ->
            if ("ad_free" == purchase.sku) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PENDING -> AppPref.getInstance().setValue("IS_PURCHASE_PENDING", true)
                    Purchase.PurchaseState.PURCHASED -> {
                        if (!purchase.isAcknowledged) {
                            val params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken).build()
                            // Acknowledging is asynchronous, so the ad-free flags are written only
                            // when onAcknowledged gets OK.
                            billingClient.acknowledgePurchase(params, acknowledgeListener)
                        } else {
                            AppPref.getInstance().setValue("EEA_USER", false)
                            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
                            AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                            deleteTokenIfAdFree()
                            activityCallback?.onComplete()
                        }
                    }
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        // An unspecified state returns to ad-supported values, with consent marked
                        // as set so the dialog is not requested.
                        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                        AppPref.getInstance().setValue("REMOVE_ADS_KEY", false)
                        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)
                    }
                }
            }
        }
    }

    /**
     * Shows the consent dialog with this activity passed as its host.
     */
    fun showConsent(
        isRateUsShown: Boolean,
        consentCall: ActivityCallback?,
        consent: Consent
    ) = showConsentDialog(
        isRateUsShown,
        consentCall,
        consent,
        this
    )

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun setupStatusBar(){
        // The light status bar flag needs API 23, so these flags are set only there; the
        // transparent color and the translucent-flag clear run from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        // Clearing FLAG_TRANSLUCENT_STATUS lets the statusBarColor set below take effect.
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,false)
        window.statusBarColor = Color.TRANSPARENT
    }

    override fun onResume() {
        super.onResume()
        if(needsRefresh) {
            // The flag is reset before applying, so one request leads to a single reapply even if
            // several screens resume.
            needsRefresh = false
            val app = BaseApplication.getInstance()
            // Compares the loaded adtype with CleanerPrefs.adType, ignoring case. Both outcomes
            // call applyConsent with the stored Play Store, consent-set and non-personalized flags
            // and true as the second argument.
            val isInternationaladtype = app.adCodeModel.adtype.equals(CleanerPrefs.adType, ignoreCase = true)
            if(isInternationaladtype.not()){
                val adConsentManager = AdConsentManager.from(app)
                adConsentManager.applyConsent(AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false),
                    true,
                    AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false),
                    AppPref.getInstance().sharedPreferences.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false) )

            }else {
                AdConsentManager.from(app).applyConsent(
                    AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false),
                    true,
                    AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false),
                    AppPref.getInstance().sharedPreferences.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false) )
            }
        }
    }

}
