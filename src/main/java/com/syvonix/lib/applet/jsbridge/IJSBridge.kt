package com.syvonix.lib.applet.jsbridge

import org.json.JSONException

/**
 * @see JsBridgeInterface jsbridge javascript interface
 */
interface IJSBridge {

    /**
     * 处理同步调用的 api
     */
    @Throws(JSONException::class)
    fun handleSync(event: String?, params: String?): String?

    /**
     * 处理异步调用的 api
     *
     * @param event api name
     * @param params api params, json format
     * @param callbackId 回调函数的 id，结束时记得回调
     */
    fun handleAsync(event: String?, params: String?, callbackId: String)

    /**
     * Event and params may be null; implementations decide how to handle that.
     */
    fun publishEvent(event: String?, params: String?)

    fun invokeCallback(event: String?, params: String?, callbackId: String)

    fun notifyPage(event: String?, params: String?)

    /**
     * @param viewId webView 的 id
     */
    fun notifyWeb(event: String?, params: String?, viewId: String?)

    /**
     * @param ids 目标 view 的 id
     */
    fun notifyService(event: String?, params: String?, ids: String?)

    /**
     * Used as the log tag for every call coming through JsBridgeInterface.
     */
    fun getBridgeTag(): String
}
