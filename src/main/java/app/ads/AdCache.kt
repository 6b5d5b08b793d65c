/*
 * Stores one JSON text in the app's private files directory; save overwrites it and clear deletes
 * it, so at most one response is held, and getCachedData returns it or null. formatSize is a
 * separate helper for showing byte counts.
 */
package app.ads

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Keeps the ad server's response (JSON) in a file of the app, for the demo banner and the exit
 * and demo screens; also formats byte counts for the screens.
 */
object AdCache {

    private const val FILE_NAME = "server_ad_data.json"

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    fun save(context: Context, json: String) {
        file(context).writeText(json)
    }

    fun clear(context: Context) {
        file(context).delete()
    }

    /** The kept response, or null when none is kept. */
    fun getCachedData(context: Context): String? {
        val f = file(context)
        return if (f.exists()) f.readText() else null
    }

    /** A byte count as text in B, KB, MB or GB (1024 steps), e.g. 1536 gives "1.50 KB". */
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        // The loop stops at TB, so 2^50 bytes gives "1024.00 TB" rather than a larger unit.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit])
    }
}
