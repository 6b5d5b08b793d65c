/*
 * Turns PackageManager's installed-application list into AppDetails, either unfiltered or narrowed
 * to the user apps a force stop could still affect. Each call queries PackageManager again and
 * loads every icon, so nothing is cached and each list reflects the moment of the call.
 */
package app.repair.core.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.evmerel.systemrepair.datalayers.model.AppDetails

/**
 * Lists the installed apps from PackageManager as AppDetails with label, package name and icon.
 */
class AppListManager(private val context: Context) {

    /**
     * Every installed app, system apps and this app included.
     */
    val allAppsIncludingSystem: ArrayList<AppDetails>
        get() {
            val pm = context.packageManager
            val apps = ArrayList<AppDetails>()
            for (info in pm.getInstalledApplications(0)) {
                apps.add(toAppDetails(pm, info))
            }
            return apps
        }

    /**
     * The installed apps that a force stop would affect: neither this app, nor a system app, nor
     * an app that is already stopped.
     */
    fun getForceStopApps(): ArrayList<AppDetails> {
        val pm = context.packageManager
        val apps = ArrayList<AppDetails>()
        for (info in pm.getInstalledApplications(0)) {
            if (info.packageName == context.packageName) continue
            // FLAG_SYSTEM marks apps on the system image, and updated system apps keep it, so both
            // kinds are skipped.
            if (info.flags and ApplicationInfo.FLAG_SYSTEM != 0) continue
            // FLAG_STOPPED is set on apps already in the stopped state, such as newly installed or
            // force-stopped ones, so stopping them again would change nothing.
            if (info.flags and ApplicationInfo.FLAG_STOPPED != 0) continue
            apps.add(toAppDetails(pm, info))
        }
        return apps
    }

    private fun toAppDetails(pm: PackageManager, info: ApplicationInfo): AppDetails =
        AppDetails(pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info), info.packageName)
}
