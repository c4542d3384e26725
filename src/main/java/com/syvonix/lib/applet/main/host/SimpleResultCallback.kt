/*
 * Adapts an optional ApiCallback to FinSimpleCallback; with a null callback the results are
 * dropped, and exceptions the callback throws are printed instead of reaching the caller.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

internal class SimpleResultCallback(private val callback: ApiCallback?) : FinSimpleCallback<String>() {

    override fun onSuccess(result: String) {
        try {
            callback?.onSuccess(result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onError(errorCode: Int, errorMsg: String?) {
        try {
            callback?.onError(errorCode, errorMsg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
