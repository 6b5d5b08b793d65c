/*
 * Feeds FCMIntentService messages built from a data Bundle and checks the notifications it posts.
 * A message with a title is shown with its title and body on a channel named after the package. A
 * message without a title, or any message once ads are removed, posts nothing.
 */
package com.evmerel.systemrepair.notification.push.service

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.application.BaseApplication
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMIntentServiceTest {

    private val app = ApplicationProvider.getApplicationContext<BaseApplication>()
    private val posted get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun push(title: String?, body: String?) {
        // A fresh service for each push, created and started through Robolectric.
        val service = Robolectric.setupService(FCMIntentService::class.java)
        val data = Bundle()
        // RemoteMessage reads the gcm.notification keys as its notification part. A null argument
        // leaves that key out of the message.
        title?.let { data.putString("gcm.notification.title", it) }
        body?.let { data.putString("gcm.notification.body", it) }
        service.onMessageReceived(RemoteMessage(data))
    }

    @Test
    fun pushShowsItsTitleAndBody() {
        push("Phone slow?", "Repair it now")
        assertEquals(1, posted.size)
        assertEquals("Phone slow?", posted[0].extras.getString("android.title"))
        assertEquals("Repair it now", posted[0].extras.getString("android.text"))
        // The channel id is the package name with "PUSH" appended, with no separator.
        assertEquals(app.packageName + "PUSH", posted[0].channelId)
    }

    @Test
    fun pushWithoutTitleOrAfterPurchaseIsDropped() {
        push(null, "Repair it now")
        assertEquals(0, posted.size)
        // Set after the first push, so the second, which has a title, is dropped only because of
        // this flag.
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
        push("Phone slow?", "Repair it now")
        assertEquals(0, posted.size)
    }
}
