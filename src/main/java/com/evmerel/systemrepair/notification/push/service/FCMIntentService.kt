/*
 * Turns incoming Firebase messages that carry a notification payload into a local notification
 * through NetworkUtils.showNotification. onMessageReceived first stores the channel id and a fresh
 * notification id in fields, and sendOtherNotification then reads them, so that order of calls
 * matters. Nothing is shown when the REMOVE_ADS_KEY preference is true.
 */
package com.evmerel.systemrepair.notification.push.service

import android.content.Intent
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evmerel.systemrepair.activities.SplashActivity
import com.evmerel.systemrepair.application.BaseApplication
import app.ads.NetworkUtils
import java.util.Date
import java.util.Random

class FCMIntentService : FirebaseMessagingService() {

    private var notificationId = 0
    private var channelId: String? = null

    /**
     * Simple function which handles the message received from firebase and calls
     * the NetworkUtils function to create the notification
     */
    private fun sendOtherNotification(message: RemoteMessage) {
        // Data-only messages, which have no notification part, are ignored.
        if (message.notification == null) return
        val title = message.notification!!.title
        val description = message.notification!!.body
        var isAdEnabled = true
        // Any failure while reading the ads flag, including class initialisation errors, leaves it
        // at true.
        try {
            isAdEnabled = BaseApplication.isAdsEnabled()
        } catch (e: ExceptionInInitializerError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
        val notificationIntent = if (isAdEnabled) {
            Intent(
                applicationContext,
                SplashActivity::class.java
            )
        } else {
            null
        }
        // With ads disabled, an empty Intent is passed instead of one that opens SplashActivity.
        val launchIntent = notificationIntent
            ?: Intent()
        val removeAds =
            AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (removeAds) return
        if (channelId != null && title != null && description != null)
            NetworkUtils.showNotification(
                this,
                channelId!!,
                notificationId,
                title,
                description,
                launchIntent
            )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        channelId = packageName + "PUSH"
        // Uses seconds since the epoch, kept below Int.MAX_VALUE, so messages a second or more
        // apart get different ids; e.g. 1,700,000,000,500 ms gives 1700000000. The fallback id
        // falls in the range 10 to 9008.
        notificationId = try {
            (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            Random().nextInt(8999) + 10
        }
        sendOtherNotification(message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

}
