/*
 * Inflates each screen layout that holds a Lottie view, lays it out at a fixed width and draws
 * every animation view into a bitmap. Each animation must paint the green done colour or the amber
 * running colour at its centre, in place of a real animation. The total count ensures that no
 * animation view is added or lost unnoticed.
 */
package com.evmerel.systemrepair.activities

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import com.airbnb.lottie.LottieAnimationView
import com.evmerel.systemrepair.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnimationPlaceholderTest {

    /**
     * Walks the view tree depth first and collects every Lottie view, nested ones included.
     */
    private fun lottieViews(view: View): List<LottieAnimationView> = when (view) {
        is LottieAnimationView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lottieViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Each animation's place shows a shape: amber while a step runs, green once it is done. */
    @Test
    fun everyAnimationShowsARunningOrDoneShape() {
        // The app theme is applied so that layouts using theme attributes inflate.
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext<Application>(), R.style.AppTheme)
        // Only these ids are expected in the done colour; every other animation view is expected
        // in amber.
        val done = setOf(R.id.lavRocket, R.id.lavRocketSmall, R.id.lavBatterySaverDone)
        val layouts = listOf(R.layout.activity_splash, R.layout.activity_phone_optimize, R.layout.activity_cache_cleaner,
            R.layout.layout_app_optimize_animation, R.layout.activity_system_repair, R.layout.activity_junk_cleaner,
            R.layout.activity_battery_saver)
        val seen = layouts.flatMap { layout ->
            val root = LayoutInflater.from(context).inflate(layout, null)
            // Forced visible so that each view measures to a real size, because a view left GONE
            // would give createBitmap a zero width, which it rejects.
            val views = lottieViews(root).onEach { it.visibility = View.VISIBLE }
            // Exactly 1080 pixels wide and up to 1920 high, so every layout is checked at the same
            // width.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            views.map { view ->
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val expected = if (view.id in done) context.getColor(R.color.screens1_done) else 0xFFFFA000.toInt()
                // The centre pixel is compared, and the assertion message is the view's resource
                // name, so a failure names the view.
                assertEquals(context.resources.getResourceEntryName(view.id), expected, bitmap.getPixel(view.width / 2, view.height / 2))
                view.id
            }
        }
        // 18 animation views across the seven layouts.
        assertEquals(18, seen.size)
    }
}
