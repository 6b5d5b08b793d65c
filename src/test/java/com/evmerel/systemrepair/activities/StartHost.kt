/*
 * Shared helpers for the Robolectric activity tests. hostUntil stands in for the device's frame
 * loop, and startStubServer brings up the local server and publishes its URL through a system
 * property. StubServerTest gives a test class one server for all its tests, reachable through
 * server.
 */
package com.evmerel.systemrepair.activities

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

/**
 * Plays the phone's part for the start screens: runs the main looper with its clock, and draws
 * the activity's window as the display would (Robolectric draws nothing by itself, and the
 * splash's MotionLayout moves on when it is drawn), until [done] holds.
 */
fun hostUntil(activity: Activity, done: () -> Boolean) {
    // The limit is 20 seconds of wall-clock time, not looper time. check throws
    // IllegalStateException("timed out") once it has passed.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short real sleep lets the app's background threads post their results before the
        // looper runs.
        Thread.sleep(16)
        // Each pass moves the looper clock 50 ms while about 16 ms of real time pass, so timed
        // work in the app runs faster than on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val view = activity.window.decorView
        // Before layout the decor view has no size and createBitmap would throw, so drawing waits
        // until it has one.
        if (view.width > 0 && view.height > 0) {
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        }
    }
}

/** Starts the server replacement on a free port of this machine and points the app at it. */
fun startStubServer(data: Path = Paths.get("stubs/server/data")): StubServer =
    StubServer.start(0, data).also { System.setProperty("systemrepair.server.url", it.url()) }

/** A test class that runs against the server replacement, started once for the whole class. */
abstract class StubServerTest {
    companion object {
        /**
         * Set by startServer before any test of the subclass runs. Reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = startStubServer()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }
}
