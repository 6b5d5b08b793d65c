/*
 * Scans external storage for files that look like junk, shows their sizes by category, and deletes
 * them when the user taps the clean button. On create, the activity starts rotating spinners that
 * a Handler re-posts every second, then runs a recursive scan on an IO coroutine scope. The scan
 * fills four category lists and size totals, and the delete step reads that shared state later.
 * When the scan ends, a main-thread timer marks each step done and then shows either the clean
 * button or an "already clean" message. Cleaning merges the lists into selectedFiles, deletes each
 * file, broadcasts a media-scan intent for it and shows the completion view after a five-second
 * timer.
 */
package com.evmerel.systemrepair.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.CompoundButton
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.datalayers.model.JunkScannerModel
import com.evmerel.systemrepair.R.id as ViewIds
import app.interfaces.ActivityCallback
import app.ads.AdCache
import app.ads.loadInterstitialAd
import app.ads.showBannerAd
import app.ads.showInterstitialAd
import app.ads.showPermissionAlertDialog
import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JunkCleanerActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    /**
     * One RotateAnimation instance is shared by all four spinners. It is created in
     * startProgressAnimations, before progressRunnable is first posted.
     */
    private var rotateAnimation: RotateAnimation? = null
    /**
     * Volume names come from findExternalVolumes, and scanJunkFiles scans only the first one.
     */
    private var storageVolumes: ArrayList<String> = ArrayList()
    /**
     * Byte totals for each category are added up by scanDirectory on the IO thread and shown on
     * the main thread once the scan has returned.
     */
    private var cacheSize: Long = 0L
    private var residualSize: Long = 0L
    private var thumbSize: Long = 0L
    private var logSize: Long = 0L
    /**
     * Sum of the lengths of the files in selectedFiles, each read just before that file is
     * deleted.
     */
    private var deletedBytes: Long = 0L
    private var slideInAnimation: Animation? = null
    /**
     * While false, progressRunnable keeps re-posting itself. It is set to true by the last tick or
     * by onFinish of the scan timer.
     */
    private var scanFinished: Boolean = false

    /**
     * The category lists are filled during the scan and only read again in deleteJunkFiles, which
     * copies them into selectedFiles.
     */
    private val thumbFiles: ArrayList<JunkScannerModel> = ArrayList()
    private val logFiles: ArrayList<JunkScannerModel> = ArrayList()
    private val cacheFiles: ArrayList<JunkScannerModel> = ArrayList()
    private val emptyFiles: ArrayList<JunkScannerModel> = ArrayList()
    private val selectedFiles: ArrayList<JunkScannerModel> = ArrayList()

    /**
     * The scope runs on the IO dispatcher and is not tied to the activity lifecycle, which is why
     * onDestroy cancels it explicitly.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Returns this activity, so whatever receives the callback reaches onComplete here.
     */
    override val activityCallback: ActivityCallback
        get() = this

    override val layoutResId: Int
        get() = R.layout.activity_junk_cleaner

    /**
     * The default back handling runs first, and then an interstitial ad is shown.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        showInterstitialAd()
    }

    /**
     * Each completion callback reloads the interstitial and re-shows the banner through initAds.
     */
    override fun onComplete() {
        initAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    // The scan and clean results are not shown once the screen is gone.
    override fun onDestroy() {
        scope.cancel()
        // Without this, a pending progressRunnable would keep re-posting itself after the activity
        // is gone as long as scanFinished is still false.
        handler.removeCallbacks(progressRunnable)
        super.onDestroy()
    }

    /**
     * Kept as a field so that setupThumbCheckbox attaches this instance; onThumbDialogOk later
     * detaches it.
     */
    private val thumbCheckListener: CompoundButton.OnCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onThumbCheckedChanged(buttonView, isChecked)
        }

    // Keeps the progress spinners rotating until the scan is finished
    private val progressRunnable: Runnable = object : Runnable {
        // The animation lasts 1000 ms, so restarting it on each 1000 ms post gives one full turn
        // per cycle.
        override fun run() {
            findViewById<AppCompatImageView>(ViewIds.ivCleanMemoryProgress).startAnimation(rotateAnimation)
            findViewById<AppCompatImageView>(ViewIds.ivTemporaryFileProgress).startAnimation(rotateAnimation)
            findViewById<AppCompatImageView>(ViewIds.ivResidualFilesProgress).startAnimation(rotateAnimation)
            findViewById<AppCompatImageView>(ViewIds.ivSystemJunkProgress).startAnimation(rotateAnimation)
            if (!scanFinished) {
                handler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * posted runnables run on the main thread and may touch views.
     */
    private val handler: Handler = Handler()

    /**
     * startProgressAnimations must run before anything uses rotateAnimation. scanJunkFiles only
     * launches a coroutine, so the steps after it run while the scan is still going.
     */
    private fun init() {
        setupToolbar()
        initAds()
        bindClickListeners()
        startProgressAnimations()
        scanJunkFiles()
        setupThumbCheckbox()
        // The bottom panel slides in from the top over one second.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top)
        slideInAnimation?.duration = 1000L
        findViewById<ConstraintLayout>(ViewIds.clBottomView)?.startAnimation(slideInAnimation)
    }

    // Thumbnails are only selected after the user confirms the dialog
    private fun onThumbCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The box is unchecked again at once, so it stays off until the dialog is confirmed. That
        // programmatic uncheck calls this listener again with false, which does nothing.
        if (isChecked) {
            findViewById<AppCompatCheckBox>(ViewIds.cbThumb).isChecked = false
            showPermissionAlertDialog(this) { v -> onThumbDialogOk(v) }
        }
    }

    private fun onThumbDialogOk(view: View) {
        // The listener is removed before the box is checked, so checking it does not reopen the
        // dialog. From then on the box toggles without asking.
        findViewById<AppCompatCheckBox>(ViewIds.cbThumb).setOnCheckedChangeListener(null)
        findViewById<AppCompatCheckBox>(ViewIds.cbThumb).isChecked = true
    }

    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvJunkCleanDone)?.setOnClickListener(this)
    }

    private fun startProgressAnimations() {
        // Going from 360 to 0 degrees turns the image counter-clockwise around its own centre,
        // since both pivots are 0.5 relative to self.
        rotateAnimation = RotateAnimation(
            360f,
            0f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
            .apply {
                duration = 1000L
                interpolator = LinearInterpolator()
            }
        // The first repeat is posted after 10 ms, and progressRunnable then re-posts itself every
        // second.
        handler.postDelayed(progressRunnable, 10)
        findViewById<AppCompatImageView>(ViewIds.ivCleanMemoryProgress)
            .startAnimation(rotateAnimation)
        findViewById<AppCompatImageView>(ViewIds.ivTemporaryFileProgress)
            .startAnimation(rotateAnimation)
        findViewById<AppCompatImageView>(ViewIds.ivResidualFilesProgress)
            .startAnimation(rotateAnimation)
        findViewById<AppCompatImageView>(ViewIds.ivSystemJunkProgress)
            .startAnimation(rotateAnimation)
    }

    private fun setupThumbCheckbox() {
        findViewById<AppCompatCheckBox>(ViewIds.cbThumb)
            .setOnCheckedChangeListener(thumbCheckListener)
    }

    private fun setupToolbar() {
        setupStatusBar()
        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        findViewById<Toolbar>(ViewIds.tbMain)?.setPadding(0, statusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setImageResource(R.drawable.ic_back)
    }

    /**
     * ivEnd shows the back icon set in setupToolbar, and tvJunkCleanDone is the clean button.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.tvJunkCleanDone -> cleanAllJunk()
        }
    }

    private fun cleanAllJunk() {
        // Hiding the button means the clean cannot be started from it again while deletion runs.
        findViewById<AppCompatTextView>(ViewIds.tvJunkCleanDone)?.visibility = View.GONE
        findViewById<LottieAnimationView>(ViewIds.lavJunkFileClean)?.visibility = View.VISIBLE
        // Files are deleted off the main thread. The completion timer is started on Main because
        // CountDownTimer callbacks then touch views.
        scope.launch {
            deleteJunkFiles()
            withContext(Dispatchers.Main) {
                showCleanDoneCountdown()
            }
        }
    }

    /**
     * onTick is empty, so the timer acts only as a five-second delay before the "all clean" view
     * replaces the junk list.
     */
    private fun showCleanDoneCountdown() {
        object : CountDownTimer(5000L, 1000L) {
            @SuppressLint("SetTextI18n")
            override fun onFinish() {
                findViewById<AppCompatImageView>(ViewIds.ivJunk)?.visibility = View.VISIBLE
                findViewById<AppCompatImageView>(ViewIds.ivJunk)?.startAnimation(
                    AnimationUtils.loadAnimation(
                        this@JunkCleanerActivity,
                        R.anim.ad_zoom
                    )
                )
                findViewById<AppCompatTextView>(ViewIds.tvAllJunkClean)?.visibility = View.VISIBLE
                findViewById<ConstraintLayout>(ViewIds.clJunkView)?.visibility = View.GONE
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    private suspend fun deleteJunkFiles() {
        coroutineScope {
            // The thumbnail checkbox is read when cleaning starts, so thumbnails are included only
            // if the box is checked at that moment.
            if (findViewById<AppCompatCheckBox>(ViewIds.cbThumb).isChecked) {
                selectedFiles.addAll(thumbFiles)
            }
            selectedFiles.addAll(emptyFiles)
            selectedFiles.addAll(cacheFiles)
            selectedFiles.addAll(logFiles)
            withContext(Dispatchers.IO) {
                for (fileModel in selectedFiles) {
                    // The length is read before the delete, because a deleted file reports length
                    // 0.
                    deletedBytes += fileModel.file.length()
                    fileModel.file.delete()
                    // The media-scan broadcast lets the media index drop its entry for the removed
                    // path.
                    sendBroadcast(
                        Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(fileModel.file)
                        )
                    )
                }
            }
        }
    }

    private fun initAds() {
        loadInterstitialAd()
        showBannerAd(findViewById<RelativeLayout>(ViewIds.rlAds))
    }

    private fun scanJunkFiles() {
        scope.launch {
            // If the mount output cannot be read or parsed, the list is empty and only primary
            // external storage is scanned.
            storageVolumes = findExternalVolumes()
            if (storageVolumes.size <= 0) {
                val externalStorageDirectory = Environment.getExternalStorageDirectory()
                scanDirectory(externalStorageDirectory)
            } else {
                // Primary storage is scanned in both branches. Here the first found volume is
                // scanned as well, for example "/storage/ABCD-1234" for a volume named
                // "ABCD-1234".
                val externalStorageDirectory = Environment.getExternalStorageDirectory()
                scanDirectory(externalStorageDirectory)
                val file = File("/storage/" + storageVolumes[0])
                scanDirectory(file)
            }
            // The labels do not follow the category names: thumbSize is shown in the system-junk
            // row and logSize in the clean-memory row.
            withContext(Dispatchers.Main) {
                findViewById<AppCompatTextView>(ViewIds.tvTemporaryFilePercentage)
                    .text = AdCache.formatSize(cacheSize)
                findViewById<AppCompatTextView>(ViewIds.tvResidualFilesPercentage)
                    .text = AdCache.formatSize(residualSize)
                findViewById<AppCompatTextView>(ViewIds.tvSystemJunkPercentage)
                    .text = AdCache.formatSize(thumbSize)
                findViewById<AppCompatTextView>(ViewIds.tvCleanMemoryPercentage)
                    .text = AdCache.formatSize(logSize)
                // Marks one scan step as done on each tick
                object : CountDownTimer(2000L, 500L) {
                    var tickCount: Int = 0
                    override fun onFinish() {
                        findViewById<LottieAnimationView>(ViewIds.lavJunkFileScan)
                            ?.visibility = View.GONE
                        // Also done here, so the last spinner stops and the thumbnail option
                        // appears even when the timer finishes before tickCount reaches 3.
                        scanFinished = true
                        findViewById<AppCompatImageView>(ViewIds.ivSystemJunkProgress)
                            ?.visibility = View.INVISIBLE
                        findViewById<AppCompatCheckBox>(ViewIds.cbThumb)?.visibility = View.VISIBLE
                        // When every total is zero, the "already deleted" message replaces the
                        // junk list, and the clean button stays hidden.
                        if ((logSize + cacheSize + residualSize + thumbSize) <= 0) {
                            findViewById<ConstraintLayout>(ViewIds.clJunkView)
                                ?.visibility = View.GONE
                            findViewById<AppCompatImageView>(ViewIds.ivJunk)
                                ?.visibility = View.VISIBLE
                            findViewById<AppCompatImageView>(ViewIds.ivJunk)
                                ?.startAnimation(
                                    AnimationUtils.loadAnimation(
                                        this@JunkCleanerActivity,
                                        R.anim.ad_zoom
                                    )
                                )
                            findViewById<AppCompatTextView>(ViewIds.tvAllJunkClean)
                                ?.visibility = View.VISIBLE
                            findViewById<AppCompatTextView>(ViewIds.tvAllJunkClean)
                                ?.text = getString(R.string.all_junk_file_already_deleted)
                        } else {
                            findViewById<AppCompatTextView>(ViewIds.tvJunkCleanDone)
                                ?.visibility = View.VISIBLE
                        }
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        // Each tick swaps one spinner for its done icon, in row order.
                        when (tickCount) {
                            0 -> {
                                findViewById<AppCompatImageView>(ViewIds.ivCleanMemoryProgressDone)
                                    ?.visibility = View.VISIBLE
                                findViewById<AppCompatImageView>(ViewIds.ivCleanMemoryProgress)
                                    ?.visibility = View.INVISIBLE
                            }

                            1 -> {
                                findViewById<AppCompatImageView>(ViewIds.ivTemporaryFileProgressDone)
                                    ?.visibility = View.VISIBLE
                                findViewById<AppCompatImageView>(ViewIds.ivTemporaryFileProgress)
                                    ?.visibility = View.INVISIBLE
                            }

                            2 -> {
                                findViewById<AppCompatImageView>(ViewIds.ivResidualFilesProgressDone)
                                    ?.visibility = View.VISIBLE
                                findViewById<AppCompatImageView>(ViewIds.ivResidualFilesProgress)
                                    ?.visibility = View.INVISIBLE
                            }

                            3 -> {
                                scanFinished = true
                                // Removing the pending run stops the spinner loop at once instead
                                // of after its next one-second post.
                                handler.removeCallbacks(progressRunnable)
                                findViewById<AppCompatImageView>(ViewIds.ivSystemJunkProgress)
                                    ?.visibility = View.INVISIBLE
                                findViewById<AppCompatCheckBox>(ViewIds.cbThumb)
                                    ?.visibility = View.VISIBLE
                            }
                        }
                        tickCount++
                    }
                }.start()
            }
        }
    }

    // Parses the `mount` output and collects the last path segment of writable external volumes
    private fun findExternalVolumes(): ArrayList<String> {
        // The whole output of the mount command is gathered into this string.
        var line = ""
        try {
            val process = ProcessBuilder().command("mount").redirectErrorStream(true).start()
            process.waitFor()
            val inputStream = process.inputStream
            val buffer = ByteArray(1024)
            var count: Int
            // Reads in 1024-byte chunks until read returns -1 at end of stream.
            while (inputStream.read(buffer).also { count = it } != -1) {
                line += String(buffer, 0, count)
            }
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // If the command fails, line stays empty and parsing returns an empty list.
        return parseMountOutput(line)
    }

    /**
     * The raw mount text is split into lines, and each line is checked on its own.
     */
    internal fun parseMountOutput(line: String): ArrayList<String> {
        val volumes = ArrayList<String>()
        // (?i) makes the match case-insensitive, and matches() needs the whole line to fit. A line
        // must mention vold, one of the listed filesystem types and rw, in that order.
        val pattern = Pattern.compile("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")
        for (mountLine in line.split("\n").toTypedArray()) {
            val lowerCase = mountLine.lowercase(Locale.US)
            // Lines containing "asec" are always skipped, whatever the pattern says.
            if (!lowerCase.contains("asec") && pattern.matcher(mountLine).matches()) {
                // Every space-separated token that starts with "/" and lacks "vold" adds its last
                // segment. So "/dev/block/vold/179:65 /mnt/media_rw/ABCD-1234 vfat rw" yields
                // "ABCD-1234", and one line can add more than one entry.
                for (part in mountLine.split(" ").toTypedArray()) {
                    if (part.startsWith("/") && !part.lowercase(Locale.US)
                            .contains("vold")
                    ) {
                        val segments = part.split("/").toTypedArray()
                        volumes.add(segments[segments.size - 1])
                    }
                }
            }
        }
        return volumes
    }

    /**
     * The walk is depth-first and recursive. listFiles returns null for a path that is not a
     * readable directory, and such a path is skipped.
     */
    private fun scanDirectory(file: File) {
        val files = file.listFiles()
        if (files != null) {
            for (child in files) {
                if (child.isDirectory) {
                    scanDirectory(child)
                } else {
                    // length() is read once for the stored size and again for its formatted text.
                    val fileModel = JunkScannerModel(
                        child,
                        child.length(),
                        AdCache.formatSize(child.length()),
                        true
                    )
                    // Categories are not exclusive: a zero-length "app.log" goes into both
                    // emptyFiles and logFiles. An empty file adds nothing to any size total. A
                    // hidden marker file such as ".nomedia" is kept, since its presence is its use.
                    if (child.length() == 0L && !child.isHidden) {
                        emptyFiles.add(fileModel)
                    }
                    // Matches the file's extension, so "app.log" counts as a log file and
                    // "catalog" does not.
                    if (child.path.lowercase(Locale.ROOT).endsWith(".log")) {
                        logFiles.add(fileModel)
                        logSize += fileModel.filesize
                    }
                    if (child.path.lowercase(Locale.ROOT).endsWith(".thumb")) {
                        thumbFiles.add(fileModel)
                        thumbSize += fileModel.filesize
                    }
                    if (child.path.lowercase(Locale.ROOT).endsWith(".cache")) {
                        cacheFiles.add(fileModel)
                        cacheSize += fileModel.filesize
                    }
                    // The running total is posted to the UI after every file, so the label counts
                    // up while the scan runs.
                    runOnUiThread {
                        val formatSize = AdCache.formatSize(
                            thumbSize + logSize + cacheSize + residualSize
                        )
                        findViewById<AppCompatTextView>(ViewIds.tvJunkFile)?.text = formatSize
                    }
                }
            }
        }
    }
}
