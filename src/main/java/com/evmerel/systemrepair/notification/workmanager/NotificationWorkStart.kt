/*
 * Worker that schedules NotificationWorkManager to run every 12 hours while a network connection
 * is available, and then reports success.
 */
package com.evmerel.systemrepair.notification.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NotificationWorkStart(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {

        // Periodic runs wait until the device has a network connection.
        val periodicNotificationConfig = Constraints.Builder().run {
            setRequiredNetworkType(NetworkType.CONNECTED)
            build()
        }
        val periodicWorkRequest =
            PeriodicWorkRequest.Builder(NotificationWorkManager::class.java, 12, TimeUnit.HOURS)
                .addTag(NotificationWorkManager::class.java.name)
                .setConstraints(periodicNotificationConfig)
                .build()
        val workManager = WorkManager.getInstance(applicationContext)
        // Unique work named after the worker class, with KEEP, means that running this again
        // leaves any existing schedule in place instead of resetting its 12-hour timer or adding a
        // second schedule.
        workManager.enqueueUniquePeriodicWork(
            NotificationWorkManager::class.java.name,
            ExistingPeriodicWorkPolicy.KEEP,
            periodicWorkRequest
        )

        return Result.success()
    }
}
