/*
 * Drives a simulated repair screen. ScanThread lists installed packages, sets the totals and calls
 * onScanStep per package, while LogHandler adds each label to llScanResult on the main thread.
 * onScanStep with -1 queues runRepairLoop on a background executor. That loop randomly bumps the
 * scan, remedy and fix counters and posts each UI change through runOnUiThread. The loop ends when
 * onDestroy sets destroyed or the summed counters reach three times scanTotal, at which point
 * showCompletion swaps in the done layout. Back navigation asks for confirmation only while the
 * repair text is still showing.
 */
package com.evmerel.systemrepair.activities

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.evmerel.systemrepair.R
import app.interfaces.ActivityCallback
import app.ads.loadInterstitialAd
import app.ads.showBannerAd
import app.ads.showInterstitialAd
import app.ads.showSystemRepairSkipDialog

class SystemRepairActivity : BaseActivity(), ActivityCallback,
    View.OnClickListener {

    override val layoutResId get() = R.layout.activity_system_repair
    override val activityCallback get() = this

    /**
     * scanTotal, fixTotal and remedyTotal are written by ScanThread before any counter is
     * advanced. The counters are read and written from ScanThread, the loop thread and the UI
     * thread.
     */
    var scanTotal: Int = 0
    var fixTotal: Int = 0
    private var slideAnim: Animation? = null
    private var done: Boolean = false
    private var destroyed: Boolean = false
    var llScanResult: LinearLayout? = null
        private set
    var scanCount: Int = 0
    var remedyCount: Int = 0
    var fixCount: Int = 0
    var remedyTotal: Int = 0
    /**
     * The handler is created while the activity is constructed, so it binds to the main looper.
     */
    val handler: Handler = LogHandler(this)

    override fun onComplete() {
        loadAds()
    }

    private fun loadAds() {
        loadInterstitialAd()
        showBannerAd(findViewById<RelativeLayout>(R.id.rlAds))
    }

    private fun ignoreClick(view: View?) {
    }

    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvDone)?.setOnClickListener(this)
    }

    private fun startRepairLoop() {
        if (!isFinishing) {
            // AsyncTask.execute uses the serial executor. Each call from onScanStep therefore
            // queues a separate loop that starts only after the previous one returns.
            AsyncTask.execute {
                runRepairLoop(this)
            }
        }
    }

    // Randomly advances one of the three progress counters until all of them reach the total.
    private fun runRepairLoop(activity: SystemRepairActivity) {
        while (true) {
            if (activity.destroyed) {
                return
            }
            activity.runOnUiThread {
                updatePercentage(activity)
            }
            // Math.random()*10/4 lies in [0, 2.5), so the truncated value is 0 or 1 with
            // probability 0.4 each and 2 with probability 0.2.
            val nextInt = (Math.random() * 10.0 / 4.0).toInt()
            if (nextInt != 0) {
                if (nextInt == 1) {
                    if (activity.remedyCount != activity.remedyTotal) {
                        activity.runOnUiThread {
                            incrementRemedy(activity)
                        }
                    } else {
                        activity.runOnUiThread {
                            showDone2(activity)
                        }
                    }
                } else if (nextInt == 2) {
                    if (activity.fixCount != activity.fixTotal) {
                        activity.runOnUiThread {
                            advanceFixProgress(activity)
                        }
                    } else {
                        activity.runOnUiThread {
                            showDone3(activity)
                        }
                    }
                }
            } else if (activity.scanCount != activity.scanTotal) {
                activity.runOnUiThread {
                    incrementScan(activity)
                }
            } else {
                activity.runOnUiThread {
                    showDone1(activity)
                }
            }
            // With scanTotal 39 the loop stops once the three counters sum to 117. Fix steps that
            // add 5, and increments from onScanStep, can push individual counters past their
            // totals.
            if (activity.scanCount + activity.remedyCount + activity.fixCount >= activity.scanTotal * 3) {
                activity.runOnUiThread {
                    showCompletion(activity)
                }
                // This clears the thread's interrupt flag; it does not interrupt anything.
                Thread.interrupted()
                return
            }
            try {
                Thread.sleep(100L)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun updatePercentage(activity: SystemRepairActivity) {
        val totalProgress = activity.fixCount + activity.remedyCount + activity.scanCount
        val maxTotal = activity.scanTotal * 3
        // Integer division truncates, so 58 of 117 shows 49%.
        val percentage = (totalProgress * 100) / maxTotal
        // Overshooting counters can yield values above 100; those are skipped and the text keeps
        // its last value.
        if (percentage <= 100) {
            activity.findViewById<AppCompatTextView>(R.id.tvPercentage)?.let {
                it.text = "$percentage%"
            }
        }
    }

    /**
     * One fix step adds 1, or 5 once both the scan and remedy done icons are visible, so fixing
     * finishes faster after the other two stages.
     */
    private fun advanceFixProgress(activity: SystemRepairActivity) {
        activity.fixCount += 1
        val done1 = activity.findViewById<AppCompatImageView>(R.id.ivDone1)
        if (done1 != null && done1.visibility == View.VISIBLE) {
            val done2 = activity.findViewById<AppCompatImageView>(R.id.ivDone2)
            if (done2 != null && done2.visibility == View.VISIBLE) {
                activity.fixCount += 4
            }
        }
    }

    private fun showDone3(activity: SystemRepairActivity) {
        // This runs every loop tick that picks the fix branch after fixCount reaches fixTotal, so
        // it may repeat harmlessly.
        activity.findViewById<AppCompatImageView>(R.id.ivDone3)!!.visibility = View.VISIBLE
        activity.findViewById<LottieAnimationView>(R.id.lavFixingFilesystem)?.visibility = View.GONE
    }

    private fun incrementRemedy(activity: SystemRepairActivity) {
        activity.remedyCount += 1
    }

    private fun showDone2(activity: SystemRepairActivity) {
        activity.findViewById<AppCompatImageView>(R.id.ivDone2)!!.visibility = View.VISIBLE
        activity.findViewById<LottieAnimationView>(R.id.lavRemedySystem)?.visibility = View.GONE
    }

    private fun incrementScan(activity: SystemRepairActivity) {
        activity.scanCount += 1
    }

    private fun showDone1(activity: SystemRepairActivity) {
        activity.findViewById<AppCompatImageView>(R.id.ivDone1)!!.visibility = View.VISIBLE
        activity.findViewById<LottieAnimationView>(R.id.lavFixingSystem)?.visibility = View.GONE
    }

    private fun showCompletion(activity: SystemRepairActivity) {
        // done is set here but not read elsewhere in this class.
        activity.done = true
        activity.findViewById<ConstraintLayout>(R.id.clSystemRepairAnimation)!!.visibility = View.GONE
        activity.findViewById<ConstraintLayout>(R.id.clSystemRepairDone)!!.visibility = View.VISIBLE
        activity.findViewById<AppCompatTextView>(R.id.tvMessage)!!.visibility = View.GONE
        // Replacing this text with issue_fix is what lets onBackPressed skip the confirmation
        // dialog afterwards.
        activity.findViewById<AppCompatTextView>(R.id.tvBatterySaverText)!!.text =
            activity.getString(R.string.issue_fix)
        activity.findViewById<AppCompatImageView>(R.id.ivDone1)!!.visibility = View.VISIBLE
        activity.findViewById<AppCompatImageView>(R.id.ivDone2)!!.visibility = View.VISIBLE
        activity.findViewById<AppCompatImageView>(R.id.ivDone3)!!.visibility = View.VISIBLE
        activity.findViewById<AppCompatTextView>(R.id.tvDone)?.visibility = View.VISIBLE
    }

    private fun setupToolbar() {
        setupStatusBar()
        findViewById<Toolbar>(R.id.tbMain)?.setPadding(0, statusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setImageResource(R.drawable.ic_back)
    }

    private fun startSpinAnimation() {
        // The end action re-issues the same 2.5 s linear spin, chaining full turns until the
        // activity is finishing.
        val rotationBy = object : Runnable {
            override fun run() {
                if (!this@SystemRepairActivity.isFinishing) {
                    findViewById<AppCompatImageView>(R.id.ivHalfRound).animate()
                        .rotationBy(360.0f).withEndAction(this).setDuration(2500)
                        .setInterpolator(LinearInterpolator()).start()
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.ivHalfRound).animate()
            .rotationBy(360.0f)
            .withEndAction(rotationBy)
            .setDuration(2500)
            .setInterpolator(LinearInterpolator())
            .start()
    }

    private fun init() {
        // llScanResult must be assigned before ScanThread starts, because LogHandler dereferences
        // it with !!.
        this.llScanResult = findViewById(R.id.llScanResult)
        loadAds()
        setupToolbar()
        bindClickListeners()
        startSpinAnimation()
        ScanThread(this).start()
        // The slide-in is loaded after the scan thread starts and is stretched to one second.
        this.slideAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top)
        this.slideAnim?.duration = 1000L
        findViewById<ConstraintLayout>(R.id.clBottomView)?.startAnimation(this.slideAnim)
    }

    /**
     * A result of -1 only queues another repair loop. Otherwise the same 0/1/2 draw as the loop
     * bumps scanCount, remedyCount or fixCount.
     */
    fun onScanStep(result: Int) {
        val nextInt = (Math.random() * 10.0 / 4.0).toInt()
        if (result == -1) {
            startRepairLoop()
        } else if (nextInt != 0) {
            if (nextInt != 1) {
                if (nextInt == 2) {
                    this.fixCount += 1
                }
            } else {
                this.remedyCount += 1
            }
        } else {
            this.scanCount += 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is polled by runRepairLoop at the top of each iteration, so a running loop
        // exits within one 100 ms tick.
        this.destroyed = true
    }

    override fun onBackPressed() {

        // The skip dialog appears only while the status text still equals repair_system. The first
        // callback leaves and shows an interstitial; the second does nothing.
        if (findViewById<AppCompatTextView>(R.id.tvBatterySaverText)?.text.toString() == getString(R.string.repair_system)) {
            showSystemRepairSkipDialog(this, { view ->
                super.onBackPressed()
                showInterstitialAd()
            }, { view ->
                ignoreClick(view)
            })
        } else {
            super.onBackPressed()
            showInterstitialAd()
        }
    }

    override fun onClick(view: View?) {
        // Both the toolbar back icon and the Done button route through onBackPressed, so they get
        // the same confirmation logic.
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.tvDone -> onBackPressed()
        }
    }
}
