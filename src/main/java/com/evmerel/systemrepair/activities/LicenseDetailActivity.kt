/*
 * Shows the license credits from the app's bundled assets in a WebView, under a toolbar whose end
 * icon acts as back. onCreate calls init, which sets up the toolbar, gives the WebView side
 * margins and tints the status bar where supported. It then calls loadUrl, which scans the
 * "license" assets folder for HTML files.
 */
package com.evmerel.systemrepair.activities

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.evmerel.systemrepair.R
import app.interfaces.ActivityCallback
import java.io.IOException

class LicenseDetailActivity : BaseActivity() {
    private fun init() {
        setUpToolbar()
        val layoutParams = findViewById<WebView>(R.id.wvAll)?.layoutParams as ViewGroup.MarginLayoutParams
        // setMargins takes pixels, so the 20 is not scaled for screen density; the params are set
        // back on the view so they take effect.
        layoutParams.setMargins(20, 0, 20, 0)
        findViewById<WebView>(R.id.wvAll)?.layoutParams = layoutParams
        // statusBarColor is available only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        loadUrl()
    }

    override val activityCallback: ActivityCallback? get() {
        return null
    }

    override val layoutResId: Int? get() {
        return R.layout.comman_activity_webview_all
    }

    private fun onEndIconClick(activity: LicenseDetailActivity, view: View) {
        activity.onBackPressed()
    }

    private fun loadUrl() {
        val webView = findViewById<WebView>(R.id.wvAll)
        if (webView != null) {
            webView.clearCache(true)
            webView.settings.builtInZoomControls = true
            webView.setInitialScale(2)
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            try {
                // Every name containing ".html" is loaded in turn; each loadUrl starts a new page
                // load, so with several matches the one listed last is what stays on screen.
                assets.list("license")!!.forEach { file ->
                    if (!TextUtils.isEmpty(file) && file.contains(".html")) {
                        webView.loadUrl("file:///android_asset/license/$file")
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text =
            getString(R.string.license_credits)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener { onEndIconClick(this, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
