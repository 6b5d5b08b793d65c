/*
 * start keeps the current activity in a loop. On each pass it hosts the activity until it starts
 * another one or fifteen seconds pass, saves the screen with save, and builds the next activity
 * from the started intent. The loop stops at the first screen that starts nothing. The stub server
 * runs for the whole walk and is stopped at the end.
 */
package com.evmerel.systemrepair.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.evmerel.systemrepair.application.BaseApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -B test -Pstart`), not a test: the test run leaves it out.
 * It starts the server replacement, starts SplashActivity under Robolectric as a phone would for
 * an install from outside the Play Store (network on, the connectivity broadcast delivered),
 * follows the app to the screen it lands on, prints each activity it reaches and saves a PNG of
 * each screen to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = startStubServer()
        val out = File("target/screens").apply { mkdirs() }
        val app = ApplicationProvider.getApplicationContext<BaseApplication>()
        // Sticky, so the splash still receives it when it registers its receiver during setup.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            println("reached: ${activity.javaClass.name}")
            var next: Intent? = null
            // Each screen gets 15 seconds to move on. hostUntil's own 20-second limit is not
            // reached, because the condition turns true at this deadline.
            val end = System.currentTimeMillis() + 15_000
            // runCatching keeps an exception from the hosted screen from ending the walk. The
            // screen is still saved, and the loop goes on with whatever next holds.
            runCatching { hostUntil(activity) { next = shadowOf(activity).nextStartedActivity; next != null || System.currentTimeMillis() > end } }
            save(activity, File(out, "${activity.javaClass.simpleName}.png"))
            // No started activity means this screen is where the app lands, which ends the loop.
            val component = next?.component ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(component.className) as Class<Activity>
            // The started intent is passed on, so the next screen gets the same extras and data
            // the app gave it.
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        println("landed on ${activity.javaClass.name}; screens in ${out.absolutePath}")
        server.stop()
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        // A window that is not laid out yet has zero size, and createBitmap throws on zero
        // dimensions. coerceAtLeast(1) makes that case a 1x1 picture instead.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG ignores the quality of 100 because it is lossless. use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
