/*
 * Shows an exit confirmation that fills the whole window: cancel closes only this screen, and exit
 * closes the task's activities of the same affinity. The activity acts as its own
 * ActivityCallback. On each resume it reloads the cached ad data unless the REMOVE_ADS_KEY
 * preference is set.
 */
package com.evmerel.systemrepair.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import app.ads.AdCache
import com.google.gson.Gson
import com.evmerel.systemrepair.R
import com.evmerel.systemrepair.R.id as ViewIds
import app.interfaces.ActivityCallback

class ExitActivity : BaseActivity(),
    ActivityCallback {
    private var adDataResponse: AdDataResponse? = null

    override val activityCallback: ActivityCallback? get() {
        return this
    }

    override val layoutResId: Int? get() {
        return R.layout.activity_exit
    }

    private fun loadSavedAdData() {
        val savedData = AdCache.getCachedData(this)
        // TextUtils.isEmpty is true for both null and "", so an empty cache leaves adDataResponse
        // as it was, which is null until a parse succeeds.
        if (!TextUtils.isEmpty(savedData)) {
            adDataResponse = Gson().fromJson<AdDataResponse>(
                savedData,
                AdDataResponse::class.java
            )
        }
    }

    override fun onBackPressed() {
        finish()
    }

    private fun setUpClickListeners() {
        setupStatusBar()

        findViewById<CardView>(ViewIds.cvCancel)?.setOnClickListener { onCancelClick(this, it) }
        findViewById<AppCompatTextView>(ViewIds.tvExit)?.setOnClickListener { onExitClick(this, it) }
    }

    private fun onCancelClick(activity: ExitActivity, view: View) {
        activity.finish()
    }

    private fun onExitClick(activity: ExitActivity, view: View) {
        activity.finishAffinity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpClickListeners()
        // The window fills the screen in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onResume() {
        // Read on every resume, so a change to the preference is picked up when the user returns;
        // a missing key counts as false, and then the cache is loaded.
        val removeAds = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (!removeAds) {
            loadSavedAdData()
        }
        super.onResume()
    }

    /**
     * Required by ActivityCallback; nothing happens here when it is called.
     */
    override fun onComplete() {}
}
