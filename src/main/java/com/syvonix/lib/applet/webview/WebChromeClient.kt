/*
 * Base callbacks that a web view implementation invokes on page events, with defaults that
 * subclasses override. Most hooks receive the IWebView that raised them. Every Boolean hook except
 * onJsTimeout returns false. A few defaults act on the callback they are given: the database quota
 * is kept as it is, geolocation is refused without being remembered, and the legacy file chooser
 * completes with null.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebStorage

open class WebChromeClient {

    /**
     * Returns null, so no poster bitmap is supplied unless a subclass provides one.
     */
    open fun getDefaultVideoPoster(): Bitmap? {
        return null
    }

    open fun getVideoLoadingProgressView(): View? {
        return null
    }

    /**
     * The callback is never invoked by default, so no visited history is supplied.
     */
    open fun getVisitedHistory(callback: ValueCallback<Array<String>>) {

    }

    open fun onProgressChanged(webView: IWebView, newProgress: Int) {

    }

    @Deprecated("")
    open fun onExceededDatabaseQuota(
            url: String?,
            databaseIdentifier: String?,
            quota: Long,
            estimatedDatabaseSize: Long,
            totalQuota: Long,
            quotaUpdater: WebStorage.QuotaUpdater
    ) {
        // Passing the current quota back keeps it unchanged, so the database is not given more
        // space.
        quotaUpdater.updateQuota(quota)
    }

    open fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback
    ) {
        // Refuses the origin and asks not to retain the decision, so the prompt can come again
        // later.
        callback.invoke(origin, false, false)
    }

    open fun onGeolocationPermissionsHidePrompt() {

    }

    /**
     * The JS dialog hooks return false and leave result untouched, so the dialog is not confirmed
     * or cancelled here.
     */
    open fun onJsBeforeUnload(webView: IWebView, url: String?, message: String?, result: JsResult): Boolean {
        return false
    }

    open fun onJsAlert(webView: IWebView, url: String?, message: String?, result: JsResult): Boolean {
        return false
    }

    open fun onJsConfirm(webView: IWebView, url: String?, message: String?, result: JsResult): Boolean {
        return false
    }

    open fun onJsPrompt(webView: IWebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
        return false
    }

    @Deprecated("")
    open fun onJsTimeout(): Boolean {
        // The only Boolean hook whose default is true.
        return true
    }

    open fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return false
    }

    /**
     * The request is neither granted nor denied by default.
     */
    open fun onPermissionRequest(request: PermissionRequest) {

    }

    /**
     * Returns false without sending resultMsg, so no new window is created here.
     */
    open fun onCreateWindow(webView: IWebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        return false
    }

    open fun onCloseWindow(webView: IWebView) {

    }

    open fun onReceivedTitle(webView: IWebView, title: String?) {

    }

    open fun onReceivedTouchIconUrl(webView: IWebView, url: String?, precomposed: Boolean) {

    }

    fun onRequestFocus(webView: IWebView) {

    }

    open fun onReceivedIcon(webView: IWebView, icon: Bitmap?) {

    }

    @Deprecated("")
    fun onShowCustomView(view: View, requestedOrientation: Int, callback: android.webkit.WebChromeClient.CustomViewCallback) {

    }

    open fun onShowCustomView(view: View, callback: android.webkit.WebChromeClient.CustomViewCallback) {

    }

    open fun onHideCustomView() {

    }

    fun onPermissionRequestCanceled(request: PermissionRequest) {

    }

    /**
     * Returns false and never calls filePathCallback.
     */
    open fun onShowFileChooser(webView: IWebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: android.webkit.WebChromeClient.FileChooserParams): Boolean {
        return false
    }

    open fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
        // Delivers null, so the pending chooser completes with no file chosen.
        valueCallback.onReceiveValue(null)
    }

}
