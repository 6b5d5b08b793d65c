/*
 * Turns each message posted by ScanThread into a styled TextView reading "Fixing : <label>" and
 * inserts it at the top of the activity's result list. It only reads the label stored under the
 * name_software key.
 */
package com.evmerel.systemrepair.activities

import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Message
import android.widget.TextView
import com.evmerel.systemrepair.R

class LogHandler(private val activity: SystemRepairActivity) : Handler() {

    override fun handleMessage(message: Message) {
        val name = message.data.getString(activity.getString(R.string.name_software))
        val tv = TextView(activity)
        val typeface = Typeface.createFromAsset(activity.assets, "regular.ttf")
        tv.typeface = typeface
        tv.setTextColor(Color.parseColor("#202934"))
        tv.text = "Fixing : $name"
        // Index 0 puts the newest entry first. The !! throws if init has not yet assigned
        // llScanResult.
        activity.llScanResult!!.addView(tv, 0)
    }
}
