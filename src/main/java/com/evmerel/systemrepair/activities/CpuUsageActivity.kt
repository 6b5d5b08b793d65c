/*
 * A BaseActivity screen that reads the core count and each core's frequency from sysfs and shows
 * them as text. refreshRunnable runs on the main looper and posts itself again every second.
 * onResume starts that loop and onPause removes it, so reading stops while the screen is hidden.
 * Ads load in onCreate and again in onComplete, and leaving by the toolbar icon or the back key
 * shows the interstitial.
 */
package com.evmerel.systemrepair.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.ads.loadInterstitialAd
import app.ads.showBannerAd
import app.ads.showInterstitialAd
import app.interfaces.ActivityCallback
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.R.id as ViewIds
import java.io.File

/**
 * Shows the number of CPU cores and each core's current frequency, read again every second while
 * the screen is in front.
 */
class CpuUsageActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    /**
     * Every path showCpuInfo reads is taken relative to this folder.
     */
    internal var cpuDir = File("/sys/devices/system/cpu")

    private val handler = Handler(Looper.getMainLooper())

    private val refreshRunnable = object : Runnable {
        override fun run() {
            showCpuInfo()
            // Posting the same runnable again keeps the loop alive; removeCallbacks in onPause
            // ends it.
            handler.postDelayed(this, 1000L)
        }
    }

    override val layoutResId: Int?
        get() = R.layout.activity_cpu_usage

    override val activityCallback: ActivityCallback?
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        // Padding by the status bar height puts the toolbar's content below the status bar.
        findViewById<Toolbar>(ViewIds.tbMain)?.setPadding(0, statusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setImageResource(R.drawable.ic_back)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.screens2_cpu_monitoring)
        configureAds()
    }

    override fun onResume() {
        super.onResume()
        // The first read happens at once, then one each second.
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)
    }

    private fun showCpuInfo() {
        // The cores are the folders cpu0, cpu1, ... whether they are online or not.
        val cores = cpuDir.listFiles { file -> file.name.matches(Regex("cpu[0-9]+")) }?.size
            ?: Runtime.getRuntime().availableProcessors()
        findViewById<AppCompatTextView>(ViewIds.tvCpuCores)?.text = getString(R.string.screens2_cpu_cores, cores)
        // scaling_cur_freq holds kHz; without a readable file (an offline core, or no cpufreq) the
        // frequency is not available.
        findViewById<AppCompatTextView>(ViewIds.tvCpuFrequencies)?.text = (0 until cores).joinToString("\n") { core ->
            val khz = try {
                // Any failure, whether a missing file, a refused read or text that isn't a number,
                // becomes null.
                File(cpuDir, "cpu$core/cpufreq/scaling_cur_freq").readText().trim().toLong()
            } catch (e: Exception) {
                null
            }
            // Division by 1000 truncates to whole MHz: a file holding 1804800 kHz is shown as
            // 1804.
            if (khz == null) getString(R.string.screens2_core_no_frequency, core)
            else getString(R.string.screens2_core_frequency, core, khz / 1000)
        }
    }

    private fun configureAds() {
        loadInterstitialAd()
        showBannerAd(findViewById<RelativeLayout>(ViewIds.rlAds))
    }

    override fun onClick(v: View?) {
        // The toolbar icon goes through onBackPressed, so it shows the interstitial just as the
        // back key does.
        if (v?.id == R.id.ivEnd) onBackPressed()
    }

    override fun onComplete() {
        configureAds()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The interstitial is asked for after the base class has begun leaving the screen.
        showInterstitialAd()
    }
}
