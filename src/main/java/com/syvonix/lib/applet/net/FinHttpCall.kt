/*
 * Wraps an OkHttp Call so callers can cancel it or check its state without using OkHttp directly.
 */
package com.syvonix.lib.applet.net

import okhttp3.Call

class FinHttpCall(private val call: Call) {

    /**
     * 取消
     */
    fun cancel() {
        call.cancel()
    }

    /**
     * 是否已经取消
     */
    fun isCanceled(): Boolean = call.isCanceled()

    /**
     * 是否已经发送了请求
     */
    fun isExecuted(): Boolean = call.isExecuted()
}
