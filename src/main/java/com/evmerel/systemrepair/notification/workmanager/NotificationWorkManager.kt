/*
 * Worker, scheduled by NotificationWorkStart, that posts a reminder notification with the app name
 * and a fixed description unless the REMOVE_ADS_KEY preference is true. It returns success whether
 * or not a notification is shown, so WorkManager does not retry it.
 */
package com.evmerel.systemrepair.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.application.BaseApplication
import app.ads.NetworkUtils

class NotificationWorkManager(val context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {

        // Uses a different channel id suffix from the push service's PUSH channel, so reminders go
        // on their own channel.
        val channelID = context.packageName + "ANDROID"

        val launchIntent = NetworkUtils.getLaunchIntent(context)
        val appName: String = context.resources.getString(R.string.app_name)
        val appDesc: String = context.resources.getString(R.string.notification_description)

        val removeAds =
            AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (!removeAds) {
            NetworkUtils.showNotification(
                context,
                channelID,
                (applicationContext as BaseApplication).reminderNotificationId(),
                appName,
                appDesc,
                launchIntent
            )
        }
        return Result.success()
    }
}
