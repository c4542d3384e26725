package com.syvonix.lib.applet.modules.webview

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * Opens the web link given in the EXTRA_URL extra in a WebView; the page title shows above it
 * (EXTRA_TITLE until the page gives its own).
 */
class WebViewActivity : BaseActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_web_view)
        val titleView = findViewById<TextView>(R.id.finTvWebTitle)
        titleView.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        webView = findViewById(R.id.finWebView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links keep loading in this WebView instead of leaving for a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                if (!title.isNullOrEmpty()) {
                    titleView.text = title
                }
            }
        }
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
    }
}
