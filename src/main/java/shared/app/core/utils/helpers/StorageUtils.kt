/*
 * Reads a volume's total and app-usable sizes from StatFs, in bytes, as Doubles.
 */
package shared.app.core.utils.helpers

import android.os.StatFs

/**
 * Sizes of the storage volume that holds a path.
 */
object StorageUtils {

    /** The total size of the volume in bytes. */
    fun getTotalStorage(path: String): Double {
        val stat = StatFs(path)
        // The block count becomes a Double before multiplying; for example, 1000 blocks of 4096
        // bytes give 4096000.0.
        return stat.blockCountLong.toDouble() * stat.blockSizeLong
    }

    /** The free size of the volume in bytes (what apps may use). */
    fun getFreeStorage(path: String): Double {
        val stat = StatFs(path)
        // Available blocks leave out the space reserved from ordinary apps, so this can be below
        // the raw free space.
        return stat.availableBlocksLong.toDouble() * stat.blockSizeLong
    }
}
