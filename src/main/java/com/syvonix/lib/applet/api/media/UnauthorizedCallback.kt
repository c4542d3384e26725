/*
 * Wraps an ICallback as a function that reports unauthorized with apiName and the given texts; a
 * null callback ignores it.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class UnauthorizedCallback(
    private val callback: ICallback?,
    private val apiName: String
) : ((Array<String>) -> Unit) {

    override fun invoke(text: Array<String>) {
        callback?.unauthorized(apiName, text)
    }

}
