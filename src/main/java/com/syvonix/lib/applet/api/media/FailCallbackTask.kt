/*
 * Wraps a fixed failure message as a no-argument function that, when invoked, fails the callback
 * with apiFail(message).
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.BaseCallbackApi.ApiCallback

internal class FailCallbackTask(
    private val callback: ApiCallback,
    private val message: String
) : () -> Unit {

    override fun invoke() {
        callback.onFail(apiFail(message))
    }
}
