package com.evmerel.systemrepair.activities

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays the phone's part for the start screens: runs the main looper with its clock, and draws
 * the activity's window as the display would (Robolectric draws nothing by itself, and the
 * splash's MotionLayout moves on when it is drawn), until [done] holds.
 */
fun hostUntil(activity: Activity, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(16)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val view = activity.window.decorView
        if (view.width > 0 && view.height > 0) {
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        }
    }
}
