/*
 * Turns a byte count into whole kilobytes, dropping any remainder.
 */
package shared.app.core.utils.helpers

import kotlin.math.floor

object SizeUtils {

    /** A byte count in whole kilobytes, e.g. 1536.0 gives 1.0. */
    fun convertSize(bytes: Double): Double = floor(bytes / 1024)
}
