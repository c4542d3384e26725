/*
 * Builds subscribeHandler JavaScript calls for the service-side and page-side bridge objects and
 * runs them through executeJavaScript from IJSExecutor. The web target has no script of its own
 * and goes down the page path. Implementers supply only executeJavaScript.
 */
package com.syvonix.lib.applet.jsbridge

import android.webkit.ValueCallback

/**
 * 使用 JSB 层的 event 及 event 的标准处理流程发送，区别于 executeJavaScript 直接执行 JavaScript 代码
 *
 * @see IJSExecutor
 */
interface IJSBridgeEventSender : IJSExecutor {

    fun sendToWebJSBridge(event: String?,
                          params: String?,
                          viewId: Int? = null,
                          valueCallback: ValueCallback<String>? = null) {
        // Web events reuse the page script unchanged, so the same viewId and callback apply.
        sendToPageJSBridge(event, params, viewId, valueCallback)
    }

    fun sendToServiceJSBridge(event: String?,
                              params: String?,
                              viewId: Int? = null,
                              valueCallback: ValueCallback<String>? = null) {
        // The event is wrapped in single quotes but params is inserted as-is, so it must already
        // be a JavaScript expression; for example, event tap, params {"a":1} and viewId 3 give
        // ServiceJSBridge.subscribeHandler('tap',{"a":1},3), and with no viewId the call closes
        // after params.
        var javascript = "javascript:ServiceJSBridge.subscribeHandler('$event',$params"
        viewId?.also {
            javascript += ",$it)"
        } ?: run {
            javascript += ")"
        }
        executeJavaScript(javascript, valueCallback)
    }

    fun sendToPageJSBridge(event: String?,
                           params: String?,
                           viewId: Int? = null,
                           valueCallback: ValueCallback<String>? = null) {
        // Same script shape as the service call, aimed at the page-side bridge object.
        var javascript = "javascript:FinChatJSBridge.subscribeHandler('$event',$params"
        viewId?.also {
            javascript += ",$it)"
        } ?: run {
            javascript += ")"
        }
        executeJavaScript(javascript, valueCallback)
    }
}
