/*
 * Shows the privacy guide in a WebView. start() passes an optional URL, and onCreate loads it
 * directly when it is non-empty; otherwise it asks FinAppClient for the applet's PrivacyInfo. From
 * that result the page loads the custom privacy URL first, then the default HTML content. It falls
 * back to a locally formatted tip when both are empty or the request fails.
 */
package com.syvonix.applet_wrapper.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import com.syvonix.applet_wrapper.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.model.PrivacyInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * 隐私指引展示
 */
class PrivacyPageActivity : BaseActivity() {
    private lateinit var mWebView: WebView
    /**
     * Read lazily on first use in onCreate; a missing extra becomes an empty string, which sends
     * the page to the remote lookup.
     */
    private val url by lazy { intent.getStringExtra(KEY_PRIVACY_URL) ?: "" }

    companion object {
        private const val KEY_PRIVACY_URL = "privacy_url"
        /**
         * The %s is filled with the default tip string in loadDefaultPrivacyContent.
         */
        private const val DEFAULT_HTML = """<!DOCTYPE html><html><head><meta name=viewport content=\"width=device-width,initial-scale=1,user-scalable=0\"><style>h1{font-size:16px;font-weight:700;line-height:24px;color:#333;margin-bottom:10px}</style><body><h1>%s</h1>"""

        @JvmStatic
        fun start(context: Context, privacyUrl: String) {
            val intent = Intent(context, PrivacyPageActivity::class.java)
            intent.putExtra(KEY_PRIVACY_URL, privacyUrl)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_page)
        initStatusBar()
        initView()
        // initView has to run first, because mWebView is lateinit and both branches load into it.
        if (url.isNotEmpty()) {
            mWebView.loadUrl(url)
            return
        }
        loadPrivacyData()
    }

    private fun initStatusBar() {
        val statusBarColor = ContextCompat.getColor(this, R.color.fin_color_bar_auto)
        window.statusBarColor = statusBarColor
        // The light-status-bar flag exists from API 23; it is set only for a light bar color so
        // the dark icons stay readable, and assigning it replaces any other system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ColorUtil.isLightColor(statusBarColor)) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    private fun initView() {
        val btnBack = findViewById<ImageButton>(R.id.ibBack)
        val textColor = ContextCompat.getColor(this, R.color.fin_color_bar_text_auto)
        btnBack.setColorFilter(textColor)
        btnBack.setOnClickListener { finish() }
        mWebView = findViewById(R.id.wv)
        val bgColor = ContextCompat.getColor(this, R.color.fin_color_bg_pure_auto)
        mWebView.setBackgroundColor(bgColor)
        mWebView.webViewClient = object : WebViewClient() {
            // Older WebViews call this String overload, and API 24 and later call the request
            // overload below; both apply the same rule.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (view == null || url == null) return false

                return when {
                    // false lets the WebView load http and https pages and about:blank itself;
                    // true for any other scheme means the WebView does not load it and nothing
                    // else opens it.
                    url.startsWith("http") -> false
                    url == "about:blank" -> false
                    else -> true
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (view == null || request == null) return false

                val url = request.getUrl().toString()
                return when {
                    url.startsWith("http") -> false
                    url == "about:blank" -> false
                    else -> true
                }
            }
        }
        mWebView.webChromeClient = WebChromeClient()
        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
    }

    private fun loadPrivacyData() {
        //配置中必须存在对应的 apiServer，否则抛出 NoSuchElementException
        FinAppClient.finAppConfig?.finStoreConfigs?.first { it.apiServer == "https://api.finclip.com" }
        val apiServerM = "https://api.finclip.com"
        //远程加载隐私协议，加载对应链接的隐私信息
        FinAppClient.appletApiManager.getPrivacyInfo(this, apiServerM, "YOUR_APPLET_ID", object : FinSimpleCallback<PrivacyInfo>() {
            override fun onSuccess(result: PrivacyInfo) {
                super.onSuccess(result)
                Log.d("PrivacyPageActivity", "onSuccess: $result")
                //成功拿到隐私
                //优先使用开发者自己配置的隐私外链
                result.run {
                    // Order of preference: custom URL, then default HTML content, then the local
                    // tip; a null or empty field moves on to the next choice.
                    if (customPrivacyUrl != null && customPrivacyUrl.isNotEmpty()) {
                        mWebView.loadUrl(customPrivacyUrl)
                        // Because run is inline, this return leaves onSuccess itself, not just the
                        // lambda.
                        return
                    }
                    if (defaultPrivacyContent != null && defaultPrivacyContent.isNotEmpty()) {
                        mWebView.loadDataWithBaseURL(null, defaultPrivacyContent, "text/html", "utf-8", null)
                        return
                    }
                    loadDefaultPrivacyContent()
                }
            }

            // Any failure code shows the local tip rather than an empty page.
            override fun onError(code: Int, error: String?) {
                super.onError(code, error)
                Log.d("PrivacyPageActivity", "onError: $error")
                loadDefaultPrivacyContent()
            }
        })
    }

    private fun loadDefaultPrivacyContent() {
        val defaultTip = resources.getString(R.string.default_privacy_tip)
        // The tip becomes the page's only h1 heading.
        val html = String.format(DEFAULT_HTML, defaultTip)
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }
}
