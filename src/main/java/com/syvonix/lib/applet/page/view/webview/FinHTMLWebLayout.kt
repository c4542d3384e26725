package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.webview.WebView
import com.syvonix.lib.applet.webview.WebViewClient
import com.syvonix.lib.applet.webview.WebViewFactory

/**
 * A layout holding a WebView for plain web content (the offline web applet, the page-not-found
 * page), telling the callback of the page's title and of history changes.
 */
@SuppressLint("ViewConstructor")
class FinHTMLWebLayout(
    private val host: Host,
    private val apisManager: ApisManager,
    url: String?,
    userAgent: String?,
    private val callback: Callback?
) : FrameLayout(host.activity) {

    interface Callback {
        fun onReceivedTitle(title: String)
        fun onHistoryChanged()
    }

    val webView: WebView = WebViewFactory.createWebView(host.activity, false, host.finAppConfig, false) as WebView

    init {
        if (!userAgent.isNullOrEmpty()) {
            webView.getSettings()?.userAgentString = userAgent
        }
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(webView: IWebView, title: String?) {
                if (!title.isNullOrEmpty()) callback?.onReceivedTitle(title)
            }
        })
        webView.setWebViewClient(object : WebViewClient() {
            override fun doUpdateVisitedHistory(webView: IWebView, url: String?, isReload: Boolean) {
                callback?.onHistoryChanged()
            }
        })
        webView.addJavascriptInterface(JsBridgeInterface(host, WebBridge()), WebViewEngine.JS_INTERFACE_NAME)
        addView(webView as View, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        if (!url.isNullOrEmpty()) webView.loadUrl(url)
    }

    /**
     * The web content's API calls, answered through its FinChatJSBridge.
     */
    private inner class WebBridge : AbstractJSBridge() {

        override fun handleSync(event: String?, params: String?): String? = apisManager.invokeSync(Event(event, params))

        override fun invokeCallback(event: String?, params: String?, callbackId: String) {
            apisManager.invoke(Event(event, params, callbackId)) { answer ->
                webView.executeJavaScript("javascript:FinChatJSBridge.invokeCallbackHandler($callbackId,$answer)")
            }
        }

        override fun handleAsync(event: String?, params: String?, callbackId: String) {
            invokeCallback(event, params, callbackId)
        }

        override fun getBridgeTag(): String = "FinHTMLWebLayout"
    }

    fun canGoBack(): Boolean = webView.canGoBack()

    fun goBack() {
        webView.goBack()
    }
}
