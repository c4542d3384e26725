/*
 * Describes a web view that callers drive through one interface: loading, navigation and history,
 * zoom and scrolling, caches and credentials, JavaScript interfaces, and lifecycle. It extends
 * IJSBridgeEventSender, so every implementation also sends bridge events. Client setters take this
 * package's WebViewClient and WebChromeClient, and WebChromeClient callbacks receive the IWebView
 * back, so one client class serves every implementation. Many members share names and parameters
 * with android.webkit.WebView methods.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.graphics.Picture
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender

interface IWebView : IJSBridgeEventSender {

    fun clearCache(includeDiskFiles: Boolean)

    fun clearFormData()

    fun clearHistory()

    /**
     * Both overloads add a child to the inner view, one with explicit LayoutParams and one with a
     * width and height. Either accepts a null view.
     */
    fun addToInnerView(view: View?, params: ViewGroup.LayoutParams)

    fun addToInnerView(view: View?, width: Int, height: Int)

    fun clearSslPreferences()

    fun clearView()

    fun goForward()

    fun capturePicture(): Picture?

    fun canGoBackOrForward(steps: Int): Boolean

    fun canGoBack(): Boolean

    fun canGoForward(): Boolean

    fun canZoomIn(): Boolean

    fun canZoomOut(): Boolean

    /**
     * Declared as Any?, so callers must cast the result themselves and handle null.
     */
    fun createPrintDocumentAdapter(documentName: String): Any?

    fun destroy()

    fun documentHasImages(response: Message?)

    fun resumeTimers()

    fun flingScroll(vx: Int, vy: Int)

    fun freeMemory()

    fun getCertificate(): SslCertificate?

    fun setCertificate(certificate: SslCertificate?)

    /**
     * An integer identifier read as a property, unlike the getter functions around it.
     */
    val viewId: Int

    fun getContentHeight(): Int

    fun getFavicon(): Bitmap?

    fun getHttpAuthUsernamePassword(
            host: String,
            realm: String
    ): Array<String>?

    fun getOriginalUrl(): String?

    fun getProgress(): Int

    fun getScale(): Float

    fun setInitialScale(scaleInPercent: Int)

    /**
     * Nullable, so callers check for null before changing settings.
     */
    fun getSettings(): WebSettings?

    fun getTitle(): String?

    fun getUrl(): String?

    fun getWebScrollX(): Int

    fun getWebScrollY(): Int

    fun getWebView(): View?

    fun getInnerView(): View?

    fun getWebViewClient(): WebViewClient?

    fun setWebViewClient(webViewClient: WebViewClient)

    fun getWebChromeClient(): WebChromeClient?

    fun setWebChromeClient(webChromeClient: WebChromeClient)

    fun getVisibleTitleHeight(): Int

    fun goBackOrForward(steps: Int)

    fun goBack()

    fun copyBackForwardList(): WebBackForwardList?

    fun hitTestResult(): HitTestResult?

    fun saveState(outState: Bundle): WebBackForwardList?

    fun restoreState(inState: Bundle): WebBackForwardList?

    fun invokeZoomPicker()

    /**
     * The destroyed flag has its own setter alongside destroy(), so an implementation's flag and
     * teardown are separate members.
     */
    fun isDestroyed(): Boolean

    fun setDestroyed(destroyed: Boolean)

    fun isWebViewShouldBeTouched(): Boolean

    fun setWebViewShouldBeTouched(webViewShouldBeTouched: Boolean)

    fun isPrivateBrowsingEnabled(): Boolean

    fun isTbsWebView(): Boolean

    fun isUseX5Core(): Boolean

    fun loadData(data: String, mimeType: String?, encoding: String?)

    fun loadDataWithBaseURL(
            baseUrl: String?,
            data: String,
            mimeType: String?,
            encoding: String?,
            historyUrl: String?
    )

    /**
     * The request body is passed as raw bytes.
     */
    fun postUrl(url: String, postData: ByteArray)

    fun loadUrl(url: String)

    /**
     * The second overload adds request headers as a name-to-value map.
     */
    fun loadUrl(url: String, extraHeaders: Map<String, String>)

    fun overlayHorizontalScrollbar(): Boolean

    fun overlayVerticalScrollbar(): Boolean

    fun reload()

    fun saveWebArchive(filename: String)

    /**
     * The overload with a callback takes a basename and autoname flag, and its callback receives a
     * String and may be null.
     */
    fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>?)

    fun onPause()

    fun onResume()

    fun pageDown(bottom: Boolean): Boolean

    fun pageUp(top: Boolean): Boolean

    fun pauseTimers()

    fun requestFocusNodeHref(hrefMsg: Message)

    fun zoomIn(): Boolean

    fun zoomOut(): Boolean

    fun requestImageRef(msg: Message)

    fun savePassword(host: String, username: String, password: String)

    fun setHttpAuthUsernamePassword(
            host: String,
            realm: String,
            username: String,
            password: String
    )

    fun stopLoading()

    fun setDownloadListener(listener: DownloadListener?)

    fun setHorizontalScrollbarOverlay(overlay: Boolean)

    fun setMapTrackballToArrowKeys(setMap: Boolean)

    fun setNetworkAvailable(networkUp: Boolean)

    /**
     * Takes the nested OnScrollListener, and null is accepted.
     */
    fun setOnScrollListener(onScrollListener: OnScrollListener?)

    /**
     * Uses the platform's WebView.PictureListener type directly rather than a type from this
     * package.
     */
    fun setPictureListener(listener: android.webkit.WebView.PictureListener?)

    fun getRendererRequestedPriority(): Int

    fun getRendererPriorityWaivedWhenNotVisible(): Boolean

    /**
     * Sets the values read back by getRendererRequestedPriority and
     * getRendererPriorityWaivedWhenNotVisible.
     */
    fun setRendererPriorityPolicy(
            rendererRequestedPriority: Int,
            waivedWhenNotVisible: Boolean
    )

    fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean)

    fun setScrollBarStyle(style: Int)

    fun setVerticalScrollbarOverlay(overlay: Boolean)

    fun addJavascriptInterface(obj: Any, interfaceName: String)

    /**
     * Takes the same name that was given to addJavascriptInterface.
     */
    fun removeJavascriptInterface(interfaceName: String)

    interface OnScrollListener {
        // Receives the new scroll position followed by the previous one.
        fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int)
    }


    /**
     * Returns the implementing object's hashCode(), so by default it identifies the IWebView
     * instance rather than the view from getWebView().
     */
    fun getViewHash() = hashCode()

}
