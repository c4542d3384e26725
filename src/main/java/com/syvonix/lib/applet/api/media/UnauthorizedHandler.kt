/*
 * Takes the denied permission names and reports them, with the stored API name, through
 * unauthorized on the callback.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class UnauthorizedHandler(private val callback: ICallback, private val apiName: String) : (Array<String>) -> Unit {
    override fun invoke(permissions: Array<String>) {
        unauthorized(callback, apiName, permissions)
    }
}
