/*
 * Installs two packages whose sourceDir files have known sizes, and grants the overlay and
 * accessibility settings. The test waits for PhoneOptimizeActivity to scan and then exercises the
 * run. The run opens app-details settings for each checked app in turn. The accessibility service
 * is driven by hand with fake windows: it clicks "Force stop", then the dialog's "OK", then goes
 * back. A forceStop broadcast moves the run to the next app. The tests also cover the checkbox
 * totals and stopping from the overlay.
 */
package com.evmerel.systemrepair.activities

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.ads.AdCache
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.service.SystemRepairAccessibilityService
import com.evmerel.systemrepair.utils.view.AppOptimizeAnimationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhoneOptimizeActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Two running apps whose APKs are 2 KB and 1 MB. */
    @Before
    fun installTwoApps() {
        // The sizes are 2048 and 1,048,576 bytes. Totals come from the lengths of these APK files.
        for ((pkg, size) in listOf("com.example.one" to 2048, "com.example.two" to 1024 * 1024)) {
            val apk = File(app.cacheDir, "$pkg.apk").apply { writeBytes(ByteArray(size)) }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
            })
        }
        ShadowSettings.setCanDrawOverlays(true)
        // The "package/class" entry enables this app's accessibility service, so the run goes on
        // to open settings.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${SystemRepairAccessibilityService::class.java.name}")
    }

    /**
     * Moves the fake clock ms milliseconds and runs the tasks that fall due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits (bounded) for the background app scan and the 5 s scan view until the list shows. */
    private fun scanned(): PhoneOptimizeActivity {
        val a = Robolectric.buildActivity(PhoneOptimizeActivity::class.java).setup().get()
        // Each round moves the clock 1 s, so the 5 s scan view takes at least five rounds. There
        // are at most 200 rounds with 20 ms real sleeps.
        for (i in 0 until 200) {
            idle(1000)
            if (a.findViewById<View>(R.id.clAppView).visibility == View.VISIBLE) return a
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun total(a: PhoneOptimizeActivity) = a.findViewById<TextView>(R.id.tvTotalApp).text.toString()

    private fun openedPackage(a: PhoneOptimizeActivity): String? {
        val intent = shadowOf(a).nextStartedActivity ?: return null
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // For "package:com.example.one", the scheme-specific part is "com.example.one".
        return intent.data?.schemeSpecificPart
    }

    /**
     * The service finds buttons by their text, so each fake node only needs its text and clickable
     * set.
     */
    private fun node(text: String) = AccessibilityNodeInfo.obtain().apply { this.text = text; isClickable = true }

    private fun window(vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().also { w -> children.forEach { shadowOf(w).addChild(it) } }

    @Test
    fun runForceStopsEachCheckedAppInSettingsAndEndsOnTheDoneView() {
        val a = scanned()
        a.findViewById<View>(R.id.tvPhoneOptimize).performClick()
        val service = Robolectric.setupService(SystemRepairAccessibilityService::class.java)

        for (pkg in listOf("com.example.one", "com.example.two")) {
            // 600 ms lets the run open the next app's settings page.
            idle(600)
            assertEquals(pkg, openedPackage(a))
            val forceStop = node("Force stop")
            // The first window holds the Force stop button, and the window-state event makes the
            // service click it.
            shadowOf(service).setRootInActiveWindow(window(forceStop))
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
            // An app label that starts with "OK" is not the dialog's button
            val header = node("Okta Verify")
            val ok = node("OK")
            // The second window stands in for the confirm dialog. Only the node whose whole text
            // is "OK" gets clicked, not the header that merely starts with "OK".
            shadowOf(service).setRootInActiveWindow(window(header, ok))
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
            assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(forceStop).performedActions)
            assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).performedActions)
            assertTrue(shadowOf(header).performedActions.isEmpty())
        }
        // One BACK per app, so two apps give two.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_BACK),
            shadowOf(service).globalActionsPerformed)

        idle(2000)
        // After the last app nothing more opens, and the done view replaces the list.
        assertNull(openedPackage(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.clAppView).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvOptimizeDone).visibility)
    }

    @Test
    fun aSecondRunOpensEachCheckedAppOnce() {
        val a = scanned()
        // The broadcast is limited to this app's receivers. Each one moves the run to the next
        // checked app, and the third slot is null once the list is used up.
        val forceStopped = Intent("SystemRepairForAndroid.forceStop").setPackage(app.packageName)
        fun run(): List<String?> {
            a.findViewById<View>(R.id.tvPhoneOptimize).performClick()
            return List(3) { openedPackage(a).also { app.sendBroadcast(forceStopped); idle(2000) } }
        }
        assertEquals(listOf("com.example.one", "com.example.two", null), run())
        // A second run starts again from the first app and opens each app once more.
        assertEquals(listOf("com.example.one", "com.example.two", null), run())
    }

    @Test
    fun selectAllAndSingleBoxesSetTheTotalSize() {
        val a = scanned()
        val selectAll = a.findViewById<CheckBox>(R.id.cbSelectedJunk)
        assertTrue(selectAll.isChecked)
        // Everything starts checked: 2048 + 1,048,576 = 1,050,624 bytes.
        assertEquals(AdCache.formatSize(2048 + 1024 * 1024), total(a))

        val rv = a.findViewById<RecyclerView>(R.id.rvApp)
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        // Unchecking row 0, the 2 KB app, clears select-all and leaves 1,048,576.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.cbSelectedJunk).performClick()
        assertEquals(false, selectAll.isChecked)
        assertEquals(AdCache.formatSize(1024 * 1024), total(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvPhoneOptimize).visibility)

        selectAll.performClick()
        assertEquals(AdCache.formatSize(2048 + 1024 * 1024), total(a))
        selectAll.performClick()
        // Unchecking all gives 0 and hides the optimize button.
        assertEquals(AdCache.formatSize(0), total(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvPhoneOptimize).visibility)
    }

    @Test
    fun overlayStopControlEndsTheRun() {
        val a = scanned()
        a.findViewById<View>(R.id.tvPhoneOptimize).performClick()
        assertEquals("com.example.one", openedPackage(a))
        // The overlay is found among the views the window manager shadow holds, and exactly one
        // AppOptimizeAnimationView must be present.
        val windows: ShadowWindowManagerImpl = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))
        val overlay = windows.views.filterIsInstance<AppOptimizeAnimationView>().single()

        overlay.findViewById<View>(R.id.tvStopClean).performClick()
        // Stop sends the stop broadcast, finishes the activity and removes the overlay.
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "SystemRepairForAndroid.services.OverlayServiceForForceStop.stop" })
        assertTrue(a.isFinishing)
        assertTrue(windows.views.none { it is AppOptimizeAnimationView })

        // The first app's late broadcast opens no further app
        app.sendBroadcast(Intent("SystemRepairForAndroid.forceStop").setPackage(app.packageName))
        // After stopping, a late forceStop broadcast opens no further settings page.
        idle(1000)
        assertNull(openedPackage(a))
    }
}
