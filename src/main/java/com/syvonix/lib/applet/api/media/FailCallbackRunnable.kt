/*
 * Runnable that calls onFail, with no message, on the given callback.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.interfaces.ICallback

internal class FailCallbackRunnable(
    private val callback: ICallback
) : Runnable {

    override fun run() {
        callback.onFail()
    }
}
