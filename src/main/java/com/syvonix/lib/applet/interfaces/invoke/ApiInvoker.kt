/*
 * Handles a named API event from a raw parameter string, either returning a result directly or
 * answering through a callback.
 */
package com.syvonix.lib.applet.interfaces.invoke

import com.syvonix.lib.applet.interfaces.ICallback

interface ApiInvoker {

    fun invokeSync(event: String, params: String): String?

    fun invokeAsync(event: String, params: String, callback: ICallback) {
        // Does nothing by default.
    }
}
