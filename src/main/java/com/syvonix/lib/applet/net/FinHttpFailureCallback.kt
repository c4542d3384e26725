/*
 * FinHttpManager.request calls this with the IOException when an enqueued call fails.
 */
package com.syvonix.lib.applet.net

interface FinHttpFailureCallback {

    /**
     * 请求失败
     */
    fun onFailure(e: Exception)
}
