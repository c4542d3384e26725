/*
 * Hosts an X5 web view from the TBS SDK as a full-size child and adapts it to the engine-neutral
 * WebView API, so callers handle one view type for either engine. Clients set on this view are
 * wrapped in X5 clients that pass this wrapper, not the X5 view, as the view argument, and that
 * convert X5 errors, responses, dialog results and auth handlers into the shared types. Most other
 * members forward one to one. Scroll events reach the listener in onScrollListenerValue through an
 * override on the inner view.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.syvonix.lib.applet.utils.runOnMainThread

/**
 * The applet web view on the X5 engine of the TBS core. The X5 classes keep their own settings,
 * history and download types, so the members of IWebView typed with the system ones answer null
 * here; the rest go to the X5 view.
 */
@SuppressLint("SetJavaScriptEnabled")
class TbsWebView(context: Context, private val isX5MonkeyTest: Boolean) : WebView(context) {

    /**
     * Subclassed only to observe scrolling. The X5 view handles the scroll first, then the
     * listener held in onScrollListenerValue, if any, gets the same four offsets. The other
     * members of this wrapper reach the page through this instance.
     */
    private val webView: com.tencent.smtt.sdk.WebView = object : com.tencent.smtt.sdk.WebView(context) {
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            onScrollListenerValue?.onScrollChanged(l, t, oldl, oldt)
        }
    }

    /**
     * Settings are applied before anything can be loaded, so the first page already has
     * JavaScript, DOM storage, file access and databases on. Nothing in this class turns them off
     * again.
     */
    init {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            databaseEnabled = true
        }
        // Filling both dimensions makes the X5 view take the wrapper's whole area.
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun getWebView(): View? = webView

    /**
     * Unlike getWebView, which gives the X5 view object, this returns the view that the X5 view
     * exposes through its view property.
     */
    override fun getInnerView(): View? = webView.view

    override fun isTbsWebView(): Boolean = true

    /**
     * True only while the X5 view reports a web view extension. A null extension gives false, even
     * though isTbsWebView still reports true for this wrapper.
     */
    override fun isUseX5Core(): Boolean = webView.x5WebViewExtension != null

    override fun executeJavaScript(script: String?, valueCallback: ValueCallback<String>?) {
        // A null script is dropped at once and its callback is never called. Otherwise the
        // evaluation is posted to the main thread, and it is skipped without a callback if the
        // view has been destroyed by then. When it runs, the X5 result is passed on as it arrives.
        if (script == null) return
        // As WebKitWebView: scripts from worker threads run on the UI thread.
        runOnMainThread { if (!isDestroyed()) webView.evaluateJavascript(script) { valueCallback?.onReceiveValue(it) } }
    }

    /**
     * Stores the client in webViewClientValue, then replaces any earlier X5 client with a new
     * adapter, so calling this twice leaves only the second client wired. Only the callbacks
     * overridden below reach the client; any other X5 event keeps the X5 default behaviour.
     */
    override fun setWebViewClient(webViewClient: WebViewClient) {
        webViewClientValue = webViewClient
        // Captured because inside the anonymous client below, this would mean the X5 client. Every
        // forwarded call passes this wrapper as the view, so the client never sees the X5 type.
        val owner = this
        webView.webViewClient = object : com.tencent.smtt.sdk.WebViewClient() {
            override fun shouldOverrideUrlLoading(view: com.tencent.smtt.sdk.WebView?, url: String?): Boolean =
                webViewClient.shouldOverrideUrlLoading(owner, url)

            override fun onPageStarted(view: com.tencent.smtt.sdk.WebView?, url: String?, favicon: Bitmap?) =
                webViewClient.onPageStarted(owner, url, favicon)

            override fun onPageFinished(view: com.tencent.smtt.sdk.WebView?, url: String?) =
                webViewClient.onPageFinished(owner, url)

            override fun onReceivedError(view: com.tencent.smtt.sdk.WebView?, errorCode: Int, description: String?, failingUrl: String?) =
                webViewClient.onReceivedError(owner, errorCode, description, failingUrl)

            override fun onReceivedError(view: com.tencent.smtt.sdk.WebView?, request: WebResourceRequest?,
                                         error: com.tencent.smtt.export.external.interfaces.WebResourceError?) {
                // An error the engine leaves null is dropped. Otherwise the URL and main-frame
                // flag come from the request, and a null request gives a null URL and false. The
                // X5 error is copied into a shared WebResourceError, with a null description
                // turned into an empty string.
                if (error == null) return
                webViewClient.onReceivedError(owner, request?.url?.toString(), request?.isForMainFrame == true,
                    object : WebResourceError() {
                        override val errorCode: Int = error.errorCode
                        override val description: CharSequence = error.description ?: ""
                    })
            }

            override fun shouldInterceptRequest(view: com.tencent.smtt.sdk.WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // The client returns null to let the X5 view load the request itself. A response
                // it gives is copied field by field into the X5 response type. A null reason
                // phrase is replaced by OK; for example, a 404 with no phrase reaches the engine
                // as 404 with phrase OK.
                val response = webViewClient.shouldInterceptRequest(owner, request?.url?.toString(), request?.requestHeaders)
                    ?: return null
                return WebResourceResponse(response.mimeType, response.encoding, response.statusCode,
                    response.reasonPhrase ?: "OK", response.responseHeaders, response.data)
            }

            override fun doUpdateVisitedHistory(view: com.tencent.smtt.sdk.WebView?, url: String?, isReload: Boolean) =
                webViewClient.doUpdateVisitedHistory(owner, url, isReload)

            // The X5 auth handler is wrapped so the client answers through the shared
            // HttpAuthHandler. Each of its three methods calls the X5 method of the same name, so
            // proceed with a username and password resumes the X5 request.
            override fun onReceivedHttpAuthRequest(view: com.tencent.smtt.sdk.WebView?,
                                                   handler: com.tencent.smtt.export.external.interfaces.HttpAuthHandler,
                                                   host: String?, realm: String?) =
                webViewClient.onReceivedHttpAuthRequest(owner, object : HttpAuthHandler {
                    override fun useHttpAuthUsernamePassword() = handler.useHttpAuthUsernamePassword()
                    override fun cancel() = handler.cancel()
                    override fun proceed(username: String, password: String) = handler.proceed(username, password)
                }, host, realm)
        }
    }

    /**
     * Like setWebViewClient, keeps the client in webChromeClientValue and installs a fresh
     * adapter. Only progress, title, icon and the four JavaScript dialogs are forwarded. Console
     * messages, custom views, file choosers and permission prompts are not, so on this engine they
     * stay with the X5 defaults.
     */
    override fun setWebChromeClient(webChromeClient: WebChromeClient) {
        webChromeClientValue = webChromeClient
        val owner = this
        webView.webChromeClient = object : com.tencent.smtt.sdk.WebChromeClient() {
            override fun onProgressChanged(view: com.tencent.smtt.sdk.WebView?, newProgress: Int) =
                webChromeClient.onProgressChanged(owner, newProgress)

            override fun onReceivedTitle(view: com.tencent.smtt.sdk.WebView?, title: String?) =
                webChromeClient.onReceivedTitle(owner, title)

            override fun onReceivedIcon(view: com.tencent.smtt.sdk.WebView?, icon: Bitmap?) =
                webChromeClient.onReceivedIcon(owner, icon)

            // Each dialog result is wrapped so that confirm and cancel on the shared JsResult call
            // the X5 result's own confirm and cancel. The Boolean the client returns goes back to
            // the engine unchanged.
            override fun onJsAlert(view: com.tencent.smtt.sdk.WebView?, url: String?, message: String?,
                                   result: com.tencent.smtt.export.external.interfaces.JsResult): Boolean =
                webChromeClient.onJsAlert(owner, url, message, JsResult({ result.confirm() }, { result.cancel() }))

            override fun onJsConfirm(view: com.tencent.smtt.sdk.WebView?, url: String?, message: String?,
                                     result: com.tencent.smtt.export.external.interfaces.JsResult): Boolean =
                webChromeClient.onJsConfirm(owner, url, message, JsResult({ result.confirm() }, { result.cancel() }))

            override fun onJsBeforeUnload(view: com.tencent.smtt.sdk.WebView?, url: String?, message: String?,
                                          result: com.tencent.smtt.export.external.interfaces.JsResult): Boolean =
                webChromeClient.onJsBeforeUnload(owner, url, message, JsResult({ result.confirm() }, { result.cancel() }))

            // confirm(text) runs the first lambda: null picks the X5 confirm with no value, and
            // any other text picks confirm(text). The inherited confirm() also arrives here with
            // null, so it acts like a prompt confirmed without text.
            override fun onJsPrompt(view: com.tencent.smtt.sdk.WebView?, url: String?, message: String?, defaultValue: String?,
                                    result: com.tencent.smtt.export.external.interfaces.JsPromptResult): Boolean =
                webChromeClient.onJsPrompt(owner, url, message, defaultValue,
                    JsPromptResult({ if (it == null) result.confirm() else result.confirm(it) }, { result.cancel() }))
        }
    }

    /**
     * From here on, most members forward to the X5 member of the same name and return its result;
     * those that differ are noted.
     */
    override fun clearCache(includeDiskFiles: Boolean) = webView.clearCache(includeDiskFiles)
    override fun clearFormData() = webView.clearFormData()
    override fun clearHistory() = webView.clearHistory()
    override fun clearSslPreferences() = webView.clearSslPreferences()
    override fun clearView() = webView.clearView()
    override fun goForward() = webView.goForward()
    override fun capturePicture(): Picture? = webView.capturePicture()
    override fun canGoBackOrForward(steps: Int) = webView.canGoBackOrForward(steps)
    override fun canGoBack() = webView.canGoBack()
    override fun canGoForward() = webView.canGoForward()
    override fun canZoomIn() = webView.canZoomIn()
    override fun canZoomOut() = webView.canZoomOut()
    override fun createPrintDocumentAdapter(documentName: String): Any? = webView.createPrintDocumentAdapter(documentName)

    /**
     * Teardown order: loading is stopped and the X5 view detached from this wrapper before it is
     * destroyed, and the base class destroy runs last. After this the X5 view must not be used;
     * scripts posted by executeJavaScript check isDestroyed before touching it.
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
    override fun freeMemory() = webView.freeMemory()
    override fun getCertificate(): SslCertificate? = webView.certificate
    override fun setCertificate(certificate: SslCertificate?) {
        webView.certificate = certificate
    }
    override fun getContentHeight() = webView.contentHeight
    override fun getFavicon(): Bitmap? = webView.favicon
    override fun getHttpAuthUsernamePassword(host: String, realm: String): Array<String>? =
        webView.getHttpAuthUsernamePassword(host, realm)
    override fun getOriginalUrl(): String? = webView.originalUrl
    override fun getProgress() = webView.progress
    override fun getScale() = webView.scale
    override fun setInitialScale(scaleInPercent: Int) = webView.setInitialScale(scaleInPercent)
    override fun getSettings(): WebSettings? = null
    override fun getTitle(): String? = webView.title
    override fun getUrl(): String? = webView.url
    override fun goBackOrForward(steps: Int) = webView.goBackOrForward(steps)
    override fun goBack() = webView.goBack()
    override fun copyBackForwardList(): WebBackForwardList? = null
    /**
     * Copies type and extra into the shared HitTestResult; gives null when the X5 view returns no
     * result.
     */
    override fun hitTestResult(): HitTestResult? = webView.hitTestResult?.let { HitTestResult(it.type, it.extra) }
    /**
     * The X5 view writes its state into outState, but no system back-forward list is built from
     * it. Null is returned even when saving worked, and restoreState below does the same.
     */
    override fun saveState(outState: Bundle): WebBackForwardList? {
        webView.saveState(outState)
        return null
    }
    override fun restoreState(inState: Bundle): WebBackForwardList? {
        webView.restoreState(inState)
        return null
    }
    override fun invokeZoomPicker() = webView.invokeZoomPicker()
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
        webView.saveWebArchive(basename, autoname) { callback?.onReceiveValue(it) }
    override fun onPause() = webView.onPause()
    override fun onResume() = webView.onResume()
    override fun pageDown(bottom: Boolean) = webView.pageDown(bottom)
    override fun pageUp(top: Boolean) = webView.pageUp(top)
    override fun pauseTimers() = webView.pauseTimers()
    override fun requestFocusNodeHref(hrefMsg: Message) = webView.requestFocusNodeHref(hrefMsg)
    override fun zoomIn() = webView.zoomIn()
    override fun zoomOut() = webView.zoomOut()
    override fun requestImageRef(msg: Message) = webView.requestImageRef(msg)
    override fun savePassword(host: String, username: String, password: String) = webView.savePassword(host, username, password)
    override fun setHttpAuthUsernamePassword(host: String, realm: String, username: String, password: String) =
        webView.setHttpAuthUsernamePassword(host, realm, username, password)
    override fun stopLoading() = webView.stopLoading()
    /**
     * A null listener clears the X5 download listener. Any other listener is wrapped so each X5
     * download start reaches it with the same five arguments.
     */
    override fun setDownloadListener(listener: DownloadListener?) {
        webView.setDownloadListener(if (listener == null) null else
            com.tencent.smtt.sdk.DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
            })
    }
    override fun setHorizontalScrollbarOverlay(overlay: Boolean) = webView.setHorizontalScrollbarOverlay(overlay)
    override fun setMapTrackballToArrowKeys(setMap: Boolean) = webView.setMapTrackballToArrowKeys(setMap)
    override fun setNetworkAvailable(networkUp: Boolean) = webView.setNetworkAvailable(networkUp)
    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        // The X5 view takes its own picture listener type; the system one cannot be attached.
    }
    /**
     * Fixed answers of priority 0 and false, whatever setRendererPriorityPolicy was given, since
     * that setter stores nothing.
     */
    override fun getRendererRequestedPriority() = 0
    override fun getRendererPriorityWaivedWhenNotVisible() = false
    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        // The X5 engine has no renderer priority.
    }
    override fun setVerticalScrollbarOverlay(overlay: Boolean) = webView.setVerticalScrollbarOverlay(overlay)
    /**
     * Objects added here become visible to page JavaScript in the X5 view under interfaceName, the
     * same name removeJavascriptInterface takes.
     */
    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(obj: Any, interfaceName: String) = webView.addJavascriptInterface(obj, interfaceName)
    override fun removeJavascriptInterface(interfaceName: String) = webView.removeJavascriptInterface(interfaceName)
}
