package com.syvonix.lib.applet.jsbridge

import android.webkit.ValueCallback
import com.syvonix.lib.applet.interfaces.ICallback

interface IJSWebBridge {

    fun invokeWebCallback(event: String?, params: String?, callback: ICallback?)

    /**
     * 发送事件到 web view
     *
     * @param event 事件名称
     * @param params 参数
     * @param webViewIds webView 对应的 id
     * @param javascriptCallback js 的回调
     */
    fun sendToWebJSBridge(event: String?,
                          params: String?,
                          webViewIds: IntArray? = null,
                          javascriptCallback: ValueCallback<String>? = null)

    /**
     * 发送事件到 page view
     *
     * @param event 事件名称
     * @param params 参数
     * @param webViewIds webView 对应的 id
     * @param javascriptCallback js 的回调
     */
    fun sendToPageJSBridge(event: String?,
                           params: String?,
                           webViewIds: IntArray? = null,
                           javascriptCallback: ValueCallback<String>? = null)

    /**
     * Named with a suffix to stay apart from the WebView's own onPause and onResume.
     */
    fun onPause2()

    fun onResume2()

    fun onForeground()

    fun onBackground()

    fun sendToServiceJSBridge(event: String?,
                              params: String?,
                              viewId: Int? = null,
                              valueCallback: ValueCallback<String>? = null)
}
