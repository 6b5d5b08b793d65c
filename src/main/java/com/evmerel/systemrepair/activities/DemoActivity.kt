/*
 * Shows a promotion screen built from ad data cached as JSON. onCreate runs init, which parses the
 * cache with Gson into adDataResponse, fills the logo, description and button labels from its
 * changeStatus, and then wires the two buttons. The navigate button hands the Play Store link to
 * any app that can view it. Skip opens MainActivity flagged as coming from here and closes this
 * screen, while back closes the whole task affinity.
 */
package com.evmerel.systemrepair.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.R.id as ViewIds
import app.interfaces.ActivityCallback
import app.ads.AdCache

class DemoActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set once in init and read again on each navigate click, so the link that opens comes from
     * the same parsed data the screen shows.
     */
    private lateinit var adDataResponse: AdDataResponse

    override val activityCallback: ActivityCallback?
        get() = null

    override val layoutResId: Int?
        get() = R.layout.activity_demo

    private fun openUrl(url: String?) {
        url?.let {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            // A link that no installed app opens leaves the demo screen as it is.
            try {
                startActivity(browserIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun init() {
        val savedAppData = AdCache.getCachedData(this)
        adDataResponse = Gson().fromJson(savedAppData, AdDataResponse::class.java)
        val changeStatus = adDataResponse.changeStatus
        try {
            Glide.with(this)
                .load(changeStatus?.appLogo)
                .into(findViewById<AppCompatImageView>(ViewIds.ivLogo)!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<AppCompatTextView>(ViewIds.tvDescription)?.text = changeStatus?.description
        // A button text of the form "name##action" fills both the name and the navigate label
        if (changeStatus?.buttonText?.split("##".toRegex())?.dropLastWhile { it.isEmpty() }
                ?.toTypedArray()?.size == 2
        ) {
            // Splitting on "##" and dropping trailing empty pieces turns "Open##Install##" into
            // ["Open", "Install"], so tvName shows "Open" and tvNavigate shows "Install";
            // "Install" alone gives one piece and takes the else branch.
            val parts = changeStatus?.buttonText?.split("##".toRegex())?.dropLastWhile { it.isEmpty() }
                ?.toTypedArray()
            val before = parts?.get(0)
            findViewById<AppCompatTextView>(ViewIds.tvName)?.text = before
            val after = parts?.get(1)
            findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = after
        } else {
            findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = changeStatus?.buttonText
        }
        setClickListeners()
    }

    override fun onBackPressed() {
        // Back ends this activity and those below it in the task with the same affinity, rather
        // than returning to an earlier screen.
        finishAffinity()
    }

    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Tells MainActivity it was opened from this screen; calling finish afterwards keeps this
        // screen off the back stack.
        intent.putExtra("comeFromDemo", true)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun setClickListeners() {
        findViewById<AppCompatTextView>(ViewIds.tvNavigate).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvSkip).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvNavigate -> {
                openUrl(adDataResponse.changeStatus?.playStoreUrl)
            }

            R.id.tvSkip -> {
                openMainActivity()
            }
        }
    }
}
