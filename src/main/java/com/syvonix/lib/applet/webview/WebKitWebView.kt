/*
 * Hosts a platform android.webkit.WebView as a full-size child and adapts it to the engine-neutral
 * WebView API, in the same shape as the X5 wrapper but with nearly every member passed straight
 * through. Setting a client stores it in webViewClientValue or webChromeClientValue and installs a
 * platform client that hands this wrapper, not the inner view, to each callback. That client
 * converts errors, dialog results and auth handlers into the shared types. Scroll events reach
 * onScrollListenerValue through an override on the inner view, and scripts are posted to the main
 * thread and skipped once the view is destroyed.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.utils.runOnMainThread

/**
 * The applet web view on the system WebView engine.
 */
@SuppressLint("SetJavaScriptEnabled")
class WebKitWebView(
    context: Context,
    finAppConfig: FinAppConfig,
    private val isX5MonkeyTest: Boolean
) : WebView(context) {

    /**
     * The anonymous subclass exists only to report scrolling. After the platform view updates its
     * own offsets, the listener in onScrollListenerValue, if set, gets the new and old positions;
     * for example, a scroll from y 0 to 120 arrives as t 120, oldt 0.
     */
    private val webView: android.webkit.WebView = object : android.webkit.WebView(context) {
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            onScrollListenerValue?.onScrollChanged(l, t, oldl, oldt)
        }
    }

    init {
        // Turns on the same settings as the X5 wrapper, and more. Media may start without a user
        // gesture, and under the compatibility mixed-content mode an https page may load some http
        // subresources.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // setWebContentsDebuggingEnabled is static, so in debug mode it enables remote debugging
        // for every platform WebView in the process, not only this one. Nothing here turns it off
        // again.
        if (finAppConfig.isDebugMode) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true)
        }
        // Filling both dimensions makes the platform view take the wrapper's whole area.
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun getWebView(): View? = webView

    override fun isTbsWebView(): Boolean = false

    /**
     * Always false: this engine is the platform WebView, never the X5 core.
     */
    override fun isUseX5Core(): Boolean = false

    override fun executeJavaScript(script: String?, valueCallback: ValueCallback<String>?) {
        // A null script returns at once without calling valueCallback. A script that reaches a
        // destroyed view on the main thread is dropped the same way, so a caller waiting on the
        // callback may never hear back.
        if (script == null) return
        // Scripts come from worker threads too (downloads, sockets); a WebView takes them on the
        // UI thread only.
        runOnMainThread { if (!isDestroyed()) webView.evaluateJavascript(script, valueCallback) }
    }

    /**
     * Each call stores the client and installs a new platform client that replaces the previous
     * one. Callbacks not overridden below keep the platform WebViewClient defaults.
     */
    override fun setWebViewClient(webViewClient: WebViewClient) {
        webViewClientValue = webViewClient
        // Captured because inside the anonymous client, this would mean the platform client. The
        // wrapper is what every forwarded callback receives as its view.
        val owner = this
        webView.webViewClient = object : android.webkit.WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String?): Boolean =
                webViewClient.shouldOverrideUrlLoading(owner, url)

            // Both this request overload and the deprecated URL overload above reach the same
            // client method with a URL string. A null request gives a null URL.
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest?): Boolean =
                webViewClient.shouldOverrideUrlLoading(owner, request?.url?.toString())

            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) =
                webViewClient.onPageStarted(owner, url, favicon)

            override fun onPageFinished(view: android.webkit.WebView?, url: String?) =
                webViewClient.onPageFinished(owner, url)

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: android.webkit.WebView?, errorCode: Int, description: String?, failingUrl: String?) =
                webViewClient.onReceivedError(owner, errorCode, description, failingUrl)

            override fun onReceivedError(view: android.webkit.WebView?, request: WebResourceRequest?, error: android.webkit.WebResourceError?) {
                // An error the platform leaves null is dropped. Otherwise a null request gives a
                // null URL and main-frame false, and a null description becomes an empty string in
                // the shared WebResourceError.
                if (error == null) return
                webViewClient.onReceivedError(owner, request?.url?.toString(), request?.isForMainFrame == true,
                    object : WebResourceError() {
                        override val errorCode: Int = error.errorCode
                        override val description: CharSequence = error.description ?: ""
                    })
            }

            // Passed through as is: the client's result must already be a platform response, and
            // null lets the platform load the request normally. The X5 wrapper instead copies the
            // same result into its engine's type.
            override fun shouldInterceptRequest(view: android.webkit.WebView?, request: WebResourceRequest?): WebResourceResponse? =
                webViewClient.shouldInterceptRequest(owner, request?.url?.toString(), request?.requestHeaders)

            override fun doUpdateVisitedHistory(view: android.webkit.WebView?, url: String?, isReload: Boolean) =
                webViewClient.doUpdateVisitedHistory(owner, url, isReload)

            // The platform auth handler is wrapped so the client answers through the shared
            // HttpAuthHandler. Each of its methods calls the platform method of the same name.
            override fun onReceivedHttpAuthRequest(view: android.webkit.WebView?, handler: android.webkit.HttpAuthHandler, host: String?, realm: String?) =
                webViewClient.onReceivedHttpAuthRequest(owner, object : HttpAuthHandler {
                    override fun useHttpAuthUsernamePassword() = handler.useHttpAuthUsernamePassword()
                    override fun cancel() = handler.cancel()
                    override fun proceed(username: String, password: String) = handler.proceed(username, password)
                }, host, realm)
        }
    }

    /**
     * Unlike the X5 adapter, this one also forwards console messages, custom views, file choosers,
     * permission requests and geolocation prompts. Of these, only the file chooser receives this
     * wrapper as the view; the rest pass their platform arguments unchanged.
     */
    override fun setWebChromeClient(webChromeClient: WebChromeClient) {
        webChromeClientValue = webChromeClient
        val owner = this
        webView.webChromeClient = object : android.webkit.WebChromeClient() {
            override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) =
                webChromeClient.onProgressChanged(owner, newProgress)

            override fun onReceivedTitle(view: android.webkit.WebView?, title: String?) =
                webChromeClient.onReceivedTitle(owner, title)

            override fun onReceivedIcon(view: android.webkit.WebView?, icon: Bitmap?) =
                webChromeClient.onReceivedIcon(owner, icon)

            override fun onJsAlert(view: android.webkit.WebView?, url: String?, message: String?, result: android.webkit.JsResult): Boolean =
                webChromeClient.onJsAlert(owner, url, message, JsResult({ result.confirm() }, { result.cancel() }))

            override fun onJsConfirm(view: android.webkit.WebView?, url: String?, message: String?, result: android.webkit.JsResult): Boolean =
                webChromeClient.onJsConfirm(owner, url, message, JsResult({ result.confirm() }, { result.cancel() }))

            override fun onJsBeforeUnload(view: android.webkit.WebView?, url: String?, message: String?, result: android.webkit.JsResult): Boolean =
                webChromeClient.onJsBeforeUnload(owner, url, message, JsResult({ result.confirm() }, { result.cancel() }))

            // confirm(text) runs the first lambda: null uses the platform confirm with no value,
            // and any other text uses confirm(text). The inherited confirm() arrives here with
            // null.
            override fun onJsPrompt(view: android.webkit.WebView?, url: String?, message: String?, defaultValue: String?, result: android.webkit.JsPromptResult): Boolean =
                webChromeClient.onJsPrompt(owner, url, message, defaultValue,
                    JsPromptResult({ if (it == null) result.confirm() else result.confirm(it) }, { result.cancel() }))

            // The client's Boolean is handed back to the platform, where true marks the message as
            // handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean =
                webChromeClient.onConsoleMessage(consoleMessage)

            // The view to show and the callback that dismisses it pass through unchanged;
            // onHideCustomView tells the client to take it down.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) =
                webChromeClient.onShowCustomView(view, callback)

            override fun onHideCustomView() = webChromeClient.onHideCustomView()

            // When the client returns true, it takes charge of filePathCallback and must answer
            // it, with null to cancel.
            override fun onShowFileChooser(view: android.webkit.WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean =
                webChromeClient.onShowFileChooser(owner, filePathCallback, fileChooserParams)

            // The platform request passes through unchanged; the client grants or denies it on
            // that object.
            override fun onPermissionRequest(request: android.webkit.PermissionRequest) =
                webChromeClient.onPermissionRequest(request)

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: android.webkit.GeolocationPermissions.Callback) =
                webChromeClient.onGeolocationPermissionsShowPrompt(origin, callback)
        }
    }

    override fun clearCache(includeDiskFiles: Boolean) = webView.clearCache(includeDiskFiles)
    override fun clearFormData() = webView.clearFormData()
    override fun clearHistory() = webView.clearHistory()
    override fun clearSslPreferences() = webView.clearSslPreferences()
    @Suppress("DEPRECATION")
    override fun clearView() = webView.clearView()
    override fun goForward() = webView.goForward()
    @Suppress("DEPRECATION")
    override fun capturePicture(): Picture? = webView.capturePicture()
    override fun canGoBackOrForward(steps: Int) = webView.canGoBackOrForward(steps)
    override fun canGoBack() = webView.canGoBack()
    override fun canGoForward() = webView.canGoForward()
    @Suppress("DEPRECATION")
    override fun canZoomIn() = webView.canZoomIn()
    @Suppress("DEPRECATION")
    override fun canZoomOut() = webView.canZoomOut()
    override fun createPrintDocumentAdapter(documentName: String): Any? = webView.createPrintDocumentAdapter(documentName)

    /**
     * Teardown order: loading is stopped and the platform view detached before it is destroyed,
     * and the base class destroy runs last.
     */
    override fun destroy() {
        webView.stopLoading()
        removeView(webView)
        webView.destroy()
        super.destroy()
    }

    override fun documentHasImages(response: Message?) = webView.documentHasImages(response)
    override fun resumeTimers() = webView.resumeTimers()
    override fun flingScroll(vx: Int, vy: Int) = webView.flingScroll(vx, vy)
    @Suppress("DEPRECATION")
    override fun freeMemory() = webView.freeMemory()
    override fun getCertificate(): SslCertificate? = webView.certificate
    @Suppress("DEPRECATION")
    override fun setCertificate(certificate: SslCertificate?) {
        webView.certificate = certificate
    }
    override fun getContentHeight() = webView.contentHeight
    override fun getFavicon(): Bitmap? = webView.favicon
    @Suppress("DEPRECATION")
    override fun getHttpAuthUsernamePassword(host: String, realm: String): Array<String>? =
        webView.getHttpAuthUsernamePassword(host, realm)
    override fun getOriginalUrl(): String? = webView.originalUrl
    override fun getProgress() = webView.progress
    @Suppress("DEPRECATION")
    override fun getScale() = webView.scale
    override fun setInitialScale(scaleInPercent: Int) = webView.setInitialScale(scaleInPercent)
    /**
     * Returns the live platform settings, so changes a caller makes apply to this view at once.
     */
    override fun getSettings(): WebSettings? = webView.settings
    override fun getTitle(): String? = webView.title
    override fun getUrl(): String? = webView.url
    override fun goBackOrForward(steps: Int) = webView.goBackOrForward(steps)
    override fun goBack() = webView.goBack()
    /**
     * copyBackForwardList, saveState and restoreState return the platform history list, where the
     * X5 wrapper answers null.
     */
    override fun copyBackForwardList(): WebBackForwardList? = webView.copyBackForwardList()
    /**
     * The platform always returns a result object, so this never gives null. A point over nothing
     * yields type 0 (UNKNOWN_TYPE) with a null extra.
     */
    override fun hitTestResult(): HitTestResult? = webView.hitTestResult.let { HitTestResult(it.type, it.extra) }
    override fun saveState(outState: Bundle): WebBackForwardList? = webView.saveState(outState)
    override fun restoreState(inState: Bundle): WebBackForwardList? = webView.restoreState(inState)
    @Suppress("DEPRECATION")
    override fun invokeZoomPicker() = webView.invokeZoomPicker()
    @Suppress("DEPRECATION")
    override fun isPrivateBrowsingEnabled() = webView.isPrivateBrowsingEnabled
    override fun loadData(data: String, mimeType: String?, encoding: String?) = webView.loadData(data, mimeType, encoding)
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) =
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    override fun postUrl(url: String, postData: ByteArray) = webView.postUrl(url, postData)
    override fun loadUrl(url: String) = webView.loadUrl(url)
    override fun loadUrl(url: String, extraHeaders: Map<String, String>) = webView.loadUrl(url, extraHeaders)
    override fun overlayHorizontalScrollbar() = webView.overlayHorizontalScrollbar()
    override fun overlayVerticalScrollbar() = webView.overlayVerticalScrollbar()
    override fun reload() = webView.reload()
    override fun saveWebArchive(filename: String) = webView.saveWebArchive(filename)
    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>?) =
        webView.saveWebArchive(basename, autoname, callback)
    override fun onPause() = webView.onPause()
    override fun onResume() = webView.onResume()
    override fun pageDown(bottom: Boolean) = webView.pageDown(bottom)
    override fun pageUp(top: Boolean) = webView.pageUp(top)
    override fun pauseTimers() = webView.pauseTimers()
    override fun requestFocusNodeHref(hrefMsg: Message) = webView.requestFocusNodeHref(hrefMsg)
    override fun zoomIn() = webView.zoomIn()
    override fun zoomOut() = webView.zoomOut()
    override fun requestImageRef(msg: Message) = webView.requestImageRef(msg)
    @Suppress("DEPRECATION")
    override fun savePassword(host: String, username: String, password: String) = webView.savePassword(host, username, password)
    @Suppress("DEPRECATION")
    override fun setHttpAuthUsernamePassword(host: String, realm: String, username: String, password: String) =
        webView.setHttpAuthUsernamePassword(host, realm, username, password)
    override fun stopLoading() = webView.stopLoading()
    /**
     * The platform listener is passed straight in; null clears it.
     */
    override fun setDownloadListener(listener: DownloadListener?) = webView.setDownloadListener(listener)
    override fun setHorizontalScrollbarOverlay(overlay: Boolean) = webView.setHorizontalScrollbarOverlay(overlay)
    @Suppress("DEPRECATION")
    override fun setMapTrackballToArrowKeys(setMap: Boolean) = webView.setMapTrackballToArrowKeys(setMap)
    override fun setNetworkAvailable(networkUp: Boolean) = webView.setNetworkAvailable(networkUp)
    @Suppress("DEPRECATION")
    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) = webView.setPictureListener(listener)
    /**
     * These calls reach the platform view, so a policy set through setRendererPriorityPolicy is
     * read back by the two getters.
     */
    override fun getRendererRequestedPriority() = webView.rendererRequestedPriority
    override fun getRendererPriorityWaivedWhenNotVisible() = webView.rendererPriorityWaivedWhenNotVisible
    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) =
        webView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    override fun setVerticalScrollbarOverlay(overlay: Boolean) = webView.setVerticalScrollbarOverlay(overlay)
    /**
     * Objects added here become visible to page JavaScript under interfaceName, the same name
     * removeJavascriptInterface takes.
     */
    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(obj: Any, interfaceName: String) = webView.addJavascriptInterface(obj, interfaceName)
    override fun removeJavascriptInterface(interfaceName: String) = webView.removeJavascriptInterface(interfaceName)
}
