package com.syvonix.lib.applet.main.host

import android.webkit.ValueCallback
import com.syvonix.lib.applet.ipc.ApiCallback

/**
 * Reports a JavaScript evaluation result, which may be null, to the API callback as a success;
 * exceptions the callback throws are printed and not propagated.
 */
internal class EvaluateCallback(private val callback: ApiCallback) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        try {
            callback.onSuccess(value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
