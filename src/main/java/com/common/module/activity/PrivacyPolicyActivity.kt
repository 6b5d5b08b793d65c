/*
 * A bare web screen: the toolbar's title is the privacy policy string, and its end icon, made
 * visible here, finishes the activity.
 */
package com.common.module.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.module.R

/**
 * Shows the page of the "url" extra (the privacy policy) in a WebView.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comman_activity_webview_all)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.privacy_policy)
        val ivEnd = findViewById<AppCompatImageView>(R.id.ivEnd)
        ivEnd.visibility = View.VISIBLE
        ivEnd.setOnClickListener { finish() }

        val webView = findViewById<WebView>(R.id.wvAll)
        // Links inside the policy open in the same view
        webView.webViewClient = WebViewClient()
        // With no "url" extra, or an empty one, nothing is loaded and the WebView stays blank.
        val url = intent.getStringExtra("url")
        if (!url.isNullOrEmpty()) {
            webView.loadUrl(url)
        }
    }
}
