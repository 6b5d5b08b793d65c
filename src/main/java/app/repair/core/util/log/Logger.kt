/*
 * A thin wrapper over Log.d: every message goes out at debug priority under the caller's tag.
 */
package app.repair.core.util.log

import android.util.Log

/**
 * Debug log lines of the cleaning screens.
 */
object Logger {

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
