package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.webkit.WebResourceResponse

/**
 * The page-load callbacks of an IWebView, the same for the system and the X5 engine.
 */
open class WebViewClient {

    open fun shouldOverrideUrlLoading(webView: IWebView, url: String?): Boolean {
        return false
    }

    open fun onPageStarted(webView: IWebView, url: String?, favicon: Bitmap?) {
    }

    open fun onPageFinished(webView: IWebView, url: String?) {
    }

    open fun onReceivedError(webView: IWebView, errorCode: Int, description: String?, failingUrl: String?) {
    }

    /**
     * The error of one resource of the page (isForMainFrame tells whether it is the page itself).
     */
    open fun onReceivedError(webView: IWebView, url: String?, isForMainFrame: Boolean, error: WebResourceError) {
    }

    /**
     * A response for the request, or null to let the engine load it.
     */
    open fun shouldInterceptRequest(webView: IWebView, url: String?, headers: Map<String, String>?): WebResourceResponse? {
        return null
    }

    open fun doUpdateVisitedHistory(webView: IWebView, url: String?, isReload: Boolean) {
    }

    open fun onReceivedHttpAuthRequest(webView: IWebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        handler.cancel()
    }
}
