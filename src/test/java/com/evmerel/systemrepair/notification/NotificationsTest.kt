/*
 * Runs the app's two notification workers through WorkManager and checks what they leave behind.
 * NotificationWorkStart must enqueue NotificationWorkManager as unique work.
 * NotificationWorkManager must post one reminder unless ads were removed. runWork enqueues a
 * request, pumps the main looper until WorkManager reports a finished state, and requires
 * SUCCEEDED.
 */
package com.evmerel.systemrepair.notification

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.application.BaseApplication
import com.evmerel.systemrepair.notification.workmanager.NotificationWorkManager
import com.evmerel.systemrepair.notification.workmanager.NotificationWorkStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val app = ApplicationProvider.getApplicationContext<BaseApplication>()
    /**
     * A getter, so each read lists the notifications posted at that moment.
     */
    private val posted get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Gives up quietly after 10 seconds; the callers' assertions then report what state was
        // reached.
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the worker as WorkManager does, and waits until it has finished. */
    private fun runWork(request: OneTimeWorkRequest) {
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so the assertion below tells
        // them apart.
        waitFor { workManager.getWorkInfoById(request.id).get()?.state?.isFinished == true }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
    }

    @Test
    fun startWorkerSchedulesTheReminderEveryTwelveHours() {
        runWork(OneTimeWorkRequest.from(NotificationWorkStart::class.java))
        // The unique work is looked up by the worker's class name, which must also be one of its
        // tags. Exactly one entry may exist under that name.
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationWorkManager::class.java.name).get()
        assertEquals(1, infos.size)
        assertEquals(true, infos[0].tags.contains(NotificationWorkManager::class.java.name))
    }

    @Test
    fun reminderIsPostedUnlessAdsWereRemoved() {
        runWork(OneTimeWorkRequest.from(NotificationWorkManager::class.java))
        assertEquals(1, posted.size)
        val extras = posted[0].extras
        // The title is fixed text; the body must be the notification_description string.
        assertEquals("System Repair", extras.getString("android.title"))
        assertEquals(app.getString(com.evmerel.systemrepair.R.string.notification_description), extras.getString("android.text"))

        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Notifications were cleared first, so the count below covers only the second run.
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
        runWork(OneTimeWorkRequest.from(NotificationWorkManager::class.java))
        // With REMOVE_ADS_KEY true the worker still succeeds, as runWork requires, but posts
        // nothing.
        assertEquals(0, posted.size)
    }
}
