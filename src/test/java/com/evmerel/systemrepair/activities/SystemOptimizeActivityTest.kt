/*
 * Checks the tiles of SystemOptimizeActivity: a tap opens the tile's screen, or first asks for
 * what that screen needs and opens it once granted. The tests stand in for the user and the
 * system. They click dialog buttons, call onRequestPermissionsResult, set app-op modes in the
 * shadow AppOpsManager and deliver activity results. Opened screens are read from the shadow's
 * started-activity queue, and each read removes one entry.
 */
package com.evmerel.systemrepair.activities

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AppOpsManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Process
import android.provider.Settings
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.common.module.storage.AppPref
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.application.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SystemOptimizeActivityTest {

    private val app = ApplicationProvider.getApplicationContext<BaseApplication>()
    /**
     * The two storage permissions, in the order the result arrays below follow.
     */
    private val storage = arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    /**
     * JUnit builds a new test instance for every test, so each test gets its own freshly set-up
     * activity.
     */
    private val screen = Robolectric.buildActivity(SystemOptimizeActivity::class.java).setup().get()

    private fun tap(id: Int) = screen.findViewById<View>(id).performClick()
    private fun opened() = shadowOf(screen).nextStartedActivity
    /**
     * Null when the screen has started nothing since the last read.
     */
    private fun openedScreen() = opened()?.component?.className
    /**
     * Sets the mode of an app op for this app's uid and package. This is how a special permission
     * is made to look granted or refused to the screen.
     */
    private fun allow(op: String, mode: Int) =
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, Process.myUid(), app.packageName, mode)
    /**
     * The request code of the latest runtime permission request the screen made.
     */
    private fun requestedCode() = shadowOf(screen).lastRequestedPermission.requestCode

    @Test
    fun repairAndOptimizeTilesOpenTheirScreensAndJunkAndCacheAreHiddenOnSdk30Up() {
        tap(R.id.clRepairSystem)
        assertEquals(SystemRepairActivity::class.java.name, openedScreen())
        tap(R.id.clPhoneOptimize)
        assertEquals(PhoneOptimizeActivity::class.java.name, openedScreen())
        // Both cleaner tiles must be GONE after setup. performClick still works on GONE views, and
        // the junk and cache tests below rely on that.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.clJunkCleaner).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.clCacheCleaner).visibility)
    }

    @Test
    fun batterySaverAsksForWriteSettingsFirst() {
        // With MODE_ERRORED for write settings, the tap must show the explanation dialog instead
        // of opening the battery screen.
        allow(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ERRORED)
        tap(R.id.clBatterySaver)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        // Allow starts the write-settings page for a result. Its data is "package:" plus this
        // app's package.
        val settings = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.action)
        assertEquals("package:" + app.packageName, settings.intent.dataString)

        allow(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ALLOWED)
        // Once the op is allowed, returning from settings makes the screen go on to
        // BatterySaverActivity. The shadow matches the result to its request by this same intent.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals(BatterySaverActivity::class.java.name, openedScreen())
    }

    @Test
    fun junkCleanerOpensOnceStorageIsGrantedAndExplainsARefusal() {
        tap(R.id.clJunkCleaner)
        // The junk tile asks for storage with code 14, the code its result handler must be called
        // with below.
        assertEquals(14, requestedCode())
        // One of the two permissions refused: the screen shows the storage_permission_message
        // dialog instead of opening the cleaner.
        screen.onRequestPermissionsResult(14, storage, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(app.getString(R.string.storage_permission_message),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // This time both the permission state and the result array say granted.
        shadowOf(app).grantPermissions(*storage)
        screen.onRequestPermissionsResult(14, storage, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(JunkCleanerActivity::class.java.name, openedScreen())
    }

    @Test
    fun cacheCleanerAsksStorageThenUsageAccessEverySecondTime() {
        tap(R.id.clCacheCleaner)
        // On first use the cache tile asks for storage with code 15. Once that is granted it opens
        // CacheCleanerActivity and writes IS_FIRST_TIME_CLEAN_CACHE as true.
        assertEquals(15, requestedCode())
        shadowOf(app).grantPermissions(*storage)
        screen.onRequestPermissionsResult(15, storage, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(CacheCleanerActivity::class.java.name, openedScreen())
        assertEquals(true, AppPref.getInstance().getValue("IS_FIRST_TIME_CLEAN_CACHE", false))

        // Second tap: storage is still granted but usage access is ignored, so the screen shows
        // its usage dialog instead.
        allow(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED)
        tap(R.id.clCacheCleaner)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        // OK on that dialog opens usage-access settings for a result with request code 13.
        val usage = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.action)
        assertEquals(13, usage.requestCode)
        allow(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED)
        // With usage access allowed, the returned result opens the cleaner again, and the flag
        // flips back to false.
        shadowOf(screen).receiveResult(usage.intent, Activity.RESULT_OK, null)
        assertEquals(CacheCleanerActivity::class.java.name, openedScreen())
        assertEquals(false, AppPref.getInstance().getValue("IS_FIRST_TIME_CLEAN_CACHE", true))
    }
}
