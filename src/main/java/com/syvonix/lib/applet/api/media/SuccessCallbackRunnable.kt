/*
 * Runnable that delivers a prepared JSON result to the callback's onSuccess.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class SuccessCallbackRunnable(
    private val callback: ICallback,
    private val obj: JSONObject
) : Runnable {

    override fun run() {
        callback.onSuccess(obj)
    }
}
