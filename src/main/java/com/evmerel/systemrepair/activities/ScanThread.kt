/*
 * Walks every installed package on a background thread, setting the activity's three progress
 * totals first. For each package it calls onScanStep and posts a message with the app label and
 * package name to the activity's handler, pausing between packages.
 */
package com.evmerel.systemrepair.activities

import android.os.Bundle
import android.os.Message
import com.evmerel.systemrepair.R

class ScanThread(private val activity: SystemRepairActivity) : Thread() {

    override fun run() {
        val installedPackages = activity.packageManager.getInstalledPackages(0)
        // All three totals are the package count minus one, so 40 packages give 39 as the target
        // for each counter in the repair loop.
        activity.scanTotal = installedPackages.size - 1
        activity.fixTotal = installedPackages.size - 1
        activity.remedyTotal = installedPackages.size - 1
        var index = 0
        for (packageInfo in installedPackages) {
            val installedPackagesName = packageInfo.applicationInfo.loadLabel(activity.packageManager).toString()
            val packageName = packageInfo.applicationInfo.packageName
            // Integer halving makes i equal size only when index is 2·size. With 41 packages,
            // index 40 gives 20 == 20 and passes 0. With 40 packages no index reaches 40, so every
            // step passes -1.
            val i = index / 2
            val size = installedPackages.size / 2
            if (i == size) {
                activity.onScanStep(0)
            } else {
                activity.onScanStep(-1)
            }
            index++
            val message = Message.obtain()
            // LogHandler does not read what.
            if (activity.scanCount == installedPackages.size) {
                message.what = 0
            } else {
                message.what = 1
            }
            val bundle = Bundle()
            bundle.putString(activity.getString(R.string.name_software), installedPackagesName)
            bundle.putString(activity.getString(R.string.name_package), packageName)
            message.data = bundle
            activity.handler.sendMessage(message)
            try {
                // The 300 ms pause spaces out the posted log lines.
                sleep(300)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
