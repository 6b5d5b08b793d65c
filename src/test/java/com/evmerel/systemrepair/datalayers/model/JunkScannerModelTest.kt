/*
 * Checks the three size-range comparators of JunkScannerModel. Files inside the range must come
 * first, largest first, and the rest after them, smallest first. Every pair must also compare
 * antisymmetrically.
 */
package com.evmerel.systemrepair.datalayers.model

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class JunkScannerModelTest {

    private val mib = 1024L * 1024

    @Test
    fun rangeSortsPutTheRangeFirstLargestFirstThenTheRestSmallestFirst() {
        val sorts = mapOf(
            JunkScannerModel.sortBySize50100 to listOf(100, 60, 50, 1, 20, 120),
            JunkScannerModel.sortBySize2050 to listOf(50, 30, 20, 1, 10, 120),
            JunkScannerModel.sortBySize1020 to listOf(20, 15, 10, 1, 5, 120)
        )
        for ((sort, expected) in sorts) {
            // The fixed seed gives the same shuffle on every run. Sizes are whole MiB, so 60
            // becomes 60 * 1048576 bytes.
            val files = expected.shuffled(java.util.Random(7)).map { JunkScannerModel(File("f$it"), it * mib, false) }
            for (a in files) for (b in files) {
                // compare(a, b) and compare(b, a) must have opposite signs, or both be 0.
                assertEquals(Integer.signum(sort.compare(a, b)), -Integer.signum(sort.compare(b, a)))
            }
            // For sortBySize50100, 100, 60 and 50 lie in the range and come first, largest down.
            // Then 1, 20 and 120 follow, smallest up.
            assertEquals(expected, files.sortedWith(sort).map { (it.filesize / mib).toInt() })
        }
    }
}
