/*
 * Stateless helpers that answer yes/no questions about the device and this app, and that send the
 * user to system screens: the app's settings page, its store page, the share sheet and
 * notifications. Each method works only from the Context or Activity passed in and keeps nothing
 * between calls. storeUrl builds the one store address that both rateApp's fallback and shareApp
 * use. getTimeDifference measures the wait until the daily reminder hour.
 */
package app.ads

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.evmerel.systemrepair.R
import java.io.File
import java.util.Calendar

object NetworkUtils {

    private const val PLAY_STORE_PACKAGE = "com.android.vending"
    /**
     * Fully qualified class of the app's accessibility service; isAccessibilityServiceEnabled
     * pairs it with the app's package name to form the ComponentName it looks for.
     */
    private const val ACCESSIBILITY_SERVICE_CLASS =
        "com.evmerel.systemrepair.service.SystemRepairAccessibilityService"

    /** The hour of the day at which the daily reminder notification starts. */
    private const val REMINDER_HOUR = 10

    /** True when a network connection is up. */
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, and that counts as offline.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** True when the given service of this app is running. */
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches on class name only; Int.MAX_VALUE asks for every running service the system will
        // report.
        return am.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    /** True when the user has turned on the app's accessibility service in Settings. */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val wanted = ComponentName(context.packageName, ACCESSIBILITY_SERVICE_CLASS)
        // The setting is null when no accessibility service has ever been enabled, which counts as
        // not enabled.
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // The setting is a colon-separated list of flattened component names. unflattenFromString
        // also reads the short ".Class" form, so equal components match however they were written,
        // and an entry that doesn't parse gives null and matches nothing.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == wanted }
    }

    /** Opens the app's page in the system settings; the result comes back with requestCode. */
    fun openAppSettings(activity: Activity, requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", activity.packageName, null)
        // The result arrives in the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode)
    }

    /** True when the app was installed by the Play Store. */
    @Suppress("DEPRECATION")
    fun isFromPlayStore(context: Context): Boolean =
        context.packageManager.getInstallerPackageName(context.packageName) == PLAY_STORE_PACKAGE

    /** Opens the app's page in the Play Store app, or on the web without it. */
    fun rateApp(context: Context) {
        val pkg = context.packageName
        try {
            // NEW_TASK lets a non-activity Context start it. Without a store app nothing handles
            // the market: scheme and startActivity throws, so the web page is tried instead; if
            // that also throws, nothing happens.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl(pkg)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (ignored: Exception) {
            }
        }
    }

    /** Shares the message and the app's store address through the system's share sheet. */
    fun shareApp(context: Context, message: String) {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        // The shared text is the message, a newline, then the store address, so "Try it" becomes
        // two lines.
        send.putExtra(Intent.EXTRA_TEXT, message + "\n" + storeUrl(context.packageName))
        val chooser = Intent.createChooser(send, context.getString(R.string.share_via))
        // The flag goes on the chooser because that is the intent actually started, so a
        // non-activity Context works.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /** The size in bytes of the installed package's APK; throws NameNotFoundException. */
    fun getAppSize(context: Context, packageName: String): Long {
        val info = context.packageManager.getApplicationInfo(packageName, 0)
        // Only the file at sourceDir is measured. A null sourceDir gives 0, and File.length also
        // gives 0 for a file that is missing.
        return File(info.sourceDir ?: return 0L).length()
    }

    /** The intent that starts the app as its launcher icon does. */
    fun getLaunchIntent(context: Context): Intent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** Minutes from now until the next reminder time of day (REMINDER_HOUR:00). */
    fun getTimeDifference(): Long {
        val now = Calendar.getInstance()
        val next = Calendar.getInstance()
        next.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR)
        next.set(Calendar.MINUTE, 0)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MILLISECOND, 0)
        // after is strict, so exactly 10:00:00.000 rolls over to the next day. Example: at 09:30
        // the target is today's 10:00, 30 minutes away; at 15:00 it is tomorrow's 10:00, 1140
        // minutes away.
        if (!next.after(now)) next.add(Calendar.DAY_OF_MONTH, 1)
        // Integer division drops partial minutes: at 09:59:30 the gap is 30000 ms, which gives 0.
        return (next.timeInMillis - now.timeInMillis) / 60_000L
    }

    /** Posts a notification in the given channel (made here when missing) that opens intent. */
    fun showNotification(
        context: Context,
        channelId: String,
        notificationId: Int,
        title: String,
        message: String,
        intent: Intent?
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8 on. An existing channel is left untouched, so the
        // name and importance below apply only when the channel is first made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel(channelId) == null
        ) {
            manager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
        if (intent != null) {
            // notificationId doubles as the PendingIntent request code, so each id keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT swaps in the new intent's extras when one already
            // exists for that id, and FLAG_IMMUTABLE keeps the intent from being changed by
            // whoever fires it.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        // Posting again with the same id replaces the earlier notification.
        manager.notify(notificationId, builder.build())
    }

    /**
     * Web address of the app's store page, used by rateApp's fallback and by shareApp.
     */
    private fun storeUrl(pkg: String) = "https://play.google.com/store/apps/details?id=$pkg"
}
