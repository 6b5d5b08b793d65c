/*
 * Holds app-wide state: the single application instance, the ad codes that screens load into it,
 * and a background flag. It also gives WorkManager its configuration. onCreate must run before
 * getInstance or isAdsEnabled are used, because both depend on what it sets up.
 */
package com.evmerel.systemrepair.application

import android.app.Application
import androidx.work.Configuration
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.datalayers.model.AdCodeModel

class BaseApplication : Application(), Configuration.Provider {

    /** The ad codes in use; set by BaseActivity and SplashActivity. */
    var adCodeModel = AdCodeModel()

    override fun onCreate() {
        super.onCreate()
        // getInstance reads this lateinit field, so calling it before onCreate throws.
        instance = this
        // isAdsEnabled and every AppPref.getInstance caller rely on this init having run first.
        AppPref.init(this)
    }

    /** The id of the reminder notification that NotificationWorkManager posts. */
    fun reminderNotificationId(): Int = REMINDER_NOTIFICATION_ID

    // WorkManager starts on demand from this configuration
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        private const val REMINDER_NOTIFICATION_ID = 1001

        private lateinit var instance: BaseApplication

        /** True while none of the app's activities is started (kept by BaseActivity). */
        var isAppInBackground = false

        @JvmStatic
        fun getInstance(): BaseApplication = instance

        /** Ads are shown unless the ad-free purchase is recorded. */
        @JvmStatic
        fun isAdsEnabled(): Boolean = !AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)
    }
}
