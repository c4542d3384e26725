/*
 * Called with the wrapped response for any HTTP reply, including error status codes.
 */
package com.syvonix.lib.applet.net

interface FinHttpResponseCallback {

    /**
     * 请求成功并获取到数据内容
     */
    fun onResponse(finHttpResponse: FinHttpResponse)
}
